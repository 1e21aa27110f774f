import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

	public static boolean ready = false;
	private static Thread gameThread = null;
	private static GameMIDlet midlet;
	private static boolean musicOn = true;
	private static boolean ready2 = true;
	private static byte savedCol = 0;
	private static byte savedRow = 0;
	private static boolean blinkOn = false;
	private static boolean fighting = false;
	private static boolean actionDone = false;
	private static boolean attackMode = false;
	private static int menuIndex = 0;
	private static byte currentTurnSide;
	private static int screenId = 0;
	private static int lastKey = 0;
	private static long endTime = System.currentTimeMillis() + 3600000L;
	private static int currentKey = 0;
	private static Vector commandQueue = new Vector(4);
	private static Command leftCommand = null;
	// ==================== 屏幕尺寸 ====================
	public static short screenWidth = 128;
	public static short screenHeight = 128;
	private static byte chapterBase;
	private static byte roundCount;
	private static int cursorX = 0;
	private static int cursorY = 0;
	private static int currentMapId;
	private static int shopItemCount;
	private static int menuItemCount;
	private static int selectIndex;
	private static int retryCount;
	private static int inputIndex;
	private static int remainingMP;
	private static int actionCount;
	private static byte topVisibleIndex;
	private static final String[] battleCommands = {"攻击", "移动", "技能", "物品", "休息",
			"结束", "返回"};
	private static String[] menuItems;
	private static String[] subMenuItems;
	private static byte[] actionPoints;
	// ==================== 文本布局 ====================
	private static Font font = Font.getDefaultFont();
	public static int lineHeight = font.getHeight() + 2;
	private static int infoBarHeight = lineHeight * 2 + 6;
	private static int infoBarTop = screenHeight - infoBarHeight;
	private static int bottomBarHeight = lineHeight * 2 + 6;
	private static int bottomBarTop = screenHeight - bottomBarHeight;
	private static byte menuIndex2 = 0;
	private static boolean alignBottom = false;
	private static Image gilImage;
	private static Image iconImage;
	private static Image[] effectImages;
	private static Image bgImage;
	private static Image[] badgeImages;
	private static Image iconImage2;
	private static Image arrowImage;
	private static Image cursorImage;
	private static Image frameImage;
	private static byte[][] tileMap;
	private static byte loadStep;
	private static byte initStep;
	// ==================== 游戏主循环锁 ====================
	private static Integer frameLock;
	private static long frameDelay;
	// ==================== 剧情系统 ====================
	private static byte chapter;
	// ==================== 阵营系统 ====================
	private static byte currentSide;
	// ==================== 模式与状态 ====================
	public static Menu gameStage;

	public static int gameMode;
	public static boolean levelClear;
	public static boolean finished;
	public static boolean detailToggle;
	public static String[] helpText;

	public static int battleTurn;
	public static int level;
	public static int pageSize;
	public static int firstLine;
	public static int animTick;

	// 在 players[from, to) 中查找可行动的单位；敌方单位还须找到目标，否则回复法力并跳过
	private static Player2 findReadyUnit(int from, int to, byte faction) {
		Player2 unit = null;

		for(int index = from; index < to; ++index) {
			Player2 candidate;
			if ((candidate = (Player2)Player2.players.elementAt(index)).state == 0 && candidate.alive && candidate.faction == faction && candidate.attack >= 2) {
				unit = candidate;
				if (candidate.faction == 1 || unit.faction == 2) {
					Player2 target = findTarget(unit);
					unit.linkedPlayer = target;
					if (target == null) {
						unit.attack = 0;
						if (unit.energy < unit.maxEnergy) {
							if (unit.energy + 4 > unit.maxEnergy) {
								unit.energy = unit.maxEnergy;
							} else {
								unit.energy += 4;
							}
						}

						unit = null;
						continue;
					}
				}

				return unit;
			}
		}

		return unit;
	}

	// 结算本方单位的状态回合数并排入提示事件，返回这些事件所需的时长
	private static int applyStatusEffects() {
		byte side = currentSide;
		int delay = 20;

		ActionEvent event;
		Player2 unit;
		Enumeration units = Player2.players.elements();
		while (units.hasMoreElements()) {
			if ((unit = (Player2)units.nextElement()).state != 0 || !unit.alive || unit.faction != side) {
				continue;
			}

			if (unit.equipSlot3 >= 1) {
				if (unit.equipSlot3 == 1) {
					unit.equipAttack -= 5;
					unit.equipSlot3 = 0;
				} else {
					--unit.equipSlot3;
				}
			}

			if (unit.equipSlot6 >= 1) {
				if (unit.equipSlot6 == 1) {
					unit.equipSlot6 = 0;
				} else {
					--unit.equipSlot6;
					--unit.equipDefense;
				}
			}

			if (unit.equipSlot1 >= 1) {
				if (unit.equipSlot1 == 1) {
					unit.equipSlot1 = 0;
				} else {
					--unit.equipSlot1;
					unit.hp -= 5;
				}
			}

			if (unit.equipSlot2 >= 1) {
				if (unit.equipSlot2 == 1) {
					unit.baseMana -= 2;
					unit.equipSlot2 = 0;
				} else {
					--unit.equipSlot2;
				}
			}

			if (unit.equipSlot2 <= -1) {
				if (unit.equipSlot2 == -1) {
					unit.baseMana += 2;
					unit.equipSlot2 = 0;
				} else {
					++unit.equipSlot2;
				}
			}

			if (unit.equipSlot4 >= 1) {
				--unit.equipSlot4;
			}

			if (unit.equipSlot5 >= 1) {
				--unit.equipSlot5;
			}

			if (unit.equipSlot3 > 0 || unit.equipSlot1 > 0 || unit.equipSlot2 != 0 || unit.equipSlot6 > 0) {
				event = new ActionEvent((byte)4, delay, 0);
				event.tile = unit;
				ActionEvent.queue.addElement(event);
			}

			Player2 label;
			if (unit.equipSlot3 > 0) {
				(label = new Player2((byte)4)).posX = unit.posX;
				label.posY = unit.posY;
				label.pixelX = label.posX << 4;
				label.pixelY = label.posY << 4;
				label.name = "攻 +5";
				label.alive = false;
				Player2.players.addElement(label);
				event = new ActionEvent((byte)3, delay, 0);
				event.unit = label;
				event.step = 0;
				ActionEvent.queue.addElement(event);
				event = new ActionEvent((byte)1, delay, 4);
				event.tile = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}

			if (unit.equipSlot1 > 0) {
				(label = new Player2((byte)4)).posX = unit.posX;
				label.posY = unit.posY;
				label.pixelX = label.posX << 4;
				label.pixelY = label.posY << 4;
				label.name = "体 -5";
				label.alive = false;
				Player2.players.addElement(label);
				event = new ActionEvent((byte)3, delay, 0);
				event.unit = label;
				event.step = 0;
				ActionEvent.queue.addElement(event);
				event = new ActionEvent((byte)1, delay, 4);
				event.tile = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}

			if (unit.equipSlot2 != 0) {
				(label = new Player2((byte)4)).posX = unit.posX;
				label.posY = unit.posY;
				label.pixelX = label.posX << 4;
				label.pixelY = label.posY << 4;
				if (unit.equipSlot2 > 0) {
					label.name = "移 +1";
				}

				if (unit.equipSlot2 < 0) {
					label.name = "移 -1";
				}

				label.alive = false;
				Player2.players.addElement(label);
				event = new ActionEvent((byte)3, delay, 0);
				event.unit = label;
				event.step = 0;
				ActionEvent.queue.addElement(event);
				event = new ActionEvent((byte)1, delay, 4);
				event.tile = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}

			if (unit.equipSlot6 > 0) {
				(label = new Player2((byte)4)).posX = unit.posX;
				label.posY = unit.posY;
				label.pixelX = label.posX << 4;
				label.pixelY = label.posY << 4;
				label.name = "防 +1";
				label.alive = false;
				Player2.players.addElement(label);
				event = new ActionEvent((byte)3, delay, 0);
				event.unit = label;
				event.step = 0;
				ActionEvent.queue.addElement(event);
				event = new ActionEvent((byte)1, delay, 4);
				event.tile = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}
		}

		delay += 15;
		actionDone = true;
		return delay;
	}

	
	private static void endTurnForSide(boolean ending) {
		byte side = currentSide;
		Enumeration units = Player2.players.elements();

		while(true) {
			Player2 unit;
			do {
				do {
					if (!units.hasMoreElements()) {
						return;
					}
				} while((unit = (Player2)units.nextElement()).state != 0);
			} while(unit.faction != side);

			if (ending == true) {
				if (unit.attack > 0) {
					healUnit(unit);
				}

				unit.attack = 0;
			} else {
				unit.attack = unit.baseMana;
			}
		}
	}

	public static final void updateFrame() {
		if (animTick <= 450) {
			++animTick;
		} else if (currentKey == 2) {
			gameStage.confirm();
			showText(Menu.errorText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
			setMode((byte)102);
		} else if (gameMode != 999) {
			switch(gameMode) {
				case -1:
					showText(Menu.errorText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					setMode((byte)102);
					return;
				case 0:
					setMode((byte)8);
					return;
				case 99:
					showText(Menu.noticeText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					setMode((byte)102);
					return;
				default:
			}
		}
	}

	public static final void onConfirm() {
		if (animTick <= 450) {
			++animTick;
		} else if (currentKey == 2) {
			gameStage.confirm();
			setMode((byte)4);
		}
	}

	public static final void toggleDetail() {
		if (currentKey != 1 && currentKey != 53) {
			if (currentKey == 50 || currentKey == 56) {
				detailToggle = !detailToggle;
			}
		} else {
			battleTurn = 0;
			setMode((byte)104);
		}
	}

	public static final void moveSelectionDown() {
		if (currentKey != 1 && currentKey != 53) {
			if (currentKey == 56) {
				if (firstLine < helpText.length - pageSize) {
					++firstLine;
				}
			} else if (currentKey == 50 && firstLine > 0) {
				--firstLine;
			}
		} else {
			setMode((byte)4);
		}
	}

	public static final void moveSelectionUp() {
		if (currentKey == 56) {
			if (firstLine < helpText.length - pageSize) {
				++firstLine;
			}
		} else if (currentKey == 50) {
			if (firstLine > 0) {
				--firstLine;
			}
		} else {
			if (currentKey != 1 && currentKey != 53) {
				if (currentKey == 2 && Menu.infoType == 2) {
					setMode((byte)4);
				}
				return;
			}

			setMode((byte)101);
		}
	}

	public static final void setMode(byte mode) {
		if (screenId == mode) {
			return;
		} else {
			GameMIDlet.instance.resetInput();
			switch(mode) {
				case (byte) 4:
					updateCommands();
					break;
				case (byte) 101:
					if (gameStage == null) {
						gameStage = new Menu();
					}

					gameStage.open(1);
					setCommands((String)null, "返回");
					break;
				case (byte) 102:
					setCommands("确定", (String)null);
					break;
				case (byte) 103:
					showText(Menu.infoText, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					if (Menu.infoType == 1 || Menu.infoType == 3) {
						setCommands("确定", (String)null);
					} else if (Menu.infoType == 2) {
						setCommands("确定", "返回");
					}
					break;
				case (byte) 104:
					if (gameStage == null) {
						gameStage = new Menu();
					}

					gameStage.open(0);
					setCommands((String)null, "返回");
					break;
				case (byte) 105:
					setCommands("确定", (String)null);
					break;
			}

			initStep = 0;
			screenId = mode;
		}
	}

	
	public static final void showText(String text, int width, int top, int bottom, int lines) {
		level = top;
		pageSize = lines;
		firstLine = 0;
		helpText = null;
		helpText = wrapText(text, font, width);
	}

	private static void runState() {
		boolean handled = true;
		switch(screenId) {
			case 0:
				System.out.println("before flowLogo...");
				loadStartImages();
				return;
			case 1:
				loadBattleImages();
				return;
			case 2:
				if (finished == true) {
					finished = !finished;
					resumeGame();
				}

				moveMenuCursor();
				return;
			case 3:
				finishLoading2();
				return;
			case 4:
			case 7:
				if (finished == true) {
					finished = !finished;
					refreshBackdrop();
				}

				updateGame();
				return;
			case 8:
			case 105:
				runLoadStep();
				return;
			case 9:
				stepLoading();
				return;
			case 10:
				return;
			case 11:
				finishLoading();
				return;
			case 21:
				System.out.println("MODE_game_choose!!!");
				applyChoice();
				return;
			case 22:
				updateChooseMenu();
				return;
			case 23:
				tickTurn();
				return;
			case 24:
				if (currentKey == 53 || currentKey == 1) {
					openItemMenu();
					updateCommands();
				}

				return;
			case 101:
				updateFrame();
				break;
			case 102:
				moveSelectionDown();
				break;
			case 103:
				moveSelectionUp();
				break;
			case 104:
				onConfirm();
				break;
			default:
				menuIndex2 = (byte)handleKey(currentKey);
				if (menuIndex2 == -1) {
					handled = false;
				}
		}

		if (currentKey == 2 || currentKey == 35) {
			switch(screenId) {
				case 5:
					if (Player2.moveMinY == 1) {
						Player2.moveMinY = 0;
					}

					Player2.findPlayerAt(Player2.attackerPlayer.posX, Player2.attackerPlayer.posY);
					returnToMenu();
					break;
				case 6:
					screenId = 4;
					updateCommands();
					break;
				case 12:
					screenId = 13;
					menuItems = new String[2];
					menuItems[0] = "离开";
					menuItems[1] = "取消";
					showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
					updateCommands();
					menuIndex2 = 0;
					break;
				case 13:
					openItemMenu();
					break;
				case 14:
					openItemMenu();
					break;
				case 15:
					openItemMenu();
					break;
				case 16:
					openShopBuyList();
					updateCommands();
					break;
				case 17:
					showItemMessage("没有物品可出售");
					screenId = 15;
					updateCommands();
					break;
				case 18:
					openItemMenu();
					break;
				case 19:
					showPartyStatus();
					break;
				case 20:
					screenId = 19;
					showEquipMenu();
					break;
				case 25:
					menuIndex2 = 0;
					screenId = 6;
					buildToggleItems();
					showMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
					updateCommands();
					break;
				case 52:
					menuIndex2 = 0;
					Player2.attackerPlayer.posX = savedCol;
					Player2.attackerPlayer.posY = savedRow;
					Player2.attackerPlayer.pixelX = Player2.attackerPlayer.posX << 4;
					Player2.attackerPlayer.pixelY = Player2.attackerPlayer.posY << 4;
					Player2.attackerPlayer.attack = Player2.attackerPlayer.baseMana;
					Player2.setActivePlayer(Player2.attackerPlayer);
					Player2.moveMinY = 0;
					returnToMenu();
					break;
				case 53:
				case 54:
					if (Player2.attackerPlayer.attack <= 1) {
						showBattleMenu();
					} else {
						Player2.moveMinY = 1;
						returnToMenu();
					}
					break;
				case 55:
				case 56:
				case 57:
					Player2.moveMinY = 7;
					returnToMenu();
					break;
				case 58:
					Player2.moveMinY = 8;
					returnToMenu();
					break;
				case 59:
					Player2.moveMinY = 9;
					returnToMenu();
					break;
				case 60:
					Player2.moveMinY = 10;
					returnToMenu();
			}
		}

		if (handled != false) {
			switch(screenId) {
				case 5:
					updateMenuStateA();
					break;
				case 6:
					handleMainMenuAction();
					break;
				case 12:
					handleStoreAction();
					break;
				case 13:
					handleNewGame();
					break;
				case 14:
					openBuyMenu();
					break;
				case 15:
					openSellMenu();
					break;
				case 16:
					buyItem();
					break;
				case 17:
					sellItem();
					break;
				case 18:
					selectPartyMember();
					break;
				case 19:
					if (menuItems == null) {
						showPartyStatus();
					} else if (openEquipMenu()) {
						screenId = 20;
					}
					break;
				case 20:
					if (menuIndex2 == 0) {
						equipItem();
					}

					screenId = 19;
					showEquipMenu();
					break;
				case 25:
					handleStartMenu();
					break;
				case 26:
					screenId = 4;
					updateCommands();
					break;
				case 52:
					updateMenuStateB();
					break;
				case 53:
					handleSelection();
					break;
				case 54:
					handleMenuCancel();
					break;
				case 55:
					openUseMenu();
					break;
				case 56:
					if (menuItems == null) {
						Player2.moveMinY = 7;
						returnToMenu();
					} else if (openEquipMenu()) {
						screenId = 59;
						return;
					}
					break;
				case 57:
					openDiscardMenu();
					break;
				case 58:
					useItem();
					break;
				case 59:
					if (menuIndex2 == 0) {
						equipItem();
					}

					Player2.moveMinY = 9;
					returnToMenu();
					break;
				case 60:
					consumeItem();
			}

		}
	}

	private static void queueMoveEvents(Player2 player, byte dir) {
		ActionEvent approachEvent = new ActionEvent((byte) 2, 0, player, dir, 0, 1);
		ActionEvent.queue.addElement(approachEvent);
		ActionEvent moveEvent = new ActionEvent((byte) 2, 2, player, dir, 0, 1);
		ActionEvent.queue.addElement(moveEvent);
	}

	// 返回 1：仅转向；2：前进一格；0：无法前进
	private static int tryMove(byte dir) {
		Player2 player;
		if ((player = Player2.attackerPlayer).facing != dir) {
			queueMoveEvents(player, dir);
			return 1;
		}

		byte col = player.posX;
		byte row = player.posY;
		switch (dir) {
			case 0:
				row--;
				break;
			case 1:
				col++;
				break;
			case 2:
				row++;
				break;
			case 3:
				col--;
				break;
		}

		boolean canStep;
		if ((canStep = canMoveTo(col, row, dir)) && player.attack >= 2) {
			ActionEvent event = new ActionEvent((byte) 2, 0, Player2.attackerPlayer, dir, 1, 4);
			ActionEvent.queue.addElement(event);
			player.attack -= 2;
			if (player.attack == 0) {
				player.attack = 1;
			}
			return 2;
		} else {
			queueMoveEvents(player, dir);
			player.attack = 1;
			return 0;
		}
	}
	// ==================== 生命周期 ====================
	protected final void hideNotify() {
		levelClear = true;
		if (!ready2) {
			return;
		} else if (!musicOn) {
			return;
		} else {
			stopMusic();
		}
	}

	protected final void showNotify() {
		levelClear = false;
		finished = true;
	}

	
	public static final void resumeGame() {
		if (!ready2) {
			return;
		} else if (!musicOn) {
			return;
		} else {
			playTitleMusic();
		}
	}

	public static final void refreshBackdrop() {
		if (!ready2) {
			return;
		} else if (!musicOn) {
			return;
		} else if (currentSide == 1) {
			playEnemyMusic();
		} else {
			playPlayerMusic();
		}
	}

	public final void run() {
		while(!ready) {
			long startMillis = System.currentTimeMillis();
			if (!levelClear) {
				if (commandQueue.size() > 0) {
					currentKey = (Integer)commandQueue.firstElement();
					commandQueue.removeElementAt(0);
				}

				runState();
				currentKey = 0;
				repaint();
				serviceRepaints();
				System.gc();
			}

			frameDelay = 60L - (System.currentTimeMillis() - startMillis);
			if (frameDelay < 50L) {
				frameDelay = 30L;
			}

			try {
				synchronized(frameLock) {
					frameLock.wait(frameDelay);
				}
			} catch (Exception e) {
			}
		}

		midlet.exitGame();
	}

	private static void paintSplash(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch(loadStep) {
			case 1:
				g.drawImage(gilImage, screenWidth - gilImage.getWidth() >> 1, screenHeight - gilImage.getHeight() >> 1, 20);
				return;
			case 2:
				g.drawImage(gilImage, screenWidth - gilImage.getWidth() >> 1, screenHeight - gilImage.getHeight() >> 1, 20);
				break;
			default:
		}
	}

	private static void paintUnitInfo(Graphics g, Player2 unit) {
		if (unit == null) {
			return;
		}

		g.setClip(0, 0, 1000, 1000);

		int offsetX = 0;
		int offsetY = 0;
		int iconX;
		if (unit != null && unit.faction == 1) {
			iconX = screenWidth - 30;
		} else {
			iconX = 0;
		}
		
		int line1Y;
		int line2Y;

		if (alignBottom) {
			paintPanel(g, 1, bottomBarTop, screenWidth - 4, bottomBarHeight);
			line1Y = bottomBarTop + 4;
			line2Y = bottomBarTop + lineHeight + 3;
			if (unit.spriteIndex != 0) {
				g.drawImage(badgeImages[unit.spriteIndex - 1], iconX, bottomBarTop - 32, 20);
			}
		} else {
			paintPanel(g, 1, 0, screenWidth - 4, bottomBarHeight);
			line1Y = 4;
			line2Y = lineHeight + 3;
			if (unit.spriteIndex != 0) {
				g.drawImage(badgeImages[unit.spriteIndex - 1], iconX, bottomBarHeight + 2, 20);
			}
		}

		String line1 = new StringBuffer().append(Player2.getHeroName(unit.heroId)).append(" 级").append(unit.level + 1).append(" ").append(Player2.getClassName(unit.heroClass)).toString();
		String line2;
		if (unit.faction == 0 && unit.level < 12) {
			int expDigit = Player2.levelCaps[unit.heroId - 1] % 10;
			line2 = new StringBuffer().append("体").append(unit.hp).append("法").append(unit.energy).append("攻").append(unit.equipAttack).append("经").append(expDigit * 10).toString();
		} else {
			line2 = new StringBuffer().append("体").append(unit.hp).append("法").append(unit.energy).append("攻").append(unit.equipAttack).toString();
		}

		g.setColor(16773632);
		g.drawString(line1, 8, line1Y, 20);
		g.setColor(255, 255, 255);
		g.drawString(line2, 8, line2Y, 20);
	}

	
	private static void paintPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x114BD5);
		g.fillRect(x - 1, y - 1, width + 3, height + 3);
		g.setColor(0x6DCFF6);
		g.drawRect(x, y, width, height);
	}

	private static void paintStory(Graphics g) {
		Object previous = null;
		if (Player2.mapWidth == Player2.cursorRow - 1) {
			updateCommands();
		}

		String[] lines;
		if ((lines = wrapText(Player2.hoverPlayer.name, font, screenWidth - 4)) == null) {
			return;
		} else if (lines.length <= 0) {
			return;
		} else {
			g.setClip(0, 0, 1000, 1000);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int offset = lines.length * lineHeight;
			boolean scroll = false;
			boolean hasStoryboard = false;
			// 带插图的章节
			int[] storyChapters = new int[]{1, 4, 7, 11, 13};
			int count = storyChapters.length;
			int index = 0;

			while(index < count) {
				if (chapter != storyChapters[index]) {
					++index;
				} else {
					hasStoryboard = true;
					break;
				}
			}

			if (hasStoryboard == true || offset > screenHeight) {
				scroll = true;
			}

			if (scroll == true) {
				// 按进度向上滚动文本
				offset = Player2.mapWidth * (offset + screenHeight - 70) / Player2.cursorRow - offset;
				offset += 60;
				g.translate(0, offset);
			}

			g.setColor(255, 255, 255);

			for(int i = 0; i < lines.length; ++i) {
				g.drawString(lines[i], 4, i * lineHeight, 20);
			}

			if (scroll == true) {
				g.translate(0, -offset);
			}

			if (hasStoryboard == true) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, 100);

				try {
					if (iconImage2 == null) {
						iconImage2 = Image.createImage(new StringBuffer().append("/storyboard_").append(chapter).append(".png").toString());
					}
				} catch (Exception e) {
				}

				g.drawImage(iconImage2, screenWidth >> 1, 0, 17);
			}

		}
	}

}
