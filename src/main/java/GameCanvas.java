import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public static boolean ready = false;
    private static Thread gameThread = null;
    private static GameMIDlet midlet;
    private static boolean musicOn = true;
    private static boolean ready2 = true;
    private static byte mode = 0;
    private static int frameCount = 0;
    private static int scrollY = 0;
    private static int selectPhase;
    private static boolean canAttack = false;
    private static boolean busy = false;
    private static boolean active2 = true;
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static int choice = 0;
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
    private static int keyRepeat = 0;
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
    private static final String[] menuLabels = {"恢复游戏", "胜利条件", "保存进度", "读取进度", "新游戏", "声音", "帮助", "关于", "退出", "重玩本关", "返回标题"};
    private static final String[] actionLabels = {"攻击", "移动", "技能", "物品", "休息", "结束", "返回"};
    private static String[] menuItems;
    private static String[] itemLabels;
    private static byte[] menuCounts;
    private static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight() + 2;
    private static int panelHeight = lineHeight * 2 + 6;
    private static int panelY = screenHeight - panelHeight;
    private static int bottomBarHeight = lineHeight * 2 + 6;
    private static int bottomBarTop = screenHeight - bottomBarHeight;
    private static int listBottom = lineHeight * menuLabels.length + 6;
    private static int menuWidth;
    private static byte menuIndex2 = 0;
    private static boolean needsLoad = false;
    private static boolean autoMode = false;
    private static boolean alignBottom = false;
    private static boolean aboutMode = false;
    private static Image gilImage;
    private static Image iconImage;
    private static Image[] iconImages = null;
    private static Image[] unitImages = new Image[15];
    private static Image[] itemImages = new Image[5];
    private static Image[] effectImages = new Image[9];
    private static Image bgImage;
    private static Image cursorImage;
    private static Image cursorRaised;
    private static Image gridMarker;
    private static Image attackBox;
    private static Image buttonImage;
    private static Image[] badgeImages = new Image[14];
    private static Image iconImage2;
    private static Image[] attackImages = new Image[15];
    private static Image titleImage;
    private static Image arrowHeadLeft;
    private static Image arrowHeadRight;
    private static byte[][] tileMap = (byte[][]) null;
    private static byte loadStep = 0;
    private static byte initStep = -1;
    private static Integer frameLock = new Integer(0);
    private static long lastTime = 0L;
    private static byte saveSlot = 0;
    private static byte chapter = 1;
    private static byte endState;
    private static byte currentSide = 0;
    private static RecordStore recordStore = null;
    private static boolean hasSave = false;
    public static Menu gameStage = new Menu();
    public static int gameMode = 999;
    public static boolean levelClear = false;
    public static boolean finished = false;
    public static boolean detailToggle = false;
    public static String[] helpText;
    public static int battleTurn = 0;
    public static int level;
    public static int pageSize;
    public static int firstLine;
    public static int animTick = 0;
    private static int mapWidth = 0;
    private static int[] itemHeights = null;
    private static int[] itemOffsets = null;
    private static String[][] dialogLines = (String[][]) null;
    private static byte[] dialogBytes = null;
    private static int dialogPage = 0;
    private static int dialogLine = 0;
    private static int textWidth;
    private static int textY;
    private static int textStartX;
    private static int textPos;
    private static String[][] choiceLines = (String[][]) null;
    private static int choiceWidth;
    private static int choiceTop;
    private static int barGap;
    private static int barY;
    private static int detailScroll = 0;
    private static int detailScrollMax = 0;
    private static int fadeTarget = 0;
    private static boolean[] itemEnabled = null;
    private static Player music = null;
    private static InputStream musicStream;

    static {
        font.getHeight();
        textWidth = halfWidth;
        textStartX = screenWidth - textWidth >> 1;
        choiceWidth = halfWidth - 4;
        choiceTop = screenHeight / 3;
        barGap = 2;
        barY = screenHeight - choiceTop - 2;
    }

    public GameCanvas(GameMIDlet midlet1) {
        midlet = midlet1;
        createDefaultSave();
        initLayout();
        new Random();
    }

    public static final synchronized void startThread() {
        gameThread = new Thread(GameMIDlet.canvas);
        gameThread.start();
    }

    private static void setReady() {
        ready = true;
    }

    private void initLayout() {
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        halfWidth = (short)(screenWidth >> 1);
        halfHeight = (short)(screenHeight >> 1);
        tilesX = (byte)(screenWidth / 16);
        cursorState = (byte)(screenHeight / 16);
        anchorTileX = (byte)(tilesX >> 1);
        actionState = (byte)(cursorState >> 1);
        lineHeight = font.getHeight();
        panelHeight = lineHeight * 2 + 6;
        panelY = screenHeight - panelHeight;
        bottomBarHeight = lineHeight * 2 + 6;
        bottomBarTop = screenHeight - bottomBarHeight;
        font.getHeight();
        listBottom = lineHeight * menuLabels.length + 6;
        if (listBottom > screenHeight) {
            listBottom = screenHeight;
        }

        menuWidth = font.stringWidth(menuLabels[1]);
        if (menuWidth < screenWidth / 2) {
            menuWidth = screenWidth / 2;
        }

        menuWidth += 16;
    }

    // the first byte is the row width, the second the row count
    private static byte[][] readMatrix(InputStream stream) {
        byte[][] matrix = (byte[][])null;

        try {
            int width = stream.read();
            int rows = stream.read();
            matrix = new byte[rows][width];

            for(int row = 0; row < rows; ++row) {
                stream.read(matrix[row], 0, width);
            }

            stream.close();
        } catch (Exception e) {
        }

        return matrix;
    }

    private static boolean canMoveTo(int x, int y, byte direction) {
        if (!isInsideMap(x, y)) {
            return false;
        } else {
            Player2 occupant;
            if ((occupant = Player2.findPlayerAt(x, y)) != null) {
                return false;
            } else if (Player2.attackerPlayer.heroClass == 5) {
                return true;
            } else {
                byte tile;
                if ((tile = tileMap[y][x]) <= 7 || tile >= 13 && tile <= 27 || direction == 0 && (tile == 30 || tile == 31) || direction == 1 && (tile == 8 || tile == 11) || direction == 2 && (tile >= 8 && tile <= 10 || tile == 30 || tile == 31) || direction == 3 && (tile == 10 || tile == 12)) {
                    return false;
                } else {
                    switch(direction) {
                    case 0:
                        tile = tileMap[y + 1][x];
                        if (tile < 8 || tile > 10) {
                            if (tile != 30 && tile != 31) {
                                return true;
                            }

                            return false;
                        }

                        return false;
                    case 1:
                        tile = tileMap[y][x - 1];
                        if (tile == 10 || tile == 12) {
                            return false;
                        }

                        return true;
                    case 2:
                        tile = tileMap[y - 1][x];
                        if (tile == 30 || tile == 31) {
                            return false;
                        }

                        return true;
                    case 3:
                        tile = tileMap[y][x + 1];
                        if (tile == 8 || tile == 11) {
                            return false;
                        }

                        return true;
                    default:
                        return true;
                    }
                }
            }
        }
    }

	private static void spawnEffect(Player2 unit, int value) {
        if (unit == null) {
            return;
        }
        Player2.attackerPlayer = unit;

        ActionEvent event = new ActionEvent((byte)24, value, 0);
        event.tile = Player2.attackerPlayer;
        ActionEvent.queue.addElement(event);
    }

	private static void syncUnitPositions(Vector units) {
        int count = units.size();
        for (int i = 0; i < count; i++) {
            if (((Player2)units.elementAt(i)).state == 0) {
                Player2 unit = (Player2)units.elementAt(i);
                unit.pixelX = unit.posX << 4;
                unit.pixelY = unit.posY << 4;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == this.getKeyCode(1)) {
            keyCode = 50;
        } else if (keyCode == this.getKeyCode(6)) {
            keyCode = 56;
        } else if (keyCode == this.getKeyCode(2)) {
            keyCode = 52;
        } else if (keyCode == this.getKeyCode(5)) {
            keyCode = 54;
        } else if (keyCode == this.getKeyCode(8)) {
            keyCode = 53;
        } else if (keyCode == -1 || keyCode == 50) {
            keyCode = 50;
        } else if (keyCode == -2 || keyCode == 56) {
            keyCode = 56;
        } else if (keyCode == -3 || keyCode == 52) {
            keyCode = 52;
        } else if (keyCode == -4 || keyCode == 54) {
            keyCode = 54;
        } else if (keyCode == -6 || keyCode == -5 || keyCode == -20) {
            keyCode = 53;
        }

        lastKey = keyCode;
        expiryTime = System.currentTimeMillis() + 800L;
        if (commandQueue.size() <= 3) {
            commandQueue.addElement(new Integer(keyCode));
        }

        synchronized(frameLock) {
            frameLock.notify();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        lastKey = 0;
        keyRepeat = 0;
        commandQueue.removeAllElements();
        int key = 0;
        if (command == leftCommand) {
            if (screenId == 10) {
                if (autoMode) {
                    screenId = 6;
                    buildToggleItems();
                    openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                } else {
                    screenId = 2;
                    buildToggleItems();
                }

                Display.getDisplay(midlet).setCurrent(this);
                if (rightCommand != null) {
                    this.removeCommand(rightCommand);
                }

                if (leftCommand != null) {
                    this.removeCommand(leftCommand);
                }

                updateCommands();
            } else {
                key = 2;
            }
        }

        if (command == rightCommand) {
            key = 1;
        }

        expiryTime = System.currentTimeMillis() + 800L;
        if (commandQueue.size() <= 3) {
            commandQueue.addElement(new Integer(key));
        }

    }

    private void clearCommands() {
        if (rightCommand != null) {
            this.removeCommand(rightCommand);
            rightCommand = null;
        }

        if (leftCommand != null) {
            this.removeCommand(leftCommand);
            leftCommand = null;
        }

    }

    public static final void setCommands(String rightLabel, String leftLabel) {
        GameMIDlet.canvas.clearCommands();
        if (rightLabel != null) {
            rightCommand = new Command(rightLabel, 4, 1);
            GameMIDlet.canvas.addCommand(rightCommand);
        }

        if (leftLabel != null) {
            leftCommand = new Command(leftLabel, 2, 1);
            GameMIDlet.canvas.addCommand(leftCommand);
        }

        GameMIDlet.canvas.setCommandListener(GameMIDlet.canvas);
    }

    private static void updateCommands() {
        GameMIDlet.canvas.clearCommands();
        switch (screenId) {
            case 2:
                rightCommand = new Command("选择", 4, 0);
                leftCommand = null;
                break;
            case 4:
                if (Player2.moveMinY != 0) {
                    rightCommand = null;
                    leftCommand = new Command("取消", 3, 0);
                    break;
                }

                if (currentSide == 0) {
                    rightCommand = new Command("菜单", 4, 0);
                } else {
                    rightCommand = null;
                }

                leftCommand = null;
                break;
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                rightCommand = null;
                leftCommand = new Command("取消", 3, 0);
                break;
            case 6:
                rightCommand = null;
                leftCommand = null;
                break;
            case 7:
                rightCommand = null;
                leftCommand = null;
                break;
            case 12:
                rightCommand = null;
                leftCommand = new Command("离开", 3, 0);
                break;
            case 23:
                rightCommand = new Command("跳过", 4, 0);
                leftCommand = null;
                break;
            case 24:
                rightCommand = new Command("确定", 4, 0);
                leftCommand = null;
                break;
            default:
                rightCommand = null;
                leftCommand = null;
                break;
        }

        if (rightCommand != null) {
            GameMIDlet.canvas.addCommand(rightCommand);
        }

        if (leftCommand != null) {
            GameMIDlet.canvas.addCommand(leftCommand);
        }

        GameMIDlet.canvas.setCommandListener(GameMIDlet.canvas);
    }

    protected final void keyReleased(int keyCode) {
        lastKey = 0;
        expiryTime = System.currentTimeMillis() + 3600000L;
    }

    // a pack starts with an entry count and a table of entry sizes, then the entries themselves
    private static byte[] loadResource(int index, int source) {
        int entry = 999;
        byte[] data = null;

        try {
            System.gc();
            InputStream resourceStream;
            if (source == 1) {
                resourceStream = GameMIDlet.canvas.getClass().getResourceAsStream("png.pac");
            } else {
                resourceStream = GameMIDlet.canvas.getClass().getResourceAsStream("file.pac");
            }

            DataInputStream stream;
            short count;
            short[] sizes = new short[count = (stream = new DataInputStream(resourceStream)).readShort()];
            if (source == 1) {
                if (index < count) {
                    entry = index;
                }
            } else if (source == 2) {
                entry = index;
            } else if (source == 3) {
                entry = index + count / 4;
            } else if (source == 4) {
                entry = index + count / 2;
            } else if (source == 5) {
                entry = index + count / 4 * 3;
            }

            int i;
            for(i = 0; i < count; ++i) {
                sizes[i] = stream.readShort();
            }

            for(i = 0; i < entry; ++i) {
                stream.skip((long)sizes[i]);
            }

            data = new byte[sizes[entry]];
            stream.read(data, 0, sizes[entry]);
            if (resourceStream != null) {
                resourceStream.close();
            }
            System.gc();
        } catch (Exception e) {
        }

        return data;
    }

    private static void loadStartImages() {
        long startTime = System.currentTimeMillis();
        switch(loadStep) {
        case 0:
            try {
                gilImage = Image.createImage("/gil.png");
            } catch (Exception e) {
            }
            break;
        case 1:
            try {
                gilImage = Image.createImage("/gil.png");
            } catch (Exception e) {
            }
            break;
        case 2:
            try {
                iconImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }
            break;
        case 3:
            screenId = 1;
            finished = false;
            gilImage = null;
            System.gc();
            return;
        }

        ++loadStep;
        System.gc();
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startTime) >= 1500L) {
            return;
        } else {
            try {
                Thread.sleep(1500L - elapsed);
            } catch (Exception e) {
            }

        }
    }

    // even steps load one group of images, the other steps only advance the counter
    private static void loadBattleImages() {
        try {
            switch (initStep) {
                case 1:
                    iconImages = new Image[37];
                    for(int i = 0; i < 37; ++i) {
                        iconImages[i] = Image.createImage(new StringBuffer().append("/map").append(i + 1).append(".png").toString());
                    }
                    break;
                case 2:
                    titleImage = Image.createImage("/shop.png");
                    arrowHeadLeft = Image.createImage("/arrowHeadL.png");
                    arrowHeadRight = Image.createImage("/arrowHeadR.png");
                    break;
                case 4:
                    for(int i = 0; i < 14; ++i) {
                        badgeImages[i] = Image.createImage(new StringBuffer().append("/head").append(i + 1).append(".png").toString());
                    }
                    break;
                case 6:
                    bgImage = Image.createImage("/select1.png");
                    cursorImage = Image.createImage("/select2.png");
                    cursorRaised = Image.createImage("/select3.png");
                    gridMarker = Image.createImage("/movebox.png");
                    attackBox = Image.createImage("/attack.png");
                    buttonImage = Image.createImage("/supersword.png");
                    break;
                case 8:
                    effectImages[0] = Image.createImage("/sword.png");
                    effectImages[1] = Image.createImage("/arrow.png");
                    effectImages[2] = Image.createImage("/dead.png");
                    effectImages[3] = Image.createImage("/up.png");
                    effectImages[4] = Image.createImage("/blaze.png");
                    effectImages[5] = gridMarker;
                    effectImages[6] = Image.createImage("/stab.png");
                    effectImages[7] = Image.createImage("/down.png");
                    effectImages[8] = Image.createImage("/wind.png");
                    break;
                case 10: {
                    String[] names = new String[]{"/body_player_knight.png", "/body_player_knight2.png", "/body_player_archer.png", "/body_player_archer2.png", "/body_player_priest.png", "/body_player_mag.png", "/body_player_hero.png", "/body_player_dragon.png", "/body_eni_knight.png", "/body_eni_archer.png", "/body_eni_priest.png", "/body_eni_mag.png", "/body_eni_mag2.png", "/body_eni_hero.png", "/body_eni_dragon.png"};
                    for(int i = 0; i < names.length; ++i) {
                        unitImages[i] = Image.createImage(names[i]);
                    }
                    break;
                }
                case 12: {
                    String[] names = new String[]{"/attack_player_knight.png", "/attack_player_knight2.png", "/attack_player_archer.png", "/attack_player_archer2.png", "/attack_player_priest.png", "/attack_player_mag.png", "/attack_player_hero.png", "/attack_player_dragon.png", "/attack_eni_knight.png", "/attack_eni_archer.png", "/attack_eni_priest.png", "/attack_eni_mag.png", "/attack_eni_mag2.png", "/attack_eni_hero.png", "/attack_eni_dragon.png"};
                    for(int i = 0; i < names.length; ++i) {
                        attackImages[i] = Image.createImage(names[i]);
                    }
                    break;
                }
                case 14: {
                    String[] names = new String[]{"/leg_player.png", "/leg_player2.png", "/leg_dragon.png", "/leg_eni.png", "/leg_eni2.png"};
                    for(int i = 0; i < names.length; ++i) {
                        itemImages[i] = Image.createImage(names[i]);
                    }
                    break;
                }
                case 16:
                    autoMode = false;
                    if (hasSave) {
                        menuIndex2 = 1;
                    } else {
                        menuIndex2 = 0;
                    }

                    screenId = 2;
                    buildToggleItems();
                    playTitleMusic();
                    break;
                default:
                    break;
            }

            if (initStep <= 15) {
                ++initStep;
            }
        } catch (Exception e) {
        }
    }

    private static void finishLoading2() {
        switch (initStep) {
            case 16:
                Player2.moveMinX = 1;
                screenId = 9;
                updateCommands();
                initStep = 0;
                return;
            default:
                if (initStep < 16) {
                    ++initStep;
                }
                return;
        }
    }

    private static void runLoadStep() {
        switch (initStep) {
        case 0:
            saveBoard();
            backupGameData();
            savePlayerInfo();
            break;
        case 1:
            saveProgress();
            break;
        case 2:
            initStage();
            break;
        case 3:
            savePalette();
            saveScore(10);
            break;
        case 16:
            screenId = 4;
            updateCommands();
            initStep = 0;
            hasSave = true;
            break;
        default:
            break;
        }

        if (initStep < 16) {
            ++initStep;
        }
    }
}
