import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener, Runnable
{
	private static boolean musicOn = true;

	private static boolean blinkOn = false;

	private static boolean fighting = false;

	private static byte blinkTick = 0;

	private static byte blinkPeriod = 8;

	private static boolean active = true;

	private static boolean actionDone = false;

	private static boolean attackMode = false;

	private static boolean debug = false;

	private static int labelY = 24;

	private static int menuIndex = 0;

	private static byte currentTurnSide;

	private static int screenId = 0;

	private static int lastKey = 0;

	private static long expiryTime = System.currentTimeMillis() + 3600000L;

	private static int counter = 0;

	private static Vector commandQueue = new Vector(4);

	private static Command leftCommand = null;

	private static Command rightCommand = null;

	public static short screenWidth = 128;

	public static short screenHeight = 128;

	private static short halfWidth;

	private static short halfHeight;

	private static byte tilesX;

	private static byte cursorState;

	private static byte anchorTileX;

	private static byte actionState;

	private static int hoverX = 0;

	private static int hoverY = 0;

	private static int cameraX;

	private static int cameraY;

	private static int cursorY;

	private static int drawY;

	private static int firstTileX;

	private static int colCount;

	private static int cellWidth;

	private static int cellHeight;

	private static int gapX;

	private static int gapY;

	private static byte animFrame;

	private static byte animFrame2;

	private static String[] menuItems;

	private static byte[] menuCounts;

	private static Font font = Font.getDefaultFont();

	public static int lineHeight = font.getHeight() + 2;

	private static int panelHeight = lineHeight * 2 + 6;

	private static int panelY = screenHeight - panelHeight;

	private static int bottomBarHeight = (lineHeight * 2 + 6);

	private static int bottomBarTop = screenHeight - bottomBarHeight;

	private static byte menuIndex2 = 0;

	private static boolean alignBottom = false;

	private static boolean aboutMode = false;

	private static Image iconImage;

	private static Image[] iconImages;

	private static Image[] unitImages;

	private static Image[] itemImages;

	private static Image[] effectImages;

	private static Image bgImage;

	private static Image cursorImage;

	private static Image cursorRaised;

	private static Image gridMarker;

	private static Image attackBox;

	private static Image buttonImage;

	private static Image[] badgeImages;

	private static Image[] attackImages;

	private static Image titleImage;

	private static Image arrowHeadLeft;

	private static Image arrowHeadRight;

	private static byte[][] tileMap;

	private static byte initStep;

	private static byte endState;

	private static byte currentSide;

	public static Menu menu;

	public static int gameMode;

	public static boolean levelClear;

	public static boolean finished;

	public static boolean detailToggle;

	public static String[] helpText;

	public static int battleTurn;

	public static int pageSize;

	public static int firstLine;

	public static int animTick;

	private static void drawTextPanel(Graphics g)
	{
		int panelTop;
		if (!alignBottom)
		{
			panelTop = 1;
		}
		else
		{
			panelTop = panelY;
		}
		int height = panelHeight;
		g.setClip(0, 0, 1000, 1000);
		Player2 hover;
		String text = (hover = Player2.hoverPlayer).name;
		if (hover.name == null)
		{
			text = "";
		}
		String[] lines;
		Player2.rangeMinY = (lines = wrapText(text, font, screenWidth - 16)).length;
		if (lines == null)
		{
			return;
		}
		if (lines.length <= 0)
		{
			return;
		}
		paintPanel(g, 1, panelTop, screenWidth - 4, height);
		g.setColor(255, 255, 255);
		Player2 speaker = Player2.activePlayer;
		int badgeX;
		if (speaker != null && speaker.faction == 1)
		{
			badgeX = screenWidth - 30;
		}
		else
		{
			badgeX = 0;
		}
		if (alignBottom)
		{
			if (Player2.rangeMinX < Player2.rangeMinY)
			{
				g.drawString(lines[Player2.rangeMinX], 16, panelTop + 4, 20);
			}
			if (Player2.rangeMinX + 1 < Player2.rangeMinY)
			{
				g.drawString(lines[Player2.rangeMinX + 1], 16, panelTop + 3 + lineHeight, 20);
			}
			if (speaker != null && speaker.spriteIndex != 0)
			{
				g.drawImage(badgeImages[speaker.spriteIndex - 1], badgeX, panelTop - 32, 20);
				return;
			}
		}
		else
		{
			if (Player2.rangeMinX < Player2.rangeMinY)
			{
				g.drawString(lines[Player2.rangeMinX], 8, 4, 20);
			}
			if (Player2.rangeMinX + 1 < Player2.rangeMinY)
			{
				g.drawString(lines[Player2.rangeMinX + 1], 8, 3 + lineHeight, 20);
			}
			if (speaker != null && speaker.spriteIndex != 0)
			{
				g.drawImage(badgeImages[speaker.spriteIndex - 1], badgeX, height + 2, 20);
			}
		}
	}

	private static void drawLoadingScreen(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		font.getHeight();
		int barX = screenWidth - 91 >> 1;
		int barLength = initStep * 70 / 15;
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (initStep >= 0)
		{
			g.setColor(40);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenHeight > iconImage.getHeight())
			{
				g.drawImage(iconImage, screenWidth - iconImage.getWidth() >> 1,
						screenHeight - iconImage.getHeight() >> 1, 20);
			}
			else
			{
				g.drawImage(iconImage, screenWidth - iconImage.getWidth() >> 1,
						-(iconImage.getHeight() - screenHeight >> 1), 20);
			}
		}
		if (initStep >= 0 && initStep < 16)
		{
			g.setColor(255, 0, 0);
			g.fillRect(barX, screenHeight - 40, 10 + barLength, 5);
		}
	}

	private static void drawWaitProgress(Graphics g, String message)
	{
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int frameColor = 16777215;
		int barColor = 16711680;
		int barY = halfHeight + 8;
		short barWidth = halfWidth;
		int progress = initStep * barWidth / 15;
		if (initStep >= 0 && initStep <= 15)
		{
			g.setColor(16777215);
			String waitText = "请等待...";
			g.drawString(waitText, (screenWidth - font.stringWidth(waitText)) / 2,
					barY - font.getHeight() - 16, 20);
			g.setColor(frameColor);
			g.drawRect((screenWidth - barWidth >> 1) - 1, barY - 1, progress + 1, 6);
			g.setColor(barColor);
			g.fillRect(screenWidth - barWidth >> 1, barY, progress, 5);
		}
	}

	public static final void clearScreen(Graphics g)
	{
		g.setColor(13158);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void drawConfirmDialog(Graphics g)
	{
		clearScreen(g);
		g.setColor(16777215);
		g.drawString(Menu.promptText, 0, 0, 0);
		g.setColor(9151934);
		if (detailToggle)
		{
			g.fillRect(0, 25, 100, lineHeight);
		}
		else
		{
			g.fillRect(0, 50, 100, lineHeight);
		}
		g.setColor(16776960);
		g.drawString("是", 0, 25, 0);
		g.drawString("否", 0, 50, 0);
		g.setColor(0);
		g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(16777215);
		// scroll the ticker text leftwards, restarting once it has left the screen
		battleTurn += 2;
		if (screenWidth - battleTurn + font.stringWidth(Menu.tickerText) < 0)
		{
			battleTurn = 0;
		}
		int textX = screenWidth - battleTurn;
		int textY = screenHeight - lineHeight + 1;
		g.drawString(Menu.tickerText, textX, textY, 0);
	}

	public final void drawTextLines(Graphics g)
	{
		clearScreen(g);
		if (helpText == null)
		{
			return;
		}
		int count = helpText.length;
		int y = 10;
		g.setColor(16777215);
		for (int line = firstLine; line < firstLine + pageSize && line < count; line++)
		{
			g.drawString(helpText[line], screenWidth >> 1, y, 17);
			y += lineHeight;
		}
	}

	private void drawSpinner(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, (screenHeight >> 1) - lineHeight, screenWidth, (lineHeight << 1) + 1);
		animTick++;
		int dotX = screenWidth - 56 >> 1;
		int step = animTick / 2;
		for (int dot = 0; dot < 7; dot++)
		{
			g.setColor(13882323);
			g.fillRect(dotX, (screenHeight >> 1) - 3, 6, 6);
			if (step % 7 == dot)
			{
				g.setColor(8421504);
				g.fillRect(dotX - 1, (screenHeight >> 1) - 3 - 1, 8, 8);
			}
			dotX += 8;
		}
	}

	protected final void paint(Graphics g)
	{
		g.setFont(font);
		switch (screenId)
		{
			case 0:
				paintSplash(g);
				break;
			case 1:
				drawLoadingScreen(g);
				break;
			case 2:
				drawMenu(g, menuItems, menuIndex2);
				break;
			case 3:
				break;
			case 4:
			case 7:
				drawMap(g);
				break;
			case 9:
				drawWaitProgress(g, "读取完毕");
				break;
			case 8:
			case 105:
				drawWaitProgress(g, "保存完毕");
				break;
			case 10:
				break;
			case 11:
			{
				String message = "";
				if (endState == 5)
				{
					message = "传说终结了.....";
				}
				else if (endState == 4)
				{
					message = "游戏结束";
				}
				drawCenteredText(g, message);
				break;
			}
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				drawStoryScreen(g, false);
				break;
			case 24:
				drawStoryScreen(g, true);
				break;
			case 23:
				paintStory(g);
				break;
			case 22:
				drawMap(g);
				drawTextPanel(g);
				break;
			case 101:
			case 104:
				drawSpinner(g);
				break;
			case 102:
				drawTextLines(g);
				break;
			case 103:
				drawTextLines(g);
				break;
			default:
				System.out.println("paint case $default$!! ");
				drawMap(g);
				drawHud(g);
				break;
		}
	}

	private void drawStoryScreen(Graphics g, boolean showHint)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
				screenHeight - titleImage.getHeight() >> 1, 20);
		if (showHint)
		{
			paintPanel(g, 1, bottomBarTop, screenWidth - 4, bottomBarHeight);
			int firstY = bottomBarTop + 4;
			int secondY = bottomBarTop + lineHeight + 3;
			String[] lines = wrapText("补充军需是战争胜负的关键因素。",
					font, screenWidth - 4);
			g.setColor(255, 255, 255);
			g.drawString(lines[0], 8, firstY, 20);
			if (lines.length > 1)
			{
				g.drawString(lines[1], 8, secondY, 20);
			}
		}
		else
		{
			drawHud(g);
		}
	}

	private void drawMenu(Graphics g, String[] items, byte selectedIndex)
	{
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (iconImage == null)
		{
			try
			{
				iconImage = Image.createImage("/title.png");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			g.setColor(40);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenHeight > iconImage.getHeight())
			{
				g.drawImage(iconImage, screenWidth - iconImage.getWidth() >> 1,
						screenHeight - iconImage.getHeight() >> 1, 20);
			}
			else
			{
				g.drawImage(iconImage, screenWidth - iconImage.getWidth() >> 1,
						-(iconImage.getHeight() - screenHeight >> 1), 20);
			}
		}
		int textY = screenHeight - 40;
		int itemWidth = font.stringWidth(items[selectedIndex]);
		int itemX = screenWidth - itemWidth >> 1;
		drawOutlinedText(g, items[selectedIndex], itemX, textY, 16773632, 9317129);
		int labelWidth = font.stringWidth(menuLabels[1]);
		int labelX = screenWidth - labelWidth >> 1;
		g.drawImage(arrowHeadLeft, labelX - 20, textY, 20);
		g.drawImage(arrowHeadRight, labelX + labelWidth + 5, textY, 20);
	}

	private static void drawCenteredText(Graphics g, String s)
	{
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int textWidth = font.stringWidth(s);
		int textX = screenWidth - textWidth >> 1;
		int textY = screenHeight - font.getHeight() >> 1;
		g.setColor(255, 255, 255);
		g.drawString(s, textX, textY, 20);
	}

	private static void drawMap(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int pointerX = Player2.getPixelX();
		int pointerY = Player2.getPixelY();
		Player2 main = Player2.mainPlayer;
		Player2 attacker = Player2.attackerPlayer;
		if (main != null)
		{
			cursorY = pointerX;
			drawY = pointerY;
		}
		else
		{
			cursorY = halfWidth;
			drawY = halfHeight;
		}
		animFrame = 0;
		animFrame2 = 0;
		if (cursorY != hoverX)
		{
			animFrame = 1;
		}
		else if (drawY != hoverY)
		{
			animFrame2 = 1;
		}

		hoverX = cursorY;
		hoverY = drawY;
		cameraX = cursorY - halfWidth + 8;
		cameraY = drawY - halfHeight + 8;
		firstTileX = (cursorY >> 4) - anchorTileX;
		colCount = (drawY >> 4) - actionState;
		firstTileX -= animFrame;
		colCount -= animFrame2;
		if (firstTileX < 0)
		{
			firstTileX = 0;
		}
		if (colCount < 0)
		{
			colCount = 0;
		}
		cellWidth = firstTileX << 4;
		cellHeight = colCount << 4;
		gapX = firstTileX + tilesX;
		gapY = colCount + cursorState;
		gapX += animFrame << 1;
		gapY += animFrame2 << 1;

		if (tileMap.length == 0)
		{
			return;
		}
		if (gapX >= tileMap[0].length)
		{
			gapX = tileMap[0].length - 1;
		}
		if (gapY >= tileMap.length)
		{
			gapY = tileMap.length - 1;
		}
		if (cameraX < 0)
		{
			cameraX = 0;
			aboutMode = true;
		}
		else if ((tileMap[0].length << 4) - cameraX < screenWidth)
		{
			cameraX = (tileMap[0].length << 4) - screenWidth;
			if (firstTileX > 0)
			{
				firstTileX = 0;
			}
			cellWidth = firstTileX << 4;
			aboutMode = false;
		}
		else
		{
			aboutMode = true;
		}
		if (cameraY < 0)
		{
			cameraY = 0;
			alignBottom = true;
		}
		else if ((tileMap.length << 4) - cameraY < screenHeight)
		{
			cameraY = (tileMap.length << 4) - screenHeight;
			if (colCount > 0)
			{
				colCount = 0;
			}
			cellHeight = colCount << 4;
			alignBottom = false;
		}
		else
		{
			alignBottom = true;
		}
		g.translate(-cameraX, -cameraY);
		cursorY = cellWidth;
		drawY = cellHeight;
		// toggle the animated tile phase every few frames
		if (menuIndex < 0)
		{
			menuIndex = 8;
			main.bonusCount = (byte) (1 - main.bonusCount);
		}
		else
		{
			menuIndex--;
		}

		for (int row = colCount; row <= gapY; row++)
		{
			cursorY = cellWidth;
			for (int col = firstTileX; col <= gapX; col++)
			{
				byte tile = tileMap[row][col];
				if (tile < 4)
				{
					if (main.bonusCount == 1)
					{
						if (tile < 2)
						{
							tile = 0;
						}
						else
						{
							tile = 2;
						}
					}
					else if (tile < 2)
					{
						tile = 1;
					}
					else
					{
						tile = 3;
					}
				}
				if (tile >= 37)
				{
					g.drawImage(iconImages[34], cursorY, drawY, 20);
					g.drawImage(buttonImage, cursorY, drawY - 8, 20);
				}
				else
				{
					g.drawImage(iconImages[tile], cursorY, drawY, 20);
				}
				cursorY += 16;
			}

			drawY += 16;
		}

		if (Player2.moveMinY == 2)
		{
			if (debug)
			{
				Player2.mapData = new byte[tileMap[0].length][tileMap.length];
				for (int x = 0; x < tileMap[0].length; x++)
				{
					for (int y = 0; y < tileMap.length; y++)
					{
						Player2.mapData[x][y] = -1;
					}
				}

				markReach(attacker, attacker.posX, attacker.posY, attacker.attack >> 1, attacker.frameIndex);
				debug = false;
			}
			g.setClip(0, 0, 1000, 1000);
			for (int x = 0; x < tileMap[0].length; x++)
			{
				for (int y = 0; y < tileMap.length; y++)
				{
					if (Player2.mapData[x][y] >= 0)
					{
						g.drawImage(gridMarker, x << 4, y << 4, 20);
					}
				}
			}
		}
		else if (Player2.moveMinY == 3 || Player2.moveMinY == 6 && screenId == 4)
		{
			g.setClip(0, 0, 1000, 1000);
			drawRange(g);
		}
		Vector players = Player2.players;
		Vector others = new Vector();
		Vector units = new Vector();
		if (Player2.players != null)
		{
			int playerCount = players.size();
			for (int i = 0; i < playerCount; i++)
			{
				Player2 player;
				if ((player = (Player2) players.elementAt(i)).state == 0)
				{
					units.addElement(player);
				}
				else
				{
					others.addElement(player);
				}
			}

			// sort units by pixelY so that lower ones are drawn last
			int unitCount = units.size();
			for (int pass = 0; pass < unitCount - 1; pass++)
			{
				int lowestIndex = 0;
				Player2 lowest = (Player2) units.elementAt(0);
				for (int i = 1; i < unitCount - pass; i++)
				{
					Player2 candidate = (Player2) units.elementAt(i);
					if (lowest.pixelY < candidate.pixelY)
					{
						lowest = candidate;
						lowestIndex = i;
					}
				}

				units.removeElementAt(lowestIndex);
				units.insertElementAt(lowest, unitCount - pass - 1);
			}

			g.setClip(0, 0, 1000, 1000);
			for (int i = 0; i < unitCount; i++)
			{
				Player2 unit;
				if ((unit = (Player2) units.elementAt(i)).alive && unit.posX >= firstTileX && unit.posY >= colCount
						&& unit.posX <= gapX && unit.posY <= gapY)
				{
					cursorY = unit.pixelX;
					drawY = unit.pixelY;
					byte index = unit.skillId;
					g.drawImage(itemImages[unit.rangedType], cursorY, drawY + 16, 36);
					labelY = drawY - 8;
					if (unit.skillId == 7 || unit.skillId == 14)
					{
						labelY -= 4;
					}
					if (unit.iconId == 0)
					{
						if ((Player2.moveMinX == 0 || Player2.moveMinX == unit.heroId) && main.bonusCount == 1)
						{
							labelY++;
						}
						g.drawImage(unitImages[index], cursorY, labelY, 20);
					}
					else
					{
						if (unit.faction == 1 && unit.energy == 0)
						{
							cursorY -= 4;
						}
						g.drawImage(attackImages[index], cursorY, labelY, 20);
					}
					if (unit.equipSlot1 > 0)
					{
						g.drawImage(effectImages[6], cursorY + 5, drawY + 5, 20);
					}
				}
			}

			int otherCount = others.size();
			g.setColor(255, 0, 0);
			for (int i = 0; i < otherCount; i++)
			{
				Player2 other;
				if ((other = (Player2) others.elementAt(i)).alive)
				{
					if (other.state == 3)
					{
						cursorY = other.pixelX;
						drawY = other.pixelY;
						byte index = other.skillId;
						g.setClip(cursorY, drawY, 16, 16);
						g.drawImage(effectImages[index], cursorY - (other.frameIndex << 4), drawY, 20);
					}
					else if (other.state == 4)
					{
						cursorY = other.pixelX;
						drawY = other.pixelY;
						int textWidth = font.stringWidth(other.name);
						if (cursorY > screenWidth - textWidth)
						{
							cursorY -= textWidth - 3;
						}
						else
						{
							cursorY += 18;
						}
						if (drawY > screenHeight - 16)
						{
							drawY -= 3;
						}
						else
						{
							drawY += 19;
						}
						g.setClip(0, 0, 1000, 1000);
						drawOutlinedText(g, other.name, cursorY, drawY, 16773632, 9317129);
					}
					else if (other.state == 5)
					{
						cursorY = 0;
						drawY = 0;
						for (int col = 0; col < other.bonusMove; col++)
						{
							for (int row = 0; row < other.bonusHit; row++)
							{
								cursorY = col + other.bonusAttack << 4;
								drawY = row + other.bonusDefense << 4;
								byte index = other.skillId;
								if (main.bonusCount == 0)
								{
									g.setClip(cursorY, drawY, 16, 16);
									g.drawImage(effectImages[index], cursorY, drawY, 20);
								}
								else
								{
									g.setClip(cursorY, drawY, 16, 16);
									g.drawImage(effectImages[index], cursorY - 16, drawY, 20);
								}
							}
						}
					}
					else if (other.state == 6)
					{
						cursorY = other.pixelX;
						drawY = other.pixelY;
						g.setClip(cameraX, cameraY, screenWidth + cameraX, screenHeight + cameraY);
						byte index = other.skillId;
						g.drawImage(effectImages[index], cursorY, drawY, 20);
					}
				}
			}
		}
		g.setClip(0, 0, 1000, 1000);
		if ((Player2.moveMinY == 0 || Player2.moveMinY == 2 || Player2.moveMinY == 3 || Player2.moveMinY == 6)
				&& currentSide == 0 && screenId == 4 && !actionDone && !Player2.started)
		{
			if (Player2.activePlayer == null || Player2.activePlayer.faction != 1)
			{
				// blinking cursor
				blinkTick++;
				if (blinkTick >= blinkPeriod)
				{
					blinkOn = !blinkOn;
					blinkTick = 0;
				}
				if (fighting)
				{
					g.drawImage(cursorRaised, pointerX, pointerY - 7, 20);
				}
				else if (!blinkOn)
				{
					g.drawImage(bgImage, pointerX, pointerY, 20);
				}
				else
				{
					g.drawImage(cursorImage, pointerX, pointerY, 20);
				}
			}
			else if (Player2.moveMinY == 3 && main.bonusCount == 1)
			{
				g.drawImage(attackBox, pointerX, pointerY, 20);
			}
		}

		g.translate(cameraX, cameraY);
		g.setClip(0, 0, 1000, 1000);
		if (screenHeight > 260)
		{
			if (alignBottom)
			{
				paintPanel(g, 1, bottomBarTop, screenWidth - 4, bottomBarHeight);
			}
			else
			{
				paintPanel(g, 1, 0, screenWidth - 4, bottomBarHeight);
			}
		}
		Player2 underCursor;
		if (screenId == 4)
		{
			if (Player2.moveMinY == 0 && currentSide == 0 && !actionDone && attackMode)
			{
				paintUnitInfo(g, Player2.attackerPlayer);
			}
			else if (Player2.moveMinY == 3)
			{
				if (Player2.activePlayer != null)
				{
					paintUnitInfo(g, Player2.activePlayer);
				}
			}
			else if (Player2.moveMinY == 6 && (underCursor = Player2.findPlayerAt((int) Player2.mainPlayer.posX,
					(int) Player2.mainPlayer.posY)) != null)
			{
				paintUnitInfo(g, underCursor);
			}
		}
	}
}
