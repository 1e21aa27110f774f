/*
 * Runs a tile-based turn strategy game on a MIDP canvas. A thread started by startThread loops in
 * run: each frame it takes at most one queued key into currentKey, lets runState advance the
 * screen named by screenId, then repaints through paint, which switches on the same screenId.
 * keyPressed and commandAction only enqueue codes (at most four pending) and wake the loop through
 * frameLock, so all game logic runs on that one thread. Battle actions become ActionEvent objects
 * in ActionEvent.queue; runEvents dispatches them each frame, and isBusy holds input back while
 * they play. State lives in static fields read by both the update and the drawing code, menus
 * share one scrollable panel built by openPanel, and progress goes to a record store in steps
 * spread over several frames.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all members are static, and the thread, the soft commands and the form callbacks reach
 * the instance through GameMIDlet.canvas, so the code assumes a single canvas; run, paint and the
 * key and visibility callbacks are its entry points.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Read once per loop pass in run; once set, the loop finishes its current frame wait and then
     * calls midlet.exitGame.
     */
    public static boolean exitRequested = false;
    private static Thread gameThread = null;
    private static GameMIDlet midlet;
    private static boolean musicOn = true;
    private static boolean soundSupported = true;
    /**
     * Skill code in use: 10 and 12 are the plain attacks (12 for class 1 units, as findTarget
     * chooses), 100 plus n means row n of the Player2 skill tables, and 0 after clearSkillRange.
     * useSkill, targetAt and drawRange all branch on it.
     */
    private static byte selectedSkill = 0;
    /**
     * Tile chosen by findSplashTarget, findClusterTarget or canAttackInLine as the aim point for
     * the area skills 109, 107 and 105, which chooseAction then casts there.
     */
    private static int aimX = 0;
    private static int aimY = 0;
    /**
     * 1-based rank of the target findTarget() returns; updateTargeting increments it to cycle, and
     * findTarget resets it to 1 once it runs past the last target.
     */
    private static int targetIndex;
    /**
     * Set by findTarget() and showActionMenu; they decide which labels the action menu drops, and
     * onActionMenu uses the same pair to map a visible index back to an action, so both must stay
     * unchanged while the menu is open.
     */
    private static boolean canAttack = false;
    private static boolean canMove = false;
    /**
     * Tile the unit stood on before walking; cancelling screen 52 puts the unit back there with
     * its full move points.
     */
    private static byte savedCol = 0;
    private static byte savedRow = 0;
    private static int choice = 0;
    /**
     * Flips every blinkPeriod frames in drawMap to blink the map cursor, and is also set by
     * showSkillMenu to say whether the skill panel lists real skills; onSkillMenu reads it, and
     * the map blink cannot disturb it meanwhile because drawMap only blinks on screen 4.
     */
    private static boolean blinkOn = false;
    /**
     * True while the cursor rests on a living unit, so drawMap draws the raised cursor image
     * instead of the blinking one.
     */
    private static boolean cursorOnUnit = false;
    /**
     * Frames counted toward the next blink; with blinkPeriod 8 the cursor image changes every
     * eighth painted frame.
     */
    private static byte blinkTick = 0;
    private static byte blinkPeriod = 8;
    private static boolean active = true;
    /**
     * Set once a player unit has finished its action, or by applyStatusEffects at a side change;
     * the next idle updateBattle pass then calls advanceTurn, provided no experience gain is
     * waiting.
     */
    private static boolean actionDone = false;
    private static boolean unitUnderCursor = false;
    /**
     * Asks drawMap to rebuild Player2.reachGrid from the selected unit once after the move action
     * is chosen; it is cleared right after.
     */
    private static boolean rebuildReach = false;
    private static int spriteY = 24;
    /**
     * Counts down from 8 each painted map frame; when it goes below zero the cursor's animPhase
     * flips, so water tiles, unit bobbing and two-frame effects change every tenth frame.
     */
    private static int tileAnimTimer = 0;
    private static byte chosenItem;
    /**
     * Screen state that runState and paint both switch on: 0 splash, 1 image loading, 2 title
     * menu, 3 and 9 chapter loading, 4 map, 5 action menu, 6 pause menu, 7 map waiting on the
     * script, 8 and 105 saving, 10 a form, 11 game end, 12 to 20 shop, 21 choice, 22 dialog, 23
     * epilogue, 24 shop intro, 25 return-to-title confirm, 26 victory text, 52 to 60 battle
     * submenus, 101 to 104 the Menu screens.
     */
    private static int screenId = 0;
    /**
     * Mapped code of the key still held down, or 0 after release or a soft command; updateBattle
     * repeats it as a cursor move once expiryTime has passed.
     */
    private static int lastKey = 0;
    /**
     * Time after which a held key starts repeating: a press pushes it 800 ms ahead and a release
     * an hour ahead, which in practice turns repeating off.
     */
    private static long expiryTime = System.currentTimeMillis() + 3600000L;
    /**
     * The one input the current frame acts on: a keypad code after keyPressed's mapping, 1 for the
     * right soft command, 2 for the left one, or 0; run clears it after runState.
     */
    private static int currentKey = 0;
    /**
     * Codes waiting for the game thread, filled by the event callbacks and drained one per frame
     * by run; capped at four entries so a burst of presses does not pile up.
     */
    private static Vector commandQueue = new Vector(4);
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    /**
     * The 128 defaults stand until initLayout reads the real canvas size in the constructor.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    private static short halfWidth;
    private static short halfHeight;
    private static byte tilesX;
    private static byte tilesY;
    private static byte halfTilesX;
    private static byte halfTilesY;
    /**
     * Cursor pixel position at the previous map paint; a difference means the view is moving, and
     * drawMap then draws one extra tile on each side of that axis.
     */
    private static int lastViewX = 0;
    private static int lastViewY = 0;
    /**
     * Top-left map pixel shown on screen, clamped to the map edges on each paint.
     */
    private static int cameraX;
    private static int cameraY;
    private static int drawX;
    private static int drawY;
    /**
     * Inclusive tile window drawn this frame; units outside it are not drawn.
     */
    private static int firstTileX;
    private static int firstTileY;
    private static int firstPixelX;
    private static int firstPixelY;
    private static int lastTileX;
    private static int lastTileY;
    /**
     * 1 on the axis where the view moved since the last paint, else 0; only one axis is flagged,
     * with X checked first.
     */
    private static byte scrollingX;
    private static byte scrollingY;
    /**
     * Entries are picked by index in buildMenuItems, so their order is what onMenuSelect and
     * onPauseMenu rely on; entry 1 also sets menuWidth and the spacing of the title menu's arrows.
     */
    private static final String[] menuLabels = {"恢复游戏", "胜利条件", "保存进度", "读取进度", "新游戏", "声音", "帮助", "关于", "退出", "重玩本关", "返回标题"};
    /**
     * Seven action entries in a fixed order that onActionMenu reads by index: 0 attack targeting,
     * 1 move, 2 skills, 3 items, 4 rest, 5 end turn, 6 back.
     */
    private static final String[] actionLabels = {"攻击", "移动", "技能", "物品", "休息", "结束", "返回"};
    /**
     * Entries, details and counts of whichever panel was built last; handlers read menuItems ==
     * null as the sign that an empty list's message box is showing.
     */
    private static String[] menuItems;
    private static String[] itemDetails;
    private static byte[] menuCounts;
    private static Font font = Font.getDefaultFont();
    /**
     * Starts as font height plus 2, but initLayout resets it to the bare font height and
     * recomputes every layout value below from that.
     */
    public static int lineHeight = font.getHeight() + 2;
    private static int panelHeight = lineHeight * 2 + 6;
    private static int panelY = screenHeight - panelHeight;
    private static int bottomBarHeight = lineHeight * 2 + 6;
    private static int bottomBarTop = screenHeight - bottomBarHeight;
    private static int listBottom = lineHeight * menuLabels.length + 6;
    private static int menuWidth;
    /**
     * Index of the chosen entry. On panel screens runState overwrites it each frame with
     * handleKey's result, which is -1 unless key 5 confirmed, so handlers must read it in the same
     * frame; the title menu on screen 2 moves it directly instead.
     */
    private static byte menuIndex = 0;
    /**
     * Set by loadGame so step 4 of stepLoading restores record 10 over the chapter's fresh data
     * instead of storing the party in record 13.
     */
    private static boolean needsLoad = false;
    /**
     * Chooses the pause-menu entry set over the title-menu set in buildMenuItems, and decides
     * where commandAction returns to when a form closes.
     */
    private static boolean inGameMenu = false;
    /**
     * Set by drawMap from the camera clamp: true unless the view rests against the map's bottom
     * (or right) edge; info bars, dialogs and action menus go to the bottom (or right) while it is
     * true and to the top (or left) otherwise.
     */
    private static boolean alignBottom = false;
    private static boolean alignRight = false;
    private static Image logoImage;
    private static Image titleImage;
    private static Image[] tileImages = null;
    private static Image[] unitImages = new Image[15];
    private static Image[] legImages = new Image[5];
    private static Image[] effectImages = new Image[9];
    private static Image cursorOffImage;
    private static Image cursorImage;
    private static Image cursorRaised;
    private static Image gridMarker;
    private static Image attackBox;
    private static Image swordImage;
    private static Image[] portraitImages = new Image[14];
    private static Image storyboardImage;
    private static Image[] attackImages = new Image[15];
    private static Image shopImage;
    private static Image arrowHeadLeft;
    private static Image arrowHeadRight;
    /**
     * Tile codes indexed [row][column] as readMatrix stores them, so callers write tileMap[y][x];
     * Player2.reachGrid uses the opposite order, [x][y].
     */
    private static byte[][] tileMap = null;
    /**
     * Splash step, 0 to 3; each step runs once per frame and is padded to 1.5 seconds.
     */
    private static byte loadStep = 0;
    /**
     * Step counter shared by the multi-frame jobs (image loading, chapter loading, saving, game
     * end) and read by the progress bars; starting at -1 makes image loading spend one extra frame
     * before step 0.
     */
    private static byte initStep = -1;
    /**
     * Monitor the frame wait in run sleeps on; keyPressed notifies it so a press is handled
     * without waiting out the frame.
     */
    private static Integer frameLock = new Integer(0);
    private static long lastTime = 0L;
    private static byte saveSlot = 0;
    /**
     * 1-based chapter number; resource lookups use chapter - 1, and it is stored in record 2.
     */
    private static byte chapter = 1;
    /**
     * Ending drawn on screen 11: 4 shows the defeat message, 5 the end-of-legend message, any
     * other value an empty screen.
     */
    private static byte endState;
    /**
     * Faction whose turn it is; advanceTurn rotates it 0, then 2, then 1, then back to 0, and only
     * side 0 takes player input.
     */
    private static byte currentSide = 0;
    private static RecordStore recordStore = null;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveOutput;
    private static DataInputStream saveInput;
    /**
     * True once record 2's first byte is non-zero; it adds load entries to the menus and shifts
     * every later index, so onMenuSelect and onPauseMenu branch on it.
     */
    private static boolean hasSave = false;
    public static Menu gameStage = new Menu();
    /**
     * Result code the Menu screens leave for updateFrame; 999 means none yet.
     */
    public static int gameMode = 999;
    public static boolean paused = false;
    public static boolean resumed = false;
    public static boolean detailToggle = false;
    /**
     * Lines shown by drawTextLines, filled by showText; firstLine is the first visible line and
     * pageSize how many fit.
     */
    public static String[] helpText;
    /**
     * Reused as the ticker's scroll offset by drawConfirmDialog and reset to 0 by toggleDetail.
     */
    public static int battleTurn = 0;
    public static int level;
    public static int pageSize;
    public static int firstLine;
    public static int animTick = 0;
    private static int itemCount = 0;
    /**
     * Height in pixels and cumulative top offset of each wrapped panel entry, filled by setItems;
     * all list scrolling is computed from these two arrays.
     */
    private static int[] itemHeights = null;
    private static int[] itemOffsets = null;
    /**
     * Wrapped lines per entry; null when the panel has no list, which paintPanel and the key
     * handlers test.
     */
    private static String[][] itemLines = null;
    /**
     * Counts drawn right-aligned beside each entry, or null.
     */
    private static byte[] itemNumbers = null;
    /**
     * Pixels of the list scrolled off the top; itemsHeight holds the full wrapped list height.
     */
    private static int itemScroll = 0;
    private static int itemsHeight = 0;
    private static int itemBoxWidth;
    private static int itemBoxHeight;
    private static int itemBoxX;
    private static int itemBoxY;
    /**
     * Wrapped detail text per entry; the selected entry's detail is drawn in the detail box.
     */
    private static String[][] detailLines = null;
    private static int detailBoxWidth;
    private static int detailBoxHeight;
    private static int detailBoxX;
    private static int detailBoxY;
    /**
     * Detail scroll in pixels; it may go negative down to -detailBoxHeight when it wraps around.
     */
    private static int detailScroll = 0;
    private static int detailScrollMax = 0;
    /**
     * Panel highlight; separate from menuIndex, which handleKey fills from it only when key 5
     * confirms.
     */
    private static int selectedItem = 0;
    /**
     * Per-skill flag built by showSkillMenu: true when the unit has energy enough to pay the
     * skill's cost.
     */
    private static boolean[] itemEnabled = null;
    private static Player music = null;
    private static InputStream musicStream;

    private static int chapterPhase = 0;
    /**
     * Set when the cursor moves so the next idle pass refreshes unitUnderCursor.
     */
    private static boolean cursorMoved = true;
    private static boolean moveBlocked = false;
    /**
     * Milliseconds the loop waits after a frame.
     */
    private static long frameDelay;

    static {
        // Runs at class load, before initLayout, so it works from the 128-pixel defaults with
        // halfWidth still 0; resetPanel recomputes the same values from the real size whenever a
        // panel opens.
        itemBoxWidth = halfWidth;
        itemBoxX = screenWidth - itemBoxWidth >> 1;
        detailBoxWidth = halfWidth - 4;
        detailBoxHeight = screenHeight / 3;
        detailBoxX = 2;
        detailBoxY = screenHeight - detailBoxHeight - 2;
    }

    /**
     * Reads the saved sound and save flags before sizing the layout; the loop thread is started
     * separately by startThread.
     */
    public GameCanvas(GameMIDlet owner) {
        midlet = owner;
        createDefaultSave();
        initLayout();
    }

    /**
     * Each call starts another loop thread running GameMIDlet.canvas; the thread lives until
     * exitRequested is set.
     */
    public static final synchronized void startThread() {
        gameThread = new Thread(GameMIDlet.canvas);
        gameThread.start();
    }

    /**
     * Only sets the flag; the loop ends after its current frame.
     */
    private static void requestExit() {
        exitRequested = true;
    }

    private void initLayout() {
        // A 176x208 canvas gives halfWidth 88, tilesX 11 and tilesY 13 at 16 pixels a tile,
        // halfTilesX 5 and halfTilesY 6.
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        halfWidth = (short)(screenWidth >> 1);
        halfHeight = (short)(screenHeight >> 1);
        tilesX = (byte)(screenWidth / 16);
        tilesY = (byte)(screenHeight / 16);
        halfTilesX = (byte)(tilesX >> 1);
        halfTilesY = (byte)(tilesY >> 1);
        lineHeight = font.getHeight();
        panelHeight = lineHeight * 2 + 6;
        panelY = screenHeight - panelHeight;
        bottomBarHeight = lineHeight * 2 + 6;
        bottomBarTop = screenHeight - bottomBarHeight;
        listBottom = lineHeight * menuLabels.length + 6;
        // The full label list needs one line per label plus 6 pixels, which short screens cannot
        // hold, so it is capped to the screen height.
        if (listBottom > screenHeight) {
            listBottom = screenHeight;
        }

        // The menu width is that of label 1 but at least half the screen, plus 16 pixels of
        // margin.
        menuWidth = font.stringWidth(menuLabels[1]);
        if (menuWidth < screenWidth / 2) {
            menuWidth = screenWidth / 2;
        }

        menuWidth += 16;
    }

    // the first byte is the row width, the second the row count
    private static byte[][] readMatrix(InputStream stream) {
        // The two header bytes are read as unsigned values, so a map can be up to 255 tiles each
        // way. Any I/O error is swallowed: the result is null if the header failed, or the
        // allocated matrix with the rows read so far.
        byte[][] matrix = null;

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

    /**
     * Direction is the way the unit travels to reach (x, y): 0 up, 1 right, 2 down, 3 left. The
     * tile must be on the map and free; then codes up to 7 and 13 to 27 never pass, while 8 to 12
     * and 30 to 31 act as one-sided edges that refuse entry from some directions (first test) or
     * exit from the tile being left (switch). Example: moving right into a tile 8 or 11 fails, and
     * so does leaving a tile 10 or 12 to the right.
     */
    private static boolean canMoveTo(int x, int y, byte direction) {
        if (!inBounds(x, y)) {
            return false;
        } else {
            Player2 occupant;
            if ((occupant = Player2.unitAt(x, y)) != null) {
                return false;
            } else if (Player2.selectedUnit.heroClass == 5) {
                return true;
            } else {
                byte tile;
                if ((tile = tileMap[y][x]) <= 7 || tile >= 13 && tile <= 27 || direction == 0 && (tile == 30 || tile == 31) || direction == 1 && (tile == 8 || tile == 11) || direction == 2 && (tile >= 8 && tile <= 10 || tile == 30 || tile == 31) || direction == 3 && (tile == 10 || tile == 12)) {
                    return false;
                } else {
                    // Each case looks at the tile being left, one step back against the direction
                    // of travel, which every caller has just come from.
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

	/**
	 * Makes unit the selected unit and queues an event of type 24 on it with the given delay;
	 * advanceTurn uses it after picking the next ready unit, passing 10 after an action and 0 for
	 * an immediate hand-over.
	 */
	private static void queueGlideTo(Player2 unit, int delay) {
        if (unit == null) {
            return;
        }
        Player2.selectedUnit = unit;

        ActionEvent event = new ActionEvent((byte)24, delay, 0);
        event.subject = Player2.selectedUnit;
        ActionEvent.queue.addElement(event);
    }

	/**
	 * Snaps each unit's drawing position to its tile at 16 pixels per tile: tile (3, 5) becomes
	 * pixel (48, 80). Entries of other kinds, such as texts and labels, are skipped.
	 */
	private static void syncUnitPositions(Vector units) {
        int count = units.size();
        for (int i = 0; i < count; i++) {
            if (((Player2)units.elementAt(i)).kind == 0) {
                Player2 unit = (Player2)units.elementAt(i);
                unit.pixelX = unit.posX << 4;
                unit.pixelY = unit.posY << 4;
            }
        }
    }

    /**
     * Folds the game-action keys and several raw negative codes into the keypad codes 2, 4, 6, 8
     * and 5, so the update code only has to compare against keypad codes; any other key passes
     * through unchanged.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == this.getKeyCode(UP)) {
            keyCode = KEY_NUM2;
        } else if (keyCode == this.getKeyCode(DOWN)) {
            keyCode = KEY_NUM8;
        } else if (keyCode == this.getKeyCode(LEFT)) {
            keyCode = KEY_NUM4;
        } else if (keyCode == this.getKeyCode(RIGHT)) {
            keyCode = KEY_NUM6;
        } else if (keyCode == this.getKeyCode(FIRE)) {
            keyCode = KEY_NUM5;
        } else if (keyCode == -1 || keyCode == KEY_NUM2) {
            keyCode = KEY_NUM2;
        } else if (keyCode == -2 || keyCode == KEY_NUM8) {
            keyCode = KEY_NUM8;
        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
            keyCode = KEY_NUM4;
        } else if (keyCode == -4 || keyCode == KEY_NUM6) {
            keyCode = KEY_NUM6;
        } else if (keyCode == -6 || keyCode == -5 || keyCode == -20) {
            keyCode = KEY_NUM5;
        }

        // Remembering the key and arming the 800 ms repeat delay lets updateBattle repeat cursor
        // moves while the key is held.
        lastKey = keyCode;
        expiryTime = System.currentTimeMillis() + 800L;
        // Presses beyond four pending are dropped rather than queued.
        if (commandQueue.size() <= 3) {
            commandQueue.addElement(new Integer(keyCode));
        }

        // Waking the loop early means the press is handled in the next frame instead of after the
        // rest of the wait.
        synchronized(frameLock) {
            frameLock.notify();
        }
    }

    /**
     * Soft commands become queue codes: left gives 2, which the screens treat like # as back or
     * cancel, and right gives 1, which opens the pause menu on the map and confirms on several
     * screens. Pending keys and the held key are cleared first so a command is not mixed with
     * earlier presses.
     */
    public final void commandAction(Command command, Displayable displayable) {
        lastKey = 0;
        currentKey = 0;
        commandQueue.removeAllElements();
        int key = 0;
        if (command == leftCommand) {
            // While screen 10 is active, leftCommand is the form's back command stored by
            // showInfoForm, so this branch closes the form: the canvas is shown again and the
            // pause menu with its panel, or the title menu, is rebuilt depending on where the form
            // was opened from.
            if (screenId == 10) {
                if (inGameMenu) {
                    screenId = 6;
                    buildMenuItems();
                    openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
                } else {
                    screenId = 2;
                    buildMenuItems();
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
        // A 0 code is still queued, for example after the form branch above, but no screen acts on
        // 0.
        if (commandQueue.size() <= 3) {
            commandQueue.addElement(new Integer(key));
        }

    }

    /**
     * Removes both soft commands and forgets them, so a later rebuild starts clean.
     */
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

    /**
     * Used by setMode for the Menu screens: the right label becomes an OK-type command (code 1
     * when pressed) and the left a BACK-type one (code 2); a null label leaves that side empty.
     */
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

    /**
     * Rebuilds the soft commands for the current screenId, so callers change screenId first. On
     * the map the right command opens the pause menu only during the player's side with no action
     * under way, and a cancel replaces it while a unit is acting.
     */
    private static void updateCommands() {
        GameMIDlet.canvas.clearCommands();
        switch (screenId) {
            case 2:
                rightCommand = new Command("选择", Command.OK, 0);
                leftCommand = null;
                break;
            case 4:
                if (Player2.actionPhase != 0) {
                    rightCommand = null;
                    leftCommand = new Command("取消", Command.CANCEL, 0);
                    break;
                }

                if (currentSide == 0) {
                    rightCommand = new Command("菜单", Command.OK, 0);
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
                leftCommand = new Command("取消", Command.CANCEL, 0);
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
                leftCommand = new Command("离开", Command.CANCEL, 0);
                break;
            case 23:
                rightCommand = new Command("跳过", Command.OK, 0);
                leftCommand = null;
                break;
            case 24:
                rightCommand = new Command("确定", Command.OK, 0);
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

    /**
     * Clearing lastKey and pushing the repeat time an hour ahead stops auto-repeat; codes already
     * queued stay queued.
     */
    protected final void keyReleased(int keyCode) {
        lastKey = 0;
        expiryTime = System.currentTimeMillis() + 3600000L;
    }

    // a pack starts with an entry count and a table of entry sizes, then the entries themselves
    private static byte[] loadResource(int index, int source) {
        // Source 1 reads png.pac; sources 2 to 5 read file.pac as four equal quarters, one per
        // kind of chapter data (map, units, events, texts). Example: 40 entries, source 3, index 2
        // gives entry 12. Any failure, including an entry past the table or a source 1 index past
        // the count, returns null, which is how stepLoading finds the last chapter.
        int entry = 999;
        byte[] data = null;
        InputStream resourceStream = null;

        try {
            System.gc();
            if (source == 1) {
                resourceStream = GameMIDlet.canvas.getClass().getResourceAsStream("png.pac");
            } else {
                resourceStream = GameMIDlet.canvas.getClass().getResourceAsStream("file.pac");
            }

            DataInputStream stream;
            short count;
            // Reads the entry count first; each size is a signed short, so one entry holds at most
            // 32767 bytes.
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

            // Skips every earlier entry to reach the wanted one, so the pack is read from its
            // start on every call.
            for(i = 0; i < entry; ++i) {
                stream.skip(sizes[i]);
            }

            data = new byte[sizes[entry]];
            stream.read(data, 0, sizes[entry]);
            System.gc();
        } catch (Exception e) {
        } finally {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                }
            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * Runs one step per frame on screen 0 and sleeps the game thread so each step lasts at least
     * 1.5 seconds. paintSplash draws the logo while loadStep is 1 or 2, that is after the load in
     * step 0 or 1; step 3 moves on to image loading on screen 1 and releases the logo.
     */
    private static void loadStartImages() {
        long startTime = System.currentTimeMillis();
        switch(loadStep) {
        case 0:
            try {
                logoImage = Image.createImage("/gil.png");
            } catch (Exception e) {
            }
            break;
        case 1:
            try {
                logoImage = Image.createImage("/gil.png");
            } catch (Exception e) {
            }
            break;
        case 2:
            try {
                titleImage = Image.createImage("/title.png");
            } catch (Exception e) {
            }
            break;
        case 3:
            // Step 3 returns before the increment, so loadStep stays at 3.
            screenId = 1;
            resumed = false;
            logoImage = null;
            System.gc();
            return;
        }

        ++loadStep;
        System.gc();
        long elapsed;
        // Example: a step that took 400 ms sleeps another 1100 ms; a step that took 1.5 seconds or
        // more does not sleep.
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
        // An exception in a step skips the increment below, so the same step is tried again on the
        // next frame.
        try {
            switch (initStep) {
                case 1:
                    // Images map1 to map37 fill indexes 0 to 36, so tile code n draws map(n+1);
                    // drawMap substitutes for codes 37 and up.
                    tileImages = new Image[37];
                    for(int i = 0; i < 37; ++i) {
                        tileImages[i] = Image.createImage(new StringBuffer().append("/map").append(i + 1).append(".png").toString());
                    }
                    break;
                case 2:
                    shopImage = Image.createImage("/shop.png");
                    arrowHeadLeft = Image.createImage("/arrowHeadL.png");
                    arrowHeadRight = Image.createImage("/arrowHeadR.png");
                    break;
                case 4:
                    for(int i = 0; i < 14; ++i) {
                        portraitImages[i] = Image.createImage(new StringBuffer().append("/head").append(i + 1).append(".png").toString());
                    }
                    break;
                case 6:
                    cursorOffImage = Image.createImage("/select1.png");
                    cursorImage = Image.createImage("/select2.png");
                    cursorRaised = Image.createImage("/select3.png");
                    gridMarker = Image.createImage("/movebox.png");
                    attackBox = Image.createImage("/attack.png");
                    swordImage = Image.createImage("/supersword.png");
                    break;
                case 8:
                    effectImages[0] = Image.createImage("/sword.png");
                    effectImages[1] = Image.createImage("/arrow.png");
                    effectImages[2] = Image.createImage("/dead.png");
                    effectImages[3] = Image.createImage("/up.png");
                    effectImages[4] = Image.createImage("/blaze.png");
                    // Slot 5 shares the move marker image instead of loading a file.
                    effectImages[5] = gridMarker;
                    effectImages[6] = Image.createImage("/stab.png");
                    effectImages[7] = Image.createImage("/down.png");
                    effectImages[8] = Image.createImage("/wind.png");
                    break;
                case 10: {
                    // The order is what unit.imageIndex selects: 0 to 7 player bodies and 8 to 14
                    // enemy bodies; attackImages below use the same order.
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
                        legImages[i] = Image.createImage(names[i]);
                    }
                    break;
                }
                // Step 16 opens the title menu. With a save, entry 1 of the title list starts a
                // new game, and without one entry 0 does, so either way the highlight starts on
                // new game.
                case 16:
                    inGameMenu = false;
                    if (hasSave) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }

                    screenId = 2;
                    buildMenuItems();
                    playTitleMusic();
                    break;
                default:
                    break;
            }

            // The counter stops at 16, the step that leaves this screen.
            if (initStep <= 15) {
                ++initStep;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Screen 3 draws nothing; this counts initStep up to 16 over as many frames, then sets the
     * turn to 1 and hands over to chapter loading on screen 9 with the counter reset.
     */
    private static void startLoading() {
        switch (initStep) {
            case 16:
                Player2.turnNumber = 1;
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

    /**
     * Writes the save over several frames in the order readParty and readBattle expect: party and
     * units, then turn and victory text, then the event queue, then record 2 and record 10. Steps
     * 4 to 15 only advance the counter so drawWaitProgress can fill its bar, and step 16 returns
     * to the map and records that a save exists.
     */
    private static void stepSaving() {
        switch (initStep) {
        case 0:
            beginSave();
            writeParty();
            writeUnits();
            break;
        case 1:
            writeProgress();
            break;
        case 2:
            writeEvents();
            break;
        case 3:
            writeSaveSlot();
            writeSave(10);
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

    // screen 9: one part of the chapter a step, from file.pac or, when needsLoad, from the saved game;
    // file.pac holds no texts past the last chapter, and the legend ends
    private static void stepLoading() {
        switch (initStep) {
        case 0:
            // The texts entry is probed first: once it no longer exists the game ends on screen 11
            // with endState 5 instead of loading.
            if (loadResource(chapter - 1, 5) == null) {
                endState = 5;
                screenId = 11;
                updateCommands();
                initStep = 0;
                return;
            }
            // The map is the chapter's entry in the second quarter of file.pac (source 2).
            tileMap = readMatrix(new ByteArrayInputStream(loadResource(chapter - 1, 2)));
            break;
        case 1:
            // Units come from the third quarter and are snapped to tile pixels at once.
            Player2.players = Player2.readPlayers(new ByteArrayInputStream(loadResource(chapter - 1, 3)));
            syncUnitPositions(Player2.players);
            break;
        case 2: {
            // the texts: a count, then each text's id and its string
            DataInputStream texts = new DataInputStream(new ByteArrayInputStream(loadResource(chapter - 1, 5)));
            try {
                // Each text becomes a kind-1 Player2 in the same list as the units, found later by
                // heroId; loops over units skip them by kind. The count is a signed byte, and a
                // read error ends the list where it stopped.
                for (int i = texts.readByte(); i > 0; --i) {
                    Player2 text = new Player2((byte) 1);
                    text.heroId = texts.readByte();
                    text.name = texts.readUTF();
                    Player2.players.addElement(text);
                }
            } catch (Exception e) {
            }
            break;
        }
        case 3:
            // The chapter's script events come from the fourth quarter.
            ActionEvent.loadAll(new ByteArrayInputStream(loadResource(chapter - 1, 4)));
            break;
        case 4:
            // Loading a save overlays record 10 on the fresh chapter; a normal start instead
            // stores the party as it enters the chapter in record 13, which replayChapter reads
            // back.
            if (needsLoad) {
                needsLoad = false;
                readParty(10);
                readBattle();
            } else {
                beginSave();
                writeParty();
                writeSave(13);
            }
            break;
        // Steps 5 to 14 only fill the progress bar; step 15 opens the shop intro on screen 24.
        case 15:
            screenId = 24;
            updateCommands();
            initStep = 0;
            return;
        default:
            break;
        }

        ++initStep;
    }

    // screen 11: the end of the game stays a while, then the title menu
    private static void stepGameEnd() {
        // Counts 50 frames on screen 11; onReturnToTitle with menuIndex 0 then opens the title
        // menu with its music.
        if (++initStep < 50) {
            return;
        }

        initStep = 0;
        menuIndex = 0;
        onReturnToTitle();
    }

    // RecordStore "sharp22": 1 the sound setting {on}; 2 {saveSlot, chapter, 0}, saveSlot 0 while nothing is saved;
    // 10 the saved game and 13 the party as the chapter began, as writeSave writes them
    private static void createDefaultSave() {
        try {
            // Adding all thirteen records on first run keeps ids 1 to 13 fixed, since a new store
            // numbers records in order of addition; ids 3 to 13 start empty.
            recordStore = RecordStore.openRecordStore("sharp22", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(new byte[]{1}, 0, 1);
                recordStore.addRecord(new byte[]{0, 1, 0}, 0, 3);
                for (int i = 3; i <= 13; ++i) {
                    recordStore.addRecord(null, 0, 0);
                }
            }

            // Any failure here keeps the defaults: music on and no save.
            musicOn = recordStore.getRecord(1)[0] != 0;
            hasSave = recordStore.getRecord(2)[0] != 0;
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens, overwrites one record and closes again on every call; failures, such as a missing
     * record or null data, are ignored.
     */
    private static void writeRecord(int id, byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore("sharp22", true);
            recordStore.setRecord(id, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 holds one byte, 1 for music on and 0 for off.
     */
    private static void saveSoundSetting() {
        writeRecord(1, new byte[]{(byte) (musicOn ? 1 : 0)});
    }

    // a saved image: the party (money as a short, itemCounts, equippedItems, experience);
    // the saved game goes on with the units (a count, then writePlayer each), the turn (short),
    // the victory text id (byte) and the events (ActionEvent.write each, to the end)
    private static void beginSave() {
        // A fresh buffer for each save; the writers append in the order they are called, and
        // writeSave copies the whole buffer out.
        saveBuffer = new ByteArrayOutputStream();
        saveOutput = new DataOutputStream(saveBuffer);
    }

    /**
     * Money goes out as a short, then itemCounts raw, one equippedItems row per hero and
     * experience raw; readParty reads them back into arrays of the same sizes.
     */
    private static void writeParty() {
        try {
            saveOutput.writeShort(Player2.money);
            saveOutput.write(Player2.itemCounts);
            for (int i = 0; i < Player2.equippedItems.length; ++i) {
                saveOutput.write(Player2.equippedItems[i]);
            }
            saveOutput.write(Player2.experience);
        } catch (Exception e) {
        }
    }

    /**
     * Only kind-0 entries are saved; texts, labels and effects come back from the chapter data on
     * load. The count is written as a single byte.
     */
    private static void writeUnits() {
        Vector units = new Vector();
        for (Enumeration e = Player2.players.elements(); e.hasMoreElements(); ) {
            Player2 unit = (Player2) e.nextElement();
            if (unit.kind == 0) {
                units.addElement(unit);
            }
        }

        try {
            saveOutput.writeByte(units.size());
            for (int i = 0; i < units.size(); ++i) {
                Player2.writePlayer(saveOutput, (Player2) units.elementAt(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The turn as a short and the victory text id as a byte, in the order readBattle reads them.
     */
    private static void writeProgress() {
        try {
            saveOutput.writeShort(Player2.turnNumber);
            saveOutput.writeByte(Player2.victoryTextId);
        } catch (Exception e) {
        }
    }

    /**
     * Every queued event is written with no count in front; readBattle hands the rest of the
     * stream to ActionEvent.loadAll.
     */
    private static void writeEvents() {
        for (Enumeration e = ActionEvent.queue.elements(); e.hasMoreElements(); ) {
            ActionEvent.write(saveOutput, (ActionEvent) e.nextElement());
        }
    }

    /**
     * Record 2 layout {saveSlot, chapter, 0}; saveSlot is 1 after startNewGame, so writing it is
     * what turns hasSave on at the next start.
     */
    private static void writeSaveSlot() {
        writeRecord(2, new byte[]{saveSlot, chapter, 0});
    }

    /**
     * Copies everything written since beginSave into the given record, 10 for the saved game or 13
     * for the chapter-start party.
     */
    private static void writeSave(int record) {
        writeRecord(record, saveBuffer.toByteArray());
    }

    // the party of a saved image; the rest is left for readBattle
    private static void readParty(int record) {
        try {
            // saveInput is left open on the rest of the image so readBattle can go on from there;
            // for record 13 nothing follows the party. The arrays are filled in place, so their
            // lengths must match what was written.
            recordStore = RecordStore.openRecordStore("sharp22", false);
            byte[] data = recordStore.getRecord(record);
            recordStore.closeRecordStore();
            saveInput = new DataInputStream(new ByteArrayInputStream(data));
            Player2.money = saveInput.readShort();
            saveInput.readFully(Player2.itemCounts);
            for (int i = 0; i < Player2.equippedItems.length; ++i) {
                saveInput.readFully(Player2.equippedItems[i]);
            }
            saveInput.readFully(Player2.experience);
        } catch (Exception e) {
        }
    }

    // the battle of the saved game, when the image readParty read holds one
    private static void readBattle() {
        try {
            // Nothing happens when readParty has not opened an image or the image holds only a
            // party, as record 13 does.
            if (saveInput != null && saveInput.available() > 0) {
                Vector units = Player2.readPlayers(saveInput);
                Player2.turnNumber = saveInput.readShort();
                Player2.victoryTextId = saveInput.readByte();
                // Chapter units are replaced by the saved ones, walking backwards so removals do
                // not skip entries; texts and other kinds loaded with the chapter stay.
                for (int i = Player2.players.size() - 1; i >= 0; --i) {
                    if (((Player2) Player2.players.elementAt(i)).kind == 0) {
                        Player2.players.removeElementAt(i);
                    }
                }
                for (int i = 0; i < units.size(); ++i) {
                    Player2.players.addElement(units.elementAt(i));
                }
                syncUnitPositions(Player2.players);
                // The saved events are read last, through to the end of the image.
                ActionEvent.loadAll(saveInput);
            }
        } catch (Exception e) {
        }

        // Cleared so a second call does nothing until readParty opens another image; replayChapter
        // calls this before readParty, so there it normally finds nothing to read.
        saveInput = null;
    }

    /**
     * Opens screen 5 for the selected unit. A sleeping unit only gets rest and back; otherwise
     * canMove is set if any neighbouring step is legal, findTarget() sets canAttack, and attack
     * and move are dropped from the labels accordingly. Example: no target but room to move gives
     * actionLabels 1 to 6, so visible entry 0 is move and onActionMenu adds 1. The panel goes to
     * the bottom when alignBottom and to the right when alignRight.
     */
    private static void showActionMenu() {
        screenId = 5;
        updateCommands();
        menuIndex = 0;
        targetIndex = 1;
        int top ;
        int left ;
        int width ;
        int height ;

        String[] labels;
        if (Player2.selectedUnit.sleepTurns > 0) {
            labels = new String[2];
            labels[0] = actionLabels[4];
            labels[1] = actionLabels[6];
            itemDetails = new String[2];
            itemDetails[0] = "此人中了催眠无法移动";
            itemDetails[1] = "此人中了催眠无法移动";
            top = 0;
            left = 0;
            width = font.stringWidth(labels[0]) + 20;
            height = labels.length * lineHeight + 6;
            if (alignBottom) {
                top = screenHeight - height;
            }

            if (alignRight) {
                left = screenWidth - width;
            }

            openPanel(left, top, width, height, labels, null, -1, -1, -1, -1, itemDetails);
        }else {
            // Each probe passes the direction of travel into that neighbour: left is 3, up 0,
            // right 1 and down 2.
            if (canMoveTo(Player2.selectedUnit.posX - 1, Player2.selectedUnit.posY, (byte)3)) {
                canMove = true;
            } else if (canMoveTo(Player2.selectedUnit.posX , Player2.selectedUnit.posY - 1, (byte)0)) {
                canMove = true;
            } else if (canMoveTo(Player2.selectedUnit.posX + 1, Player2.selectedUnit.posY, (byte)1)) {
                canMove = true;
            } else if (canMoveTo(Player2.selectedUnit.posX, Player2.selectedUnit.posY + 1, (byte)2)) {
                canMove = true;
            } else {
                canMove = false;
                menuIndex = 0;
            }
            // Called with targetIndex 1 only to fill canAttack and selectedSkill; the target it
            // returns is dropped here.
            findTarget();

            if (canAttack && canMove) {
                    labels = new String[actionLabels.length];

                for(int i = 0; i < actionLabels.length; i++) {
                    labels[i] =  actionLabels[i];
                }


            }else if (!canAttack && canMove){
                labels = new String[actionLabels.length - 1];
                for(int i = 0; i < actionLabels.length -1; i++) {
                    labels[i] =  actionLabels[i + 1];
                }
            }else if (canAttack && !canMove){
                // Attack stays at index 0 and move is skipped, so entries 1 to 5 come from
                // actionLabels 2 to 6.
                labels = new String[actionLabels.length - 1];
                for(int i = 0; i < actionLabels.length -1; i++) {

                    if (i < 1){
                        labels[i] =  actionLabels[i];
                    }
                    else if (i >= 1){
                        labels[i] =  actionLabels[i + 1];
                    }
                }
            }else  {
                // Neither attack nor move: the list starts at skills, actionLabels 2.
                labels = new String[actionLabels.length - 2];
                for(int i = 0; i < actionLabels.length - 2; i++) {
                    labels[i] =  actionLabels[i + 2];
                }
            }
            top = 0;
            left = 0;
            // Width comes from the first label plus 20 pixels of margin; height is one line per
            // label plus 6.
            width = font.stringWidth(labels[0]) + 20;
            height = labels.length * lineHeight + 6;
            if(alignBottom) {
                top = screenHeight - height;
            }

            if(alignRight) {
                left = screenWidth - width;
            }

            openPanel(left, top, width, height, labels, null, -1, -1, -1, -1,null);
     }

    }

    /**
     * Screen 52, shown after the unit has walked: attack (only with a target in reach), skills,
     * items and rest, with no move, end or back entries. onAfterMoveMenu maps the index back, and
     * cancelling here undoes the walk.
     */
    private static void showBattleMenu(){
        screenId =52;
        menuIndex = 0;
        updateCommands();
        targetIndex = 1;
        findTarget();
        String[] labels;
        if(canAttack) {
            labels = new String[4];
            labels[0] = actionLabels[0];
            labels[1] = actionLabels[2];
            labels[2] = actionLabels[3];
            labels[3] = actionLabels[4];
        } else {
            labels = new String[3];
            labels[0] = actionLabels[2];
            labels[1] = actionLabels[3];
            labels[2] = actionLabels[4];
        }
        int top = 0;
        int left = 0;
        int width = font.stringWidth(labels[0]) + 20;
        int height = labels.length * lineHeight + 6;
        if(alignBottom) {
            top = screenHeight - height;
        }

        if(alignRight) {
            left = screenWidth - width;
        }

        openPanel(left, top, width, height, labels, null, -1, -1, -1, -1, null);
    }

    /**
     * Screen 53. With skills and not frozen, lists each skill's name and energy cost with its
     * description in a box in the corner opposite the list, and sets blinkOn; a frozen unit or one
     * with no skills gets a single message with blinkOn false, which onSkillMenu treats as go
     * back.
     */
    private static void showSkillMenu(){
        updateCommands();
        screenId =53;
        blinkOn = true;
        byte[] skills = findSkills(
                Player2.selectedUnit.heroClass,
                Player2.selectedUnit.level);

       // Any freezeTurns above zero shuts every skill off.
       if (Player2.selectedUnit.freezeTurns <= 0 && skills != null) {
              menuItems = new String[skills.length];
           itemDetails = new String[skills.length];

            menuCounts = new byte[skills.length];

            for (int i = 0; i < skills.length; i++) {
                byte skillId = skills[i];
                menuItems[i] = Player2.skillNames[skillId];
                itemDetails[i] = Player2.skillDescriptions[skillId];
                // Costs appear as the counts beside each entry.
                menuCounts[i] = Player2.skillCosts[skillId];
           }

          menuIndex = 0;
           int top = 0;
           int left = 0;
           int width = font.stringWidth(menuItems[0]) + 20;
          int height = menuItems.length * lineHeight + 6;
           if (alignBottom) {
               top = screenHeight - height;
           }

          if (alignRight) {
              left = screenWidth - width;
            }

          //说明框放在菜单的对角
          int infoLeft = 0;
          int infoTop = 0;
          // The info box is half the screen plus 20 pixels wide and two lines high.
          int infoWidth = (screenWidth >> 1) + 20;
          int infoHeight = (lineHeight << 1) + 6;
            if (!alignBottom) {
                infoTop = screenHeight - infoHeight;
            }

           if (!alignRight) {
               infoLeft = screenWidth - infoWidth;
           }

          openPanel(left, top, width, height, menuItems, menuCounts, infoLeft, infoTop, infoWidth, infoHeight, itemDetails);
          // Skills whose cost exceeds the unit's energy stay false: paintDetails shows a
          // not-enough-energy note and onSkillMenu ignores the press.
          itemEnabled = new boolean[menuItems.length];

            for (int i = 0; i < menuItems.length; i++) {
                byte skillId = skills[i];
                if (Player2.selectedUnit.energy >= Player2.skillCosts[skillId]) {
                    itemEnabled[i] = true;
                }
            }
        } else {
           blinkOn = false;
           menuItems = new String[1];

            if (skills == null) {
                menuItems[0] = "无技能";
            } else {
                menuItems[0] = "此人中了冰冻无法使用技能";
            }

          openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        }

    }

    //该职业在此等级可用的技能编号，没有则为null
    private static byte[] findSkills(byte skillClass, byte level) {
        // Two passes over the parallel skill tables, one to size the array and one to fill it,
        // keep the table order, which skillAt relies on.
        int count = 0;
        for (int i = 0; i < Player2.skillClasses.length; i++) {
            if (skillClass == Player2.skillClasses[i] && level >= Player2.skillMinLevels[i]) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        byte[] skills = new byte[count];
        int n = 0;
        for (int i = 0; i < Player2.skillClasses.length; i++) {
            if (skillClass == Player2.skillClasses[i] && level >= Player2.skillMinLevels[i]) {
                skills[n] = (byte) i;
                n++;
            }
        }
        return skills;
    }

    //第rank个可用技能的编号加100
    private static int skillAt(int rank, int type, int level) {
        // result counts matches until the rank-th one, then holds its table index: with matches at
        // rows 2 and 7, rank 1 gives 7 and returns 107. A rank beyond the matches leaves the match
        // count in result, so 100 plus that count comes back.
        int result = 0;
        for (int i = 0; i < Player2.skillClasses.length; i++) {
            if (type == Player2.skillClasses[i] && level >= Player2.skillMinLevels[i]) {
                if (rank == result) {
                    result = i;
                    break;
                }
                result++;
            }
        }
        result += 100;
        return result;
    }

    /**
     * Screen 54 lists Player2.itemActions; onItemActionsMenu maps entries 0, 1 and 2 to
     * actionPhase 8 (use), 9 (equip) and 10 (discard).
     */
    private static void showItemActionsMenu() {
        updateCommands();
        screenId = 54;
        menuItems = new String[Player2.itemActions.length];

        for(int i = 0; i < Player2.itemActions.length; ++i) {
            menuItems[i] = Player2.itemActions[i];
        }
        menuIndex = 0;
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
    }

    /**
     * Screen 55 lists the consumables: the 25 item rows whose slot column itemStats[i][0] is 0 and
     * whose count is positive, in row order, which useItem repeats to find the chosen row. With
     * none, only a message box shows and menuItems is null, which openUseMenu reads as go back.
     */
    private static void showUseItemMenu() {
        updateCommands();
        screenId =55;
        menuIndex = 0;
        int count = 0;

        for (int i = 0; i < 25; i++) {
            if ((Player2.itemStats[i][0] == 0) && (Player2.itemCounts[i] > 0)) {
                count++;
            }
        }

        if (count == 0) {
            menuItems = null;
            itemDetails = new String[1];
            itemDetails[0] = "没有物品可使用";
            // The message box sits a quarter of the screen in from the top and left and is half
            // the screen in each size.
            openPanel(-1, -1, -1, -1, null, null, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemDetails);
        }else {

            menuItems = new String[count];
            itemDetails = new String[count];
            menuCounts = new byte[count];

            int n = 0;
            for (int i = 0; i < 25; i++) {
                if (Player2.itemStats[i][0] == 0 && Player2.itemCounts[i] > 0) {
                    menuItems[n] = Player2.itemNames[i];
                    itemDetails[n] = Player2.itemDescriptions[i];
                    menuCounts[n] = Player2.itemCounts[i];
                    ++n;
                }
            }

             openPanel(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, itemDetails);
        }

    }

   /**
    * Builds the equip list for the selected hero: first its filled slots, marked as worn with
    * count 1, then every owned item with a non-zero slot column. openEquipMenu and equipItem rely
    * on this order, treating indexes below the worn count as slots. The caller sets screenId, 56
    * in battle or 19 in the shop.
    */
   private static void showEquipMenu() {
        updateCommands();
        menuIndex = 0;
        int count = 0;
       System.out.println("1111111111111111111111111111111111");

        int i;
        for(i = 0; i < 25; ++i) {
            if(Player2.itemStats[i][0] != 0 && Player2.itemCounts[i] > 0) {
                ++count;
            }
        }
        for(i = 0; i < 3; ++i) {
            // equippedItems has one row per hero id starting at hero 1, and 0 marks an empty slot.
            if(Player2.equippedItems[Player2.selectedUnit.heroId - 1][i] != 0) {
                ++count;
            }
        }
       System.out.println("22222222222222222222222222222222222");
        menuItems = new String[count];
        itemDetails = new String[count];
        menuCounts = new byte[count];
            int n = 0;
            for(i = 0; i < 3; ++i) {
                byte itemId;
                if((itemId = Player2.equippedItems[Player2.selectedUnit.heroId - 1][i]) != 0) {
                    menuItems[n] = new StringBuffer().append(Player2.itemNames[itemId]).append("(装)").toString();
                    itemDetails[n] = Player2.itemDescriptions[itemId];
                    menuCounts[n] = 1;
                    ++n;
                }
            }
           System.out.println("33333333333333333333333333333333333");
            for(i = 0; i < 25; ++i) {
                if(Player2.itemStats[i][0] != 0 && Player2.itemCounts[i] > 0) {
                     menuItems[n] = Player2.itemNames[i];
                    itemDetails[n] = Player2.itemDescriptions[i];
                     menuCounts[n] = Player2.itemCounts[i];
                    n++;
                }
            }
            // An empty list shows only a message box, and menuItems null sends the next press
            // back.
            if(n == 0) {
                menuItems = null;
                itemDetails = new String[1];
                itemDetails[0] = "没有物品可装备";
                openPanel(-1, -1, -1, -1, null, null, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemDetails);

            } else {
                for(int j = 0; j < n; j++) {
                    System.out.println(""+menuItems[j]);
                    System.out.println(""+menuCounts[j]);
                    System.out.println(""+itemDetails[j]);
                }

                openPanel(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, itemDetails);
        }

    }

    /**
     * Screen 57 lists every owned item, equipment included, through showInventory, in the row
     * order openDiscardMenu and discardItem count.
     */
    private static void showDiscardMenu() {
        updateCommands();
        screenId = 57;
        menuIndex = 0;
        showInventory("没有物品可抛弃");
    }

    /**
     * Two-entry confirm list: index 0 confirms, index 1 cancels.
     */
    private static void setConfirmOptions() {
        menuItems = new String[2];
        menuItems[0] = "确定";
        menuItems[1] = "取消";
    }

    /**
     * Fills menuItems for the title menu or, when inGameMenu, the pause menu, in one of four
     * layouts by hasSave and soundSupported, adding an on or off suffix to the sound entry.
     * Positions shift between layouts, and onMenuSelect and onPauseMenu mirror each layout case by
     * case, so a change here needs the same change there. Example: the title menu with a save and
     * sound has load, new game, sound, help, about and exit.
     */
    private static void buildMenuItems() {
        updateCommands();
        if(inGameMenu) {
            // Pause menu with a save: resume, victory text, save, load, replay, sound, help and
            // back to title.
            if(hasSave) {
                if(soundSupported) {
                    menuItems = new String[8];
                    menuItems[0] = menuLabels[0];
                    menuItems[1] = menuLabels[1];
                    menuItems[2] = menuLabels[2];
                    menuItems[3] = menuLabels[3];
                    menuItems[4] = menuLabels[9];
                    menuItems[5] = menuLabels[5];
                    menuItems[6] = menuLabels[6];
                    menuItems[7] = menuLabels[10];

                    if(musicOn) {
                        menuItems[5] = new StringBuffer().append(menuItems[5]).append(":开").toString();
                    } else {
                        menuItems[5] = new StringBuffer().append(menuItems[5]).append(":关").toString();

                    }
                } else {
                    menuItems = new String[7];
                    menuItems[0] = menuLabels[0];
                    menuItems[1] = menuLabels[1];
                   menuItems[2] = menuLabels[2];
                  menuItems[3] = menuLabels[3];
                  menuItems[4] = menuLabels[9];
                 menuItems[5] = menuLabels[6];
                 menuItems[6] = menuLabels[10];
                }
            } else if(soundSupported) {
                menuItems = new String[7];
                menuItems[0] = menuLabels[0];
                menuItems[1] = menuLabels[1];
                menuItems[2] = menuLabels[2];
                menuItems[3] = menuLabels[9];
                menuItems[4] = menuLabels[5];
                menuItems[5] = menuLabels[6];
                menuItems[6] = menuLabels[10];

                if(musicOn) {
                    menuItems[4] = new StringBuffer().append(menuItems[4]).append(":开").toString();
                } else {
                    menuItems[4] = new StringBuffer().append(menuItems[4]).append(":关").toString();
                }

            } else {
                menuItems = new String[6];
                menuItems[0] = menuLabels[0];
                menuItems[1] = menuLabels[1];
                menuItems[2] = menuLabels[2];
                menuItems[3] = menuLabels[9];
                menuItems[4] = menuLabels[6];
               menuItems[5] = menuLabels[10];
            }
        } else if(hasSave) {
            if(soundSupported) {
                menuItems = new String[6];
                menuItems[0] = menuLabels[3];
                menuItems[1] = menuLabels[4];
                menuItems[2] = menuLabels[5];
                menuItems[3] = menuLabels[6];
                menuItems[4] = menuLabels[7];
                menuItems[5] = menuLabels[8];
                if(musicOn) {
                    menuItems[2] = new StringBuffer().append(menuItems[2]).append(":开").toString();
                } else {
                    menuItems[2] = new StringBuffer().append(menuItems[2]).append(":关").toString();
                }

            } else {
                menuItems = new String[5];
                menuItems[0] = menuLabels[3];
                menuItems[1] = menuLabels[4];
                menuItems[2] = menuLabels[6];
                menuItems[3] = menuLabels[7];
                menuItems[4] = menuLabels[8];
            }
        } else if(soundSupported) {
            menuItems = new String[5];
            menuItems[0] = menuLabels[4];
            menuItems[1] = menuLabels[5];
            menuItems[2] = menuLabels[6];
            menuItems[3] = menuLabels[7];
            menuItems[4] = menuLabels[8];
            if(musicOn) {
                menuItems[1] = new StringBuffer().append(menuItems[1]).append(":开").toString();
            } else {
                menuItems[1] = new StringBuffer().append(menuItems[1]).append(":关").toString();
            }

        } else {
            menuItems = new String[4];
            menuItems[0] = menuLabels[4];
            menuItems[1] = menuLabels[6];
            menuItems[2] = menuLabels[7];
            menuItems[3] = menuLabels[8];
        }

    }

    /**
     * Screen 21, the script's choice list. Only key 5 makes handleKey return an index; the pick is
     * stored in Player2.choiceIndex and screen 7 lets the script continue.
     */
    private static void applyChoice() {
        menuIndex = (byte)handleKey(currentKey);
        if (menuIndex != -1) {
            Player2.choiceIndex = menuIndex;
            Player2.choiceMade = true;
            screenId = 7;
        }

    }

    /**
     * Screen 23 per frame. scrollSpeed 0 takes one off textTimer per frame and 1 takes two, while
     * 2 and 3 swap each frame with only the step from 3 subtracting, so speed 2 runs at half pace.
     * Key 2 slows one notch (1 to 0, 0 to half) and key 8 speeds up (half to 0, 0 to 1). When the
     * timer runs out, or key 5 or the right command is pressed, the text is dropped and
     * nextChapter starts loading.
     */
    private static void stepEpilogue(){
        if(Player2.scrollSpeed == 0) {
            Player2.textTimer--;
        } else if(Player2.scrollSpeed == 1) {
            Player2.textTimer -= 2;
        } else if(Player2.scrollSpeed == 2) {
            Player2.scrollSpeed =3;
        } else if(Player2.scrollSpeed == 3) {
            Player2.scrollSpeed =2;
            Player2.textTimer--;
        }

        if(Player2.textTimer > 0 && currentKey != 1 && currentKey != KEY_NUM5) {
            if(currentKey == KEY_NUM2) {
                if(Player2.scrollSpeed == 0) {
                    Player2.scrollSpeed = 2;
                } else if(Player2.scrollSpeed == 1) {
                    Player2.scrollSpeed = 0;
                }
            } else if(currentKey == KEY_NUM8) {
                if(Player2.scrollSpeed <= 1) {
                    Player2.scrollSpeed = 1;
                } else {
                    Player2.scrollSpeed = 0;
                }
            }
        } else {
            Player2.hasEpilogue =false;
            Player2.shownText = null;
            Player2.choices = null;
            Player2.textDuration = 0;
            initStep = 0;
            nextChapter();
            currentKey = 0;
            Player2.dialogOpen = false;
            choice = 0;
        }
    }

    /**
     * Screen 22 per frame. Living units alternate their pose with the cursor's animPhase while
     * they are the speaker and stand still otherwise. With speakerId 0 the text is timed and
     * closes when textTimer counts down to exactly 0, returning to the map. Otherwise key 5 moves
     * on two lines, since drawDialog shows two at a time, and after the last pair screen 7 hands
     * control back to the script.
     */
    private static void stepDialog() {
        Player2 player = null;
        for (Enumeration e = Player2.players.elements(); e.hasMoreElements(); ) {
            Player2 unit;
            if((unit = (Player2) e.nextElement()).kind != 0) {
                continue;
            }

            player = unit;
            if(!unit.alive){
                continue;
            }
            if (Player2.speakerId == player.heroId){

                if (Player2.cursor.animPhase == 1) {
                    player.pose = 1;
                } else {
                    player.pose  = 0;
                }
            }
            else
            {
                player.pose  = 0;
            }
        }

        if(Player2.speakerId == 0)
        {
            --Player2.textTimer;
            if(Player2.textTimer != 0) {
                return;
            }
            Player2.shownText = null;

            Player2.dialogLine = 0;
            Player2.speakerId = 0;
            Player2.dialogOpen  = false;
                screenId = 4;
        }
        else
        {
            switch(currentKey) {
                case KEY_NUM5:
                    // dialogLineCount is filled in by drawDialog while painting the dialog box.
                    if(Player2.dialogLineCount >= 1 && Player2.shownText != null) {
                        Player2.dialogLine += 2;

                        if(Player2.dialogLine >= Player2.dialogLineCount) {
                            Player2.shownText = null;
                            player.pose = 0;
                            Player2.textTimer = 0;
                            screenId = 7;
                            Player2.dialogOpen = false;
                            Player2.dialogLine = 0;
                            Player2.speakerId =0;
                        }
                        break;
                    }
                default:
                    return;

        }
        }
    }

  /**
   * The map's per-frame update on screens 4 and 7. Queued events run first and any that hold input
   * end the frame; an open dialog then goes to the choice or dialog screen, screen 7 waits for the
   * script or starts the epilogue once chapterPhase falls to 1, and otherwise actionPhase decides:
   * 0 free cursor, 1 action menu, 2 choosing a destination, 3 choosing a target, 4 walking, 5
   * skill menu, 6 aiming a skill, 7 item menu, 8 use, 9 equip, 10 discard. Phases 0, 2 and 6 reach
   * the key handling below.
   */
  private static void updateBattle() {
    runEvents(Player2.players, ActionEvent.queue);
    if (isBusy()) {
      return;
    }
    if (Player2.dialogOpen) {
      if (Player2.choiceCount > 0) {
        screenId = 21;
        menuItems = Player2.choices;
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        return;
      }
      screenId = 22;
      return;
    }
    // Copied every frame so the value follows what the script events set.
    chapterPhase = readChapterPhase();
    if (screenId == 7) {
      if (chapterPhase <= 1) {
        initStep = 0;
        startVictory();
      }
      return;
    }
    // True for every phase except 3, which freezes map input while it lasts.
    if (chapterPhase <= 2 || chapterPhase != 3) {
      updateCursorHover();
      if (Player2.actionPhase == 0) {
        if (checkBattleEnd()) {
          return;
        }
        if (currentSide != 0) {
          runAiUnit();
          return;
        }
        if (actionDone && Player2.lastExpHero == 0) {
          advanceTurn(0);
          actionDone = false;
          return;
        }
        if (cursorMoved) {
          updateUnitUnderCursor();
          cursorMoved = false;
        }
      } else {
        if (Player2.actionPhase == 1) {
          showActionMenu();
          return;
        }
        if (Player2.actionPhase == 2) {
          if (currentKey == 2 || currentKey == KEY_POUND) {
            Player2.actionPhase = 1;
            menuIndex = 0;
            Player2.setCursor(Player2.selectedUnit.posX, Player2.selectedUnit.posY);
            return;
          }
        } else {
          if (Player2.actionPhase == 3) {
            updateTargeting();
            return;
          }
          if (Player2.actionPhase == 4) {
            if (stepAlongPath()) {
              showBattleMenu();
            }
            return;
          }
          if (Player2.actionPhase == 5) {
            showSkillMenu();
            return;
          }
          if (Player2.actionPhase == 6) {
            if (currentKey == 2 || currentKey == KEY_POUND) {
              screenId = 53;
              menuIndex = 0;
              clearSkillRange();
              Player2.setCursor(Player2.selectedUnit.posX, Player2.selectedUnit.posY);
              return;
            }
          } else {
            if (Player2.actionPhase == 7) {
              showItemActionsMenu();
              return;
            }
            if (Player2.actionPhase == 8) {
              showUseItemMenu();
              return;
            }
            if (Player2.actionPhase == 9) {
              screenId = 56;
              showEquipMenu();
              return;
            }
            if (Player2.actionPhase == 10) {
              showDiscardMenu();
              return;
            }
          }
        }
      }
      processLevelUp();
      int repeatKey = lastKey;
      int activeKey = currentKey;
      // A held key repeats once its delay has passed
      if (repeatKey != 0 && System.currentTimeMillis() > expiryTime) {
        activeKey = repeatKey;
      }
      // Number keys 2, 4, 6 and 8 move the cursor
      switch (activeKey) {
        case KEY_NUM2:
          if (inBounds(Player2.cursor.posX, Player2.cursor.posY - 1)) {
            ActionEvent event = new ActionEvent((byte) 6, 0, Player2.cursor, (byte) 0, 1, 2);
            ActionEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        case KEY_NUM4:
          if (inBounds(Player2.cursor.posX - 1, Player2.cursor.posY)) {
            ActionEvent event = new ActionEvent((byte) 6, 0, Player2.cursor, (byte) 3, 1, 2);
            ActionEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        case KEY_NUM6:
          if (inBounds(Player2.cursor.posX + 1, Player2.cursor.posY)) {
            ActionEvent event = new ActionEvent((byte) 6, 0, Player2.cursor, (byte) 1, 1, 2);
            ActionEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        case KEY_NUM8:
          if (inBounds(Player2.cursor.posX, Player2.cursor.posY + 1)) {
            ActionEvent event = new ActionEvent((byte) 6, 0, Player2.cursor, (byte) 2, 1, 2);
            ActionEvent.queue.addElement(event);
            cursorMoved = true;
          }
          break;
        default:
          break;
      }
      switch (currentKey) {
        case 1:
          if (Player2.actionPhase != 0) {
            return;
          }
          inGameMenu = true;
          menuIndex = 0;
          screenId = 6;
          buildMenuItems();
          openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
          return;
        case KEY_POUND:
          if (Player2.actionPhase != 0) {
            return;
          }
          advanceTurn(0);
          return;
        case KEY_NUM5:
          if (Player2.selectedUnit != null && unitUnderCursor) {
            if (Player2.selectedUnit.faction != 0) {
              addMessage("\u975e\u73a9\u5bb6\u64cd\u4f5c\u4eba\u7269");
              advanceTurn(10);
              return;
            }
            if (Player2.selectedUnit.movePoints < 1) {
              addMessage(new StringBuffer().append(Player2.getHeroName(Player2.selectedUnit.heroId)).append("\u884c\u52a8\u5b8c\u6bd5").toString());
              advanceTurn(10);
              Player2.actionPhase = 0;
              return;
            }
            if (Player2.actionPhase == 0) {
              Player2.actionPhase = 1;
              return;
            }
            if (Player2.actionPhase == 2) {
              if (Player2.reachGrid[Player2.cursor.posX][Player2.cursor.posY] < 0) {
                moveBlocked = true;
                addMessage("\u65e0\u6cd5\u79fb\u52a8\u5230\u8be5\u5904");
                return;
              }
              Player2.actionPhase = 4;
              savedCol = Player2.selectedUnit.posX;
              savedRow = Player2.selectedUnit.posY;
              Player2.selectedUnit.target = Player2.cursor;
              buildPath(Player2.selectedUnit, Player2.selectedUnit.target.posX, Player2.selectedUnit.target.posY);
              return;
            }
            if (Player2.actionPhase == 6) {
              if (useSkill(Player2.selectedUnit, Player2.cursor.posX, Player2.cursor.posY, selectedSkill)) {
                Player2.actionPhase = 0;
                clearSkillRange();
                actionDone = true;
                Player2.selectedUnit.movePoints = 0;
                faceTarget(Player2.selectedUnit);
                return;
              }
              addMessage("\u65e0\u6cd5\u5bf9\u6b64\u76ee\u6807\u65bd\u52a0\u8be5\u6280\u80fd");
            }
            break;
          }
          return;
        default:
          break;
      }
      return;
    }
  }

  private static void processLevelUp() {
    if (Player2.lastExpHero != 0) {
      Player2 unit = Player2.findById(Player2.lastExpHero);
      int leveled = 0;
      if (unit != null && unit.hp > 0) {
        if (unit.level < (byte) (Player2.experience[Player2.lastExpHero - 1] / 10)) {
          unit.level++;
          unit.maxEnergy += 3;
          unit.maxHp += 5;
          unit.attackPower += 2;
          if (unit.poisonTurns >= 1) {
            unit.poisonTurns = 0;
          }
          if (unit.freezeTurns >= 1) {
            unit.freezeTurns = 0;
          }
          if (unit.sleepTurns >= 1) {
            unit.sleepTurns = 0;
          }
          unit.energy = unit.maxEnergy;
          unit.hp = unit.maxHp;
          leveled = 1;
        }
        if (leveled == 1) {
          ActionEvent event = new ActionEvent((byte) 26, 0, 0);
          event.unit = unit;
          ActionEvent.queue.addElement(event);
        }
        Player2.lastExpHero = 0;
        return;
      }
      Player2.lastExpHero = 0;
      return;
    }
  }

  private static boolean checkBattleEnd() {
    int enemiesGone = 1;
    int leaderDown = 1;
    Enumeration enumeration = Player2.players.elements();
    while (enumeration.hasMoreElements()) {
      Player2 unit;
      if ((unit = (Player2) enumeration.nextElement()).kind != 0) {
        continue;
      }
      if (unit.heroId == 1 && unit.hp > 0) {
        leaderDown = 0;
      }
      if (unit.faction == 1 && unit.hp > 0) {
        enemiesGone = 0;
      }
      if (enemiesGone == 0 && leaderDown == 0) {
        break;
      }
    }
    if (leaderDown != 0) {
      stopBattle();
      endState = 4;
      Player2.chapterPhase = 4;
      screenId = 11;
      return true;
    }
    if (enemiesGone != 0) {
      stopBattle();
      startVictory();
      return true;
    }
    return false;
  }

  private static void updateCursorHover() {
    cursorOnUnit = false;
    Enumeration enumeration = Player2.players.elements();
    while (enumeration.hasMoreElements()) {
      Player2 unit;
      if ((unit = (Player2) enumeration.nextElement()).kind != 0 || !unit.alive) {
        continue;
      }
      unit.pose = 0;
      if (!cursorOnUnit && unit.posX == Player2.cursor.posX && unit.posY == Player2.cursor.posY) {
        cursorOnUnit = true;
        return;
      }
    }
  }

  private static boolean inBounds(int x, int y) {
    if (x >= 0 && y >= 0) {
      if (x >= tileMap[0].length) {
        return false;
      }
      if (y >= tileMap.length) {
        return false;
      }
      return true;
    }
    return false;
  }

  private static void buildPath(Player2 unit, int targetX, int targetY) {
    int range = unit.movePoints >> 1;
    if (Player2.reachGrid == null) {
      Player2.reachGrid = new byte[tileMap[0].length][tileMap.length];
    }
    for (int x = 0; x < tileMap[0].length; x++) {
      for (int y = 0; y < tileMap.length; y++) {
        Player2.reachGrid[x][y] = -1;
      }
    }
    markReach(unit, unit.posX, unit.posY, range, unit.facing);
    byte remaining = Player2.reachGrid[targetX][targetY];
    if (currentSide == 0 && remaining == -1) {
      return;
    }
    // An unreachable target is replaced by the nearest reachable tile
    if (remaining == -1) {
      int nearestX = 0;
      int nearestY = 0;
      int bestDistance = 99;
      for (int x = 0; x < Player2.reachGrid.length; x++) {
        for (int y = 0; y < Player2.reachGrid[0].length; y++) {
          if (Player2.reachGrid[x][y] > -1) {
            int dx = Math.abs(x - targetX);
            int dy = Math.abs(y - targetY);
            if (dx + dy < bestDistance) {
              bestDistance = dx + dy;
              nearestX = x;
              nearestY = y;
            }
          }
        }
      }
      targetX = nearestX;
      targetY = nearestY;
      remaining = Player2.reachGrid[nearestX][nearestY];
    }
    // Walk back from the target; tiles 8-12 and 30-31 block some directions, job 5 ignores them
    int[][] path = new int[range - remaining][2];
    int pathX = targetX;
    int pathY = targetY;
    for (int step = 0; step <= range - remaining; step++) {
      int fromX = pathX;
      int fromY = pathY;
      pathX = fromX - 1;
      pathY = fromY;
      if (inBounds(pathX, pathY) && Player2.reachGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.heroClass == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
        if (tileMap[fromY][fromX] != 8 && tileMap[fromY][fromX] != 11 && tileMap[pathY][pathX] != 10 && tileMap[pathY][pathX] != 12) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
      }
      pathX = fromX + 1;
      pathY = fromY;
      if (inBounds(pathX, pathY) && Player2.reachGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.heroClass == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
        if (tileMap[fromY][fromX] != 10 && tileMap[fromY][fromX] != 12 && tileMap[pathY][pathX] != 8 && tileMap[pathY][pathX] != 11) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
      }
      pathX = fromX;
      pathY = fromY - 1;
      if (inBounds(pathX, pathY) && Player2.reachGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.heroClass == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
        if (tileMap[fromY][fromX] != 8 && tileMap[fromY][fromX] != 9 && tileMap[fromY][fromX] != 10 && tileMap[fromY][fromX] != 30 && tileMap[fromY][fromX] != 31
            && tileMap[pathY][pathX] != 30 && tileMap[pathY][pathX] != 31) {
          path[step][0] = pathX;
          path[step][1] = pathY;
          continue;
        }
      }
      pathX = fromX;
      pathY = fromY + 1;
      if (inBounds(pathX, pathY) && Player2.reachGrid[pathX][pathY] == remaining + step + 1) {
        if (unit.heroClass == 5) {
          path[step][0] = pathX;
          path[step][1] = pathY;
        } else if (tileMap[fromY][fromX] != 30 && tileMap[fromY][fromX] != 31 && tileMap[pathY][pathX] != 8 && tileMap[pathY][pathX] != 9
            && tileMap[pathY][pathX] != 10 && tileMap[pathY][pathX] != 30 && tileMap[pathY][pathX] != 31) {
          path[step][0] = pathX;
          path[step][1] = pathY;
        }
      }
    }
    for (int x = 0; x < tileMap[0].length; x++) {
      for (int y = 0; y < tileMap.length; y++) {
        Player2.reachGrid[x][y] = -1;
      }
    }
    for (int step = 0; step < path.length; step++) {
      Player2.reachGrid[path[step][0]][path[step][1]] = (byte) (remaining + step + 1);
    }
    Player2.reachGrid[targetX][targetY] = (byte) remaining;
  }

  private static void runAiUnit() {
    Player2 unit = Player2.selectedUnit;
    ActionEvent event = new ActionEvent((byte) 4, 0, 0);
    event.subject = Player2.selectedUnit;
    ActionEvent.queue.addElement(event);
    if (unit.movePoints >= 1 && unit.sleepTurns <= 0) {
      if (unit.target == null) {
        restAndEnd(unit);
        return;
      }
      if (Player2.reachGrid == null) {
        buildPath(unit, unit.target.posX, unit.target.posY);
        return;
      }
      if (moveTowardTarget(unit)) {
        return;
      }
      if (faceTarget(unit)) {
        return;
      }
      return;
    }
    endUnitAction(unit);
  }

  private static void recomputePath(Player2 unit) {
    if (currentSide == 0) {
      return;
    }
    Player2.reachGrid = null;
    buildPath(unit, unit.target.posX, unit.target.posY);
  }

  private static boolean faceTarget(Player2 unit) {
    byte x = unit.posX;
    byte y = unit.posY;
    byte targetX = unit.target.posX;
    byte targetY = unit.target.posY;
    if (y > targetY) {
      unit.facing = 0;
    } else if (y < targetY) {
      unit.facing = 2;
    } else if (x > targetX) {
      unit.facing = 3;
    } else if (x < targetX) {
      unit.facing = 1;
    }
    return false;
  }

  private static void restAndEnd(Player2 unit) {
    if (unit.energy < unit.maxEnergy) {
      if (unit.energy + 4 > unit.maxEnergy) {
        unit.energy = unit.maxEnergy;
      } else {
        unit.energy += 4;
      }
      addMessage(new StringBuffer().append(Player2.getHeroName(unit.heroId)).append(" \u6cd5+4").toString());
    }
    endUnitAction(unit);
  }

  private static Player2 findTarget(Player2 unit) {
    Player2 found = null;
    int bestDistance = 9999;
    // Skill 6: help a weakened ally nearby
    if (unit.heroClass == Player2.skillClasses[6] && unit.level >= Player2.skillMinLevels[6] && unit.energy >= Player2.skillCosts[6]) {
      Enumeration enumeration = Player2.players.elements();
      while (enumeration.hasMoreElements()) {
        Player2 other;
        if ((other = (Player2) enumeration.nextElement()).kind != 0 || !other.alive) {
          continue;
        }
        if (!areAllies(other, unit)) {
          continue;
        }
        int distance = Math.abs(unit.posX - other.posX) + Math.abs(unit.posY - other.posY);
        if (other.hp < 20 && distance <= 5) {
          found = other;
          break;
        }
      }
      if (found != null) {
        return found;
      }
    }
    // Skill 0: help an afflicted ally nearby
    if (unit.heroClass == Player2.skillClasses[0] && unit.level >= Player2.skillMinLevels[0] && unit.energy >= Player2.skillCosts[0]) {
      Enumeration enumeration = Player2.players.elements();
      while (enumeration.hasMoreElements()) {
        Player2 other;
        if ((other = (Player2) enumeration.nextElement()).kind != 0 || !other.alive) {
          continue;
        }
        if (!areAllies(other, unit)) {
          continue;
        }
        int distance = Math.abs(unit.posX - other.posX) + Math.abs(unit.posY - other.posY);
        if (other.sleepTurns > 0 && distance <= 5) {
          found = other;
          break;
        }
      }
      if (found != null) {
        return found;
      }
    }
    // Otherwise the closest living enemy within ten tiles
    Enumeration enumeration = Player2.players.elements();
    while (enumeration.hasMoreElements()) {
      Player2 other;
      if ((other = (Player2) enumeration.nextElement()).kind != 0 || !other.alive) {
        continue;
      }
      if (areEnemies(other, unit)) {
        int distance = Math.abs(unit.posX - other.posX) + Math.abs(unit.posY - other.posY);
        if (other.hp > 0 && distance <= 10 && distance < bestDistance) {
          bestDistance = distance;
          found = other;
        }
      }
    }
    return found;
  }

  private static boolean useSkill(Player2 user, int x, int y, byte skill) {
    byte range;
    if (skill >= 100) {
      range = Player2.skillRanges[skill - 100];
    } else {
      range = user.attackRange;
    }
    // Skill 107 hits a 3x3 area, 109 a plus shape and 105 a line of three tiles
    if (skill == 107) {
      if (Math.abs(x - user.posX) + Math.abs(y - user.posY) > range) {
        return false;
      }
      for (int offX = -1; offX <= 1; offX++) {
        int offY = -1;
        while (offY <= 1) {
          Player2 hit;
          if ((hit = targetAt(user, x + offX, y + offY, skill)) == null) {
            offY++;
            continue;
          }
          ActionEvent event = new ActionEvent(skill, 0, 0);
          event.unit = Player2.selectedUnit;
          event.areaX = x - 1;
          event.areaY = y - 1;
          event.unit.target = hit;
          ActionEvent.queue.addElement(event);
          return true;
        }
      }
    } else if (skill == 109) {
      if (Math.abs(x - user.posX) + Math.abs(y - user.posY) > range) {
        return false;
      }
      for (int offX = -1; offX <= 1; offX++) {
        int offY = -1;
        while (offY <= 1) {
          Player2 hit;
          if (Math.abs(offX) + Math.abs(offY) > 1 || (hit = targetAt(user, x + offX, y + offY, skill)) == null) {
            offY++;
            continue;
          }
          ActionEvent event = new ActionEvent(skill, 0, 0);
          event.unit = Player2.selectedUnit;
          event.areaX = x - 1;
          event.areaY = y - 1;
          event.unit.target = hit;
          ActionEvent.queue.addElement(event);
          return true;
        }
      }
    } else {
      if (skill != 105) {
        Player2 hit;
        if ((hit = targetAt(user, x, y, skill)) == null) {
          return false;
        }
        ActionEvent event = new ActionEvent(skill, 0, 0);
        event.unit = Player2.selectedUnit;
        event.unit.target = hit;
        ActionEvent.queue.addElement(event);
        // A healthy target strikes back after a plain attack
        if (hit.sleepTurns == 0 && (skill == 10 || skill == 12)) {
          int counter;
          if (hit.heroClass != 1) {
            counter = 10;
          } else {
            counter = 12;
          }
          Player2 counterTarget;
          if ((counterTarget = targetAt(hit, user.posX, user.posY, (byte) counter)) == null) {
            return true;
          }
          ActionEvent counterEvent = new ActionEvent((byte) counter, 12, 0);
          counterEvent.unit = hit;
          counterEvent.unit.target = counterTarget;
          ActionEvent.queue.addElement(counterEvent);
        }
        return true;
      }
      int direction;
      if (x < user.posX) {
        direction = 3;
      } else if (x > user.posX) {
        direction = 1;
      } else if (y < user.posY) {
        direction = 0;
      } else {
        direction = 2;
      }
      user.facing = (byte) direction;
      int offX = 0;
      int offY = 0;
      for (int step = 0; step < 3; step++) {
        Player2 hit = targetAt(user, x + offX, y + offY, skill);
        switch (direction) {
          case 0:
            offX = 0;
            offY--;
            break;
          case 1:
            offX++;
            offY = 0;
            break;
          case 2:
            offX = 0;
            offY++;
            break;
          case 3:
            offX--;
            offY = 0;
            break;
          default:
            break;
        }
        if (hit != null) {
          ActionEvent event = new ActionEvent(skill, 0, 0);
          event.unit = Player2.selectedUnit;
          event.unit.target = hit;
          ActionEvent.queue.addElement(event);
          return true;
        }
      }
    }
    return false;
  }

  // Side 1 is hostile to sides 0 and 2; sides 3 and up take no part
  private static boolean areEnemies(Player2 first, Player2 second) {
    if (first.faction < 3 && second.faction < 3) {
      if (first.faction != 1 && second.faction == 1) {
        return true;
      }
      if (first.faction == 1 && second.faction != 1) {
        return true;
      }
      return false;
    }
    return false;
  }

  private static boolean areAllies(Player2 first, Player2 second) {
    if (first.faction < 3 && second.faction < 3) {
      if (first.faction == 1 && second.faction == 1) {
        return true;
      }
      if (first.faction != 1 && second.faction != 1) {
        return true;
      }
      return false;
    }
    return false;
  }

  // the phase the chapter is in: 4 while it loads, 5 from the shop on, or what the script's event 23 set
  private static int readChapterPhase() {
    return Player2.chapterPhase;
  }

  // input waits while animations and due script events run; the watchers and an open dialog or choice
  // stay in the queue and do not hold it. A script run that is over hands the map back to the player.
  private static boolean isBusy() {
    if (Player2.dialogOpen) {
      return false;
    }
    Enumeration enumeration = ActionEvent.queue.elements();
    while (enumeration.hasMoreElements()) {
      ActionEvent event = (ActionEvent) enumeration.nextElement();
      if (event.delay < 10000 && event.type != 9 && event.type != 14 && event.type != 16 && (event.type < 20 || event.type > 22)) {
        return true;
      }
    }
    if (screenId == 7 && Player2.chapterPhase > 1) {
      screenId = 4;
      updateCommands();
    }
    return false;
  }

  // the chapter is won: the epilogue that event 18 set scrolls on screen 23, then the next chapter
  private static void startVictory() {
    screenId = 23;
  }

  private static void stopBattle() {
    stopMusic();
  }

  // actionPhase 3: 2/4/6/8 pass to the next target in reach, 5 strikes it, cancel goes back to the menu
  private static void updateTargeting() {
    switch (currentKey) {
      case KEY_NUM2:
      case KEY_NUM4:
      case KEY_NUM6:
      case KEY_NUM8:
        targetIndex++;
        Player2.followUnit(findTarget());
        return;
      case KEY_NUM5:
        if (useSkill(Player2.selectedUnit, Player2.cursor.posX, Player2.cursor.posY, selectedSkill)) {
          Player2.actionPhase = 0;
          actionDone = true;
          Player2.selectedUnit.movePoints = 0;
          faceTarget(Player2.selectedUnit);
        }
        return;
      case 2:
      case KEY_POUND:
        Player2.setCursor(Player2.selectedUnit.posX, Player2.selectedUnit.posY);
        if (Player2.selectedUnit.movePoints <= 1) {
          showBattleMenu();
        } else {
          Player2.actionPhase = 1;
          returnToMap();
        }
        return;
      default:
        return;
    }
  }

  // the skill in use no longer marks its range
  private static void clearSkillRange() {
    selectedSkill = 0;
  }

  // the cursor glides to the next unit from where the view is, and its panel follows it there
  private static void focusUnit(Player2 unit) {
    if (Player2.followedUnit != null) {
      Player2.setCursor(Player2.followedUnit.posX, Player2.followedUnit.posY);
    }
    cursorMoved = true;
  }

    private static Player2 targetAt(Player2 player, int x, int y, byte skill) {
        Player2 target = Player2.unitAt(x, y);
        if (target == null) {
            return null;
        }
        int dx = player.posX - target.posX;
        int dy = player.posY - target.posY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        byte range;
        if (skill >= 100) {
            range = Player2.skillRanges[skill - 100];
        } else {
            range = player.attackRange; // attack range
        }

        switch (skill) {
            case 10:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (player.level >= 2 && player.heroClass == 0) {
                    if (dx > 1 || dy > 1) {
                        return null;
                    }
                } else if (dx + dy > range) {
                    return null;
                }
                return target;
            case 12:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 100:
                if (areEnemies(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 101:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 102:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 103:
                if (areEnemies(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 104:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 105:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (Math.abs(x - player.posX) + Math.abs(y - player.posY) > range) {
                    return null;
                }
                int dxTarget = Math.abs(x - target.posX);
                int dyTarget = Math.abs(y - target.posY);
                if (dxTarget != 0 && dyTarget != 0) {
                    return null;
                }
                return target;
            case 106:
                if (areEnemies(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 107:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                return target;
            case 108:
                if (areEnemies(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 109:
                if (areEnemies(player, target)) {
                    return null;
                }
                return target;
            case 110:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 111:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 112:
                if (areAllies(player, target)) {
                    return null;
                }
                if (player.posX == target.posX && player.posY == target.posY) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            case 113:
                if (areEnemies(player, target)) {
                    return null;
                }
                if (dx + dy > range) {
                    return null;
                }
                return target;
            default:
                return null;
        }
    }

    private static int chooseAction(Player2 player) {
        boolean found = false;
        if (inBounds(player.posX - 1, player.posY) && Player2.reachGrid[player.posX - 1][player.posY] != -1 && Player2.reachGrid[player.posX - 1][player.posY] < Player2.reachGrid[player.posX][player.posY] || inBounds(player.posX + 1, player.posY) && Player2.reachGrid[player.posX + 1][player.posY] != -1 && Player2.reachGrid[player.posX + 1][player.posY] < Player2.reachGrid[player.posX][player.posY] || inBounds(player.posX, player.posY - 1) && Player2.reachGrid[player.posX][player.posY - 1] != -1 && Player2.reachGrid[player.posX][player.posY - 1] < Player2.reachGrid[player.posX][player.posY] || inBounds(player.posX, player.posY + 1) && Player2.reachGrid[player.posX][player.posY + 1] != -1 && Player2.reachGrid[player.posX][player.posY + 1] < Player2.reachGrid[player.posX][player.posY]) {
            return 1;
        }
        switch (player.heroClass) {
            case 0:
                if (player.level >= Player2.skillMinLevels[0] && player.energy >= Player2.skillCosts[0] && player.target.sleepTurns > 0 && player.freezeTurns == 0) {
                    selectedSkill = 100;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                targetIndex = 1;
                Player2 nearest;
                if ((nearest = findTarget()) != null) {
                    player.target = nearest;
                }
                selectedSkill = 10;
                found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                if (found || player.energy < Player2.skillCosts[13] || player.level < Player2.skillMinLevels[13] || player.defenseBuffTurns != 0 || player.freezeTurns != 0) {
                    break;
                }

                selectedSkill = 113;
                found = useSkill(player, player.posX, player.posY, selectedSkill);
                break;
            case 1:
                if (player.level >= Player2.skillMinLevels[5] && player.energy >= Player2.skillCosts[5] && canAttackInLine(player) && player.freezeTurns == 0) {
                    selectedSkill = 105;
                    found = useSkill(player, aimX, aimY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.energy >= Player2.skillCosts[4] && player.level >= Player2.skillMinLevels[4] && player.target.poisonTurns == 0 && player.freezeTurns == 0) {
                    selectedSkill = 104;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                selectedSkill = 12;
                found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                break;
            case 2:
                if (player.level >= Player2.skillMinLevels[9] && player.energy >= Player2.skillCosts[9] && findSplashTarget(player) && player.freezeTurns == 0) {
                    selectedSkill = 109;
                    found = useSkill(player, aimX, aimY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.energy >= Player2.skillCosts[6] && player.level >= Player2.skillMinLevels[6] && player.freezeTurns == 0) {
                    selectedSkill = 106;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillMinLevels[8] && player.energy >= Player2.skillCosts[8] && player.target.freezeTurns > 0 && player.freezeTurns == 0) {
                    selectedSkill = 108;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillMinLevels[3] && player.energy >= Player2.skillCosts[3] && player.target.moveBuffTurns < 0 && player.freezeTurns == 0) {
                    selectedSkill = 103;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                targetIndex = 1;
                if ((nearest = findTarget()) != null) {
                    player.target = nearest;
                }
                selectedSkill = 10;
                found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                break;
            case 3:
                if (player.level >= Player2.skillMinLevels[7] && player.energy >= Player2.skillCosts[7] && findClusterTarget(player) && player.freezeTurns == 0) {
                    selectedSkill = 107;
                    found = useSkill(player, aimX, aimY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.energy >= Player2.skillCosts[2] && player.level >= Player2.skillMinLevels[2] && player.freezeTurns == 0) {
                    selectedSkill = 102;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillMinLevels[11] && player.energy >= Player2.skillCosts[11] && player.freezeTurns == 0) {
                    selectedSkill = 111;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                targetIndex = 1;
                if ((nearest = findTarget()) != null) {
                    player.target = nearest;
                }
                selectedSkill = 10;
                found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                break;

            case 4:
                if (player.energy >= Player2.skillCosts[1] && player.level >= Player2.skillMinLevels[1] && player.freezeTurns == 0) {
                    selectedSkill = 101;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillMinLevels[10] && player.energy >= Player2.skillCosts[10] && player.freezeTurns == 0) {
                    selectedSkill = 110;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                if (player.level >= Player2.skillMinLevels[12] && player.energy >= Player2.skillCosts[12] && player.freezeTurns == 0) {
                    selectedSkill = 112;
                    found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                    if (found) {
                        break;
                    }
                }

                targetIndex = 1;
                if ((nearest = findTarget()) != null) {
                    player.target = nearest;
                }
                selectedSkill = 10;
                found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
                break;
            case 5:
                selectedSkill = 10;
                found = useSkill(player, player.target.posX, player.target.posY, selectedSkill);
        }
        if (found) {
            player.movePoints = 0;
            return 0;
        } else {
            return 2;
        }
    }

    private static boolean findSplashTarget(Player2 player) {
        int best = 0;

        for(int deltaX = -Player2.skillRanges[9]; deltaX <= Player2.skillRanges[9]; ++deltaX) {
            for(int deltaY = -Player2.skillRanges[9]; deltaY <= Player2.skillRanges[9]; ++deltaY) {
                if (Math.abs(deltaX) + Math.abs(deltaY) <= Player2.skillRanges[9]) {
                    int count;
                    if ((count = countWeakAllies(player, player.posX + deltaX, player.posY + deltaY)) > best) {
                        best = count;
                        aimX = player.posX + deltaX;
                        aimY = player.posY + deltaY;
                    }
                }
            }
        }

        if (best >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private static int countWeakAllies(Player2 player, int x, int y) {
        int count = 0;

        for(int dX = -1; dX < 2; ++dX) {
            for(int dY = -1; dY < 2; ++dY) {
                if ((dX != -1 || dY != -1) && (dX != -1 || dY != 1) && (dX != 1 || dY != 1) && (dX != 1 || dY != -1)) {
                    Player2 target;
                    if ((target = targetAt(player, x + dX, y + dY, (byte)109)) != null && target.hp < 30) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    private static boolean findClusterTarget(Player2 player) {
        int best = 0;

        for(int deltaX = -Player2.skillRanges[7]; deltaX <= Player2.skillRanges[7]; ++deltaX) {
            for(int deltaY = -Player2.skillRanges[7]; deltaY <= Player2.skillRanges[7]; ++deltaY) {
                int count;
                if (Math.abs(deltaX) + Math.abs(deltaY) <= Player2.skillRanges[7] && (count = countAdjacentUnits(player, player.posX + deltaX, player.posY + deltaY)) > best) {
                    best = count;
                    aimX = player.posX + deltaX;
                    aimY = player.posY + deltaY;
                }
            }
        }

        if (best >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private static int countAdjacentUnits(Player2 player, int x, int y) {
        int count = 0;

        for(int dX = -1; dX < 2; ++dX) {
            for(int dY = -1; dY < 2; ++dY) {
                if (targetAt(player, x + dX, y + dY, (byte)107) != null) {
                    ++count;
                }
            }
        }

        return count;
    }

    private static boolean canAttackInLine(Player2 player) {
        if (player.posX != player.target.posX && player.posY != player.target.posY) {
            return false;
        }

        int dir = 0;
        if (player.target.posX < player.posX) {
            dir = 3;
            aimX = player.posX - 1;
            aimY = player.posY;
        } else if (player.target.posX > player.posX) {
            dir = 1;
            aimX = player.posX + 1;
            aimY = player.posY;
        } else if (player.target.posY < player.posY) {
            dir = 0;
            aimX = player.posX;
            aimY = player.posY - 1;
        } else if (player.target.posY > player.posY) {
            dir = 2;
            aimX = player.posX;
            aimY = player.posY + 1;
        }

        if (countLineTargets(player, dir) >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private static int countLineTargets(Player2 player, int direction) {
        int count = 0;
        int dc = 0;
        int dr = 0;

        if (direction == 0) {
            dr = -1; // up
        } else if (direction == 1) {
            dc = 1; // right
        } else if (direction == 2) {
            dr = 1; // down
        } else if (direction == 3) {
            dc = -1; // left
        }

        for(int k = 0; k <= 3; ++k) {
            if (targetAt(player, player.posX + dc * k, player.posY + dr * k, (byte)105) != null) {
                ++count;
            }
        }

        return count;
    }

    private static boolean moveTowardTarget(Player2 player) {
        byte direction = 99;
        byte startX = player.posX;
        byte startY = player.posY;
        if (player.faction != 0) {
            switch(chooseAction(player)) {
                case 0:
                    return false;
                case 1:
                    if (player.movePoints < 2) {
                        restAndEnd(player);
                        return true;
                    }
                    break;
                case 2:
                    restAndEnd(player);
                    return true;
                default:
            }
        }

        int leftX = startX - 1;
        byte leftY = startY;
        if (inBounds(leftX, leftY) && Player2.reachGrid[leftX][leftY] >= 0 && Player2.reachGrid[leftX][leftY] + 1 == Player2.reachGrid[startX][startY]) {
            direction = 3;
        }

        int rightX = startX + 1;
        byte rightY = startY;
        if (inBounds(rightX, rightY) && Player2.reachGrid[rightX][rightY] >= 0 && Player2.reachGrid[rightX][rightY] + 1 == Player2.reachGrid[startX][startY]) {
            direction = 1;
        }

        byte upX = startX;
        int upY = startY - 1;
        if (inBounds(upX, upY) && Player2.reachGrid[upX][upY] >= 0 && Player2.reachGrid[upX][upY] + 1 == Player2.reachGrid[startX][startY]) {
            direction = 0;
        }

        byte downX = startX;
        int downY = startY + 1;
        if (inBounds(downX, downY) && Player2.reachGrid[downX][downY] >= 0 && Player2.reachGrid[downX][downY] + 1 == Player2.reachGrid[startX][startY]) {
            direction = 2;
        }

        switch(direction) {
            case 0:
                tryMove((byte)0);
                break;
            case 1:
                tryMove((byte)1);
                break;
            case 2:
                tryMove((byte)2);
                break;
            case 3:
                tryMove((byte)3);
                break;
            case 99:
                Player2.reachGrid = null;
                return false;
        }

        return true;
    }

    private static void endUnitAction(Player2 player) {
        player.movePoints = 0;
        player.target = null;
        Player2.reachGrid = null;
        advanceTurn(10);
    }

    private static void updateUnitUnderCursor() {
        Vector players;
        if ((players = Player2.players) == null) {
            return;
        }

        int playerCount = players.size();

        for(int i = 0; i < playerCount; ++i) {
            Player2 player;
            if ((player = (Player2)players.elementAt(i)).kind == 0 && player.alive && Player2.cursor.posX == player.posX && Player2.cursor.posY == player.posY) {
                Player2.selectedUnit = player;
                unitUnderCursor = true;
                return;
            }
        }

        unitUnderCursor = false;
    }

    private static void addMessage(String name) {
        ActionEvent event;
        (event = new ActionEvent((byte)7, 0, 20)).subject = null;
        event.unit = new Player2((byte)1);
        event.unit.heroId = 99;
        event.unit.name = name;
        ActionEvent.queue.addElement(event);
    }

    private static void onActionMenu() {
        if (Player2.selectedUnit.sleepTurns > 0) {
            switch(menuIndex) {
                case 0:
                    Player2.actionPhase = 0;
                    rest();
                    break;
                case 1:
                default:
                    if (Player2.actionPhase == 1) {
                        Player2.actionPhase = 0;
                    }
                    break;
            }

            returnToMap();
        } else {
            int nextState;
            if (canAttack && canMove) {
                nextState = menuIndex;
            } else if (!canAttack && canMove) {
                nextState = menuIndex + 1;
            } else if (canAttack && !canMove) {
                if (menuIndex == 0) {
                    nextState = menuIndex;
                } else {
                    nextState = menuIndex + 1;
                }
            } else {
                nextState = menuIndex + 2;
            }

            switch(nextState) {
                case 0:
                    Player2.actionPhase = 3;
                    Player2 player;
                    if ((player = findTarget()) != null) {
                        Player2.followUnit(player);
                    }

                    returnToMap();
                    break;
                case 1:
                    Player2.actionPhase = 2;
                    rebuildReach = true;
                    returnToMap();
                    break;
                case 2:
                    Player2.actionPhase = 5;
                    returnToMap();
                    break;
                case 3:
                    Player2.actionPhase = 7;
                    returnToMap();
                    break;
                case 4:
                    Player2.actionPhase = 0;
                    rest();
                    returnToMap();
                    break;
                case 5:
                    Player2.actionPhase = 0;
                    endPlayerTurn();
                    returnToMap();
                    break;
                case 6:
                    Player2.actionPhase = 0;
                    returnToMap();
            }

        }
    }

    private static void onAfterMoveMenu() {
        int nextState = 0;
        switch(menuIndex) {
            case 0:
                if (canAttack) {
                    nextState = 0;
                } else {
                    nextState = 1;
                }
                break;
            case 1:
                if (canAttack) {
                    nextState = 1;
                } else {
                    nextState = 2;
                }

                break;
            case 2:
                if (!canAttack) {
                    nextState = 3;
                } else {
                    nextState = 2;
                }
                break;
            case 3:
                nextState = 3;
        }

        switch(nextState) {
            case 0:
                Player2.actionPhase = 3;
                Player2 nearest;
                if ((nearest = findTarget()) != null) {
                    Player2.followUnit(nearest);
                }

                returnToMap();
                break;
            case 1:
                Player2.actionPhase = 5;
                returnToMap();
                break;
            case 2:
                Player2.actionPhase = 7;
                returnToMap();
                break;
            case 3:
                Player2.actionPhase = 0;
                rest();
                returnToMap();
        }

    }

    private static void onSkillMenu() {
        if (!blinkOn) {
            menuIndex = 0;
            if (Player2.selectedUnit.movePoints <= 1) {
                showBattleMenu();
            } else {
                Player2.actionPhase = 1;
                returnToMap();
            }
        } else {
            if (!itemEnabled[menuIndex]) {
                return;
            }

            Player2.actionPhase = 6;
            selectedSkill = (byte)skillAt(menuIndex, Player2.selectedUnit.heroClass, Player2.selectedUnit.level);
            returnToMap();
        }

    }

    private static void onItemActionsMenu() {
        switch(menuIndex) {
            case 0:
                Player2.actionPhase = 8;
                returnToMap();
                break;
            case 1:
                Player2.actionPhase = 9;
                returnToMap();
                break;
            case 2:
                Player2.actionPhase = 10;
                returnToMap();
        }

    }

    private static void openUseMenu() {
        if (menuItems == null) {
            Player2.actionPhase = 7;
            returnToMap();
        } else {
            chosenItem = menuIndex;
            menuIndex = 0;
            menuItems = new String[2];
            menuItems[0] = "\u4f7f\u7528";
            menuItems[1] = "\u53d6\u6d88";
            openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            updateCommands();
            screenId = 58;
        }

    }

    private static boolean openEquipMenu() {
        int equippedCount = 0;

        for(int slot = 0; slot < 3; ++slot) {
            if (Player2.equippedItems[Player2.selectedUnit.heroId - 1][slot] != 0) {
                ++equippedCount;
            }
        }

        if (equippedCount != 0 && menuIndex < equippedCount || canEquip(Player2.selectedUnit.heroClass, menuIndex - equippedCount)) {
            menuItems = new String[2];
            if (equippedCount != 0 && menuIndex < equippedCount) {
                menuItems[0] = "\u5378\u4e0b";
            } else {
                menuItems[0] = "\u88c5\u5907";
            }

            menuItems[1] = "\u53d6\u6d88";
            chosenItem = menuIndex;
            menuIndex = 0;
            openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
            updateCommands();
            return true;
        } else {
            menuIndex = 0;
            return false;
        }
    }

    private static boolean canEquip(int heroClass, int slotIndex) {
        int count = 0;
        int index = 0;
        int row = 0;

        for(int r = 0; r < 25; ++r) {
            if (Player2.itemStats[r][0] != 0 && Player2.itemCounts[r] > 0) {
                if (slotIndex == count) {
                    row = r;
                    break;
                }

                ++count;
            }
        }

        if (Player2.itemStats[row][1] == 0) {
            return true;
        } else if (Player2.itemStats[row][1] == 1) {
            if (heroClass != 0 && heroClass != 4 && heroClass != 5) {
                return false;
            } else {
                return true;
            }
        } else if (Player2.itemStats[row][1] == 2) {
            if (heroClass != 2 && heroClass != 3) {
                return false;
            } else {
                return true;
            }
        } else if (Player2.itemStats[row][1] == 3) {
            if (heroClass == 1) {
                return true;
            } else {
                return false;
            }
        } else if (Player2.itemStats[row][1] == 4) {
            if (heroClass == 4) {
                return true;
            } else {
                return false;
            }
        } else if (Player2.itemStats[row][1] == 5) {
            if (heroClass != 2 && heroClass != 3) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void openDiscardMenu() {
        if (menuItems == null) {
            Player2.actionPhase = 7;
            returnToMap();
            return;
        }
        // 选择了物品
        chosenItem = menuIndex;
        menuIndex = 0;
        int count = 0;
        for (int i = 0; i < 25; ++i) {
            if (Player2.itemCounts[i] > 0) {
                if (count == chosenItem) {
                    if (Player2.itemStats[i][2] == 99) {
                        return;
                    }
                    break;
                }
                ++count;
            }
        }
        menuItems = new String[2];
        menuItems[0] = "抛弃";
        menuItems[1] = "取消";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
        screenId = 60;
    }

    private static void useItem() {
        if (menuIndex == 0) {
            // 如果选中“使用”
            int itemIndex = 0;
            for (int i = 0; i < 25; ++i) {
                if (Player2.itemStats[i][0] == 0 && Player2.itemCounts[i] > 0) {
                    if (itemIndex == chosenItem) {
                        itemIndex = i;
                        // 消耗一个
                        --Player2.itemCounts[i];
                        break;
                    }

                    ++itemIndex;
                }
            }
            // 恢复体力
            Player2.selectedUnit.hp += Player2.itemStats[itemIndex][3];
            if (Player2.selectedUnit.hp > Player2.selectedUnit.maxHp) {
                Player2.selectedUnit.hp = Player2.selectedUnit.maxHp;
            }
            // 恢复气力
            Player2.selectedUnit.energy += Player2.itemStats[itemIndex][4];

            if (Player2.selectedUnit.energy > Player2.selectedUnit.maxEnergy) {
                Player2.selectedUnit.energy = Player2.selectedUnit.maxEnergy;
            }
        }

        Player2.actionPhase = 8;
        returnToMap();
    }

    private static void equipItem() {
        if (menuIndex == 0) {
            // 如果选中“装备”
            int count = 0;
            int itemId = 0;

            int slot;
            for (slot = 0; slot < 3; ++slot) {
                itemId = Player2.equippedItems[Player2.selectedUnit.heroId - 1][slot];
                if (itemId != 0) {
                    if (count == chosenItem) {
                        // 卸下装备
                        ++Player2.itemCounts[itemId];
                        Player2.equippedItems[Player2.selectedUnit.heroId - 1][slot] = 0;
                        Player2.selectedUnit.attackPower -= Player2.itemStats[itemId][5];
                        Player2.selectedUnit.defense -= Player2.itemStats[itemId][6];
                        return;
                    }

                    ++count;
                }
            }

            for (itemId = 0; itemId < 25; ++itemId) {
                slot = Player2.itemStats[itemId][0];
                // 换上新装备，原部位的装备放回物品栏
                if (slot != 0 && Player2.itemCounts[itemId] > 0) {
                    if (count == chosenItem) {
                        int oldItem = Player2.equippedItems[Player2.selectedUnit.heroId - 1][slot - 1];
                        if (oldItem != 0) {
                            ++Player2.itemCounts[oldItem];
                            Player2.selectedUnit.attackPower -= Player2.itemStats[oldItem][5];
                            Player2.selectedUnit.defense -= Player2.itemStats[oldItem][6];
                        }

                        --Player2.itemCounts[itemId];
                        Player2.equippedItems[Player2.selectedUnit.heroId - 1][slot - 1] = (byte) itemId;
                        Player2.selectedUnit.attackPower += Player2.itemStats[itemId][5];
                        Player2.selectedUnit.defense += Player2.itemStats[itemId][6];
                        return;
                    }

                    ++count;
                }
            }
        }
    }

    private static void discardItem() {
        if (menuIndex == 0) {
            int count = 0;

            for (int i = 0; i < 25; ++i) {
                if (Player2.itemCounts[i] > 0) {
                    if (count == chosenItem) {
                        --Player2.itemCounts[i];
                        break;
                    }

                    ++count;
                }
            }
        }

        Player2.actionPhase = 10;
        returnToMap();
    }

    private static void moveMenuCursor() {
        switch (currentKey) {
            case 1:
            case KEY_NUM5:
                onMenuSelect();
                break;
            case KEY_NUM2:
            case KEY_NUM4:
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuItems.length - 1);
                }
                break;
            case KEY_NUM6:
            case KEY_NUM8:
                ++menuIndex;
                if (menuIndex == menuItems.length) {
                    menuIndex = 0;
                }
        }
    }

    //Main menu selection
    private static void onMenuSelect() {
        switch (menuIndex) {
            case 0: // First menu item
                if (hasSave) {
                    loadGame();
                } else {
                    startNewGame();
                }
                return;
            case 1: // Second menu item
                if (hasSave) {
                    startNewGame();
                    return;
                }
                if (soundSupported) {
                    toggleMusic();
                    return;
                }
                showHelpScreen();
                return;
            case 2: // Third menu item
                if (hasSave) {
                    if (soundSupported) {
                        toggleMusic();
                        return;
                    }
                    showHelpScreen();
                    return;
                }
                if (soundSupported) {
                    showHelpScreen();
                    return;
                }
                showAboutScreen();
                return;
            case 3: // Fourth menu item
                if (hasSave) {
                    if (soundSupported) {
                        showHelpScreen();
                        return;
                    }
                    showAboutScreen();
                    return;
                }
                if (soundSupported) {
                    showAboutScreen();
                    return;
                }
                requestExit();
                return;
            case 4: // Fifth menu item
                if (hasSave) {
                    if (soundSupported) {
                        showAboutScreen();
                        return;
                    }
                    requestExit();
                    return;
                }
                requestExit();
                return;
            case 5: // Sixth menu item
                requestExit();
                return;
            default:
                return;
        }
    }

    // Menu action handler - opens menu panels based on selection
    private static void onPauseMenu() {
        String[] panelItems = null;
        switch (menuIndex) {
            case 0:
                screenId = 4;
                updateCommands();
                return;
            case 1:
            {
                screenId = 26;
                menuIndex = 0;
                updateCommands();
                panelItems = new String[1];
                Player2 gamePlayer = Player2.findById(Player2.victoryTextId);
                if (gamePlayer == null) {
                    return;
                }
                panelItems[0] = gamePlayer.name;
                openPanel(-1, -1, -1, -1, panelItems, null, -1, -1, -1, -1, null);
                return;
            }
            case 2:
                setMode((byte) 105);
                initStep = 0;
                return;
            case 3:
                if (hasSave) {
                    loadGame();
                    return;
                }
                replayChapter();
                return;
            case 4:
                if (hasSave) {
                    replayChapter();
                    return;
                }
                if (soundSupported) {
                    toggleMusic();
                    return;
                }
                showHelpScreen();
                return;
            case 5:
                if (hasSave) {
                    if (soundSupported) {
                        toggleMusic();
                        return;
                    }
                    showHelpScreen();
                    return;
                }
                if (soundSupported) {
                    showHelpScreen();
                    return;
                }
                confirmReturnToTitle();
                return;
            case 6:
                if (!hasSave) {
                    confirmReturnToTitle();
                    return;
                }
                // 如果有存档
                if (soundSupported) {
                    showHelpScreen();
                    return;
                }
                confirmReturnToTitle();
                return;
            case 7:
                confirmReturnToTitle();
                break;
        }

    }

    private static void confirmReturnToTitle() {
        menuIndex = 0;
        screenId = 25;
        setConfirmOptions();
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    // Start menu action - handles start game menu selections
    private static void onReturnToTitle() {
        if (menuIndex == 0) {
            menuIndex = 0;
            inGameMenu = false;
            screenId = 2;
            buildMenuItems();
            playTitleMusic();
            updateCommands();
            return;
        }

        menuIndex = 0;
        screenId = 6;
        buildMenuItems();
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    private static void toggleMusic() {
        musicOn = !musicOn;
        if (musicOn) {
            if (screenId == 2) {
                playTitleMusic();
            } else if (screenId == 6) {
                playPlayerMusic();
            }
        } else {
            stopMusic();
        }

        if (screenId == 6) {
            buildMenuItems();
            openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        } else {
            buildMenuItems();
        }

        saveSoundSetting();
    }

    // 商店操作
    private static void handleStoreAction() {
        if (menuIndex == 0) {
            // 如果选中第一项“购买”
            openShopBuyList();
        } else if (menuIndex == 1) {
            // 如果选中第二项“出售”
            screenId = 15;
            showInventory("没有物品可出售");
        } else if (menuIndex == 2) {
            // 如果选中第三项“装备”
            showPartyStatus();
        } else if (menuIndex == 3) {
            // 如果选中第四项“离开”
            screenId = 13; // 菜单
            menuItems = new String[2];
            menuItems[0] = "离开";
            menuItems[1] = "取消";
            openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        }
        updateCommands();
        menuIndex = 0;
    }

    private static void selectPartyMember() {
        int count = 0;

        Player2 unit;
        for (Enumeration units = Player2.players.elements(); units.hasMoreElements(); ) {
            unit = (Player2) units.nextElement();
            // 我方已出场且存活的单元
            if (unit.kind == 0 && unit.faction == 0 && unit.alive) {
                if (count == menuIndex) {
                    Player2.selectedUnit = unit;
                    showEquipMenu();
                    break;
                }

                ++count;
            }
        }

        screenId = 19;
    }

    private static void onLeaveShop() {
        if (menuIndex == 0) {
            Player2.chapterPhase = 5;
            // 取ID为1的单元作为当前单元
            Player2.selectedUnit = Player2.findById(1);
            Player2.followUnit(Player2.selectedUnit);

            returnToMap();
            playPlayerMusic();
        } else if (menuIndex == 1) {
            openShopMenu();
        }
        menuIndex = 0;
    }

    private static void openBuyConfirm() {
        if (menuItems == null) {
            openShopMenu();
            return;
        }
        chosenItem = menuIndex;
        int count = 0;
        for (int i = 0; i < 25; ++i) {
            if (Player2.itemStats[i][2] <= chapter) {
                if (count == chosenItem) {
                    // 货币足够且数量未满时才可购买
                    if (Player2.money >= Player2.itemStats[i][7] && Player2.itemCounts[i] <= 98) {
                        break;
                    }
                    return;
                }
                ++count;
            }
        }
        screenId = 16;
        menuIndex = 0;
        menuItems = new String[2];
        menuItems[0] = "购买";
        menuItems[1] = "取消";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    private static void buyItem() {
        if (menuIndex == 0) {
            int count = 0;
            for (int i = 0; i < 25; ++i) {
                if (Player2.itemStats[i][2] <= chapter) {
                    if (count == chosenItem) {
                        ++Player2.itemCounts[i];
                        Player2.money -= Player2.itemStats[i][7];
                        break;
                    }
                    ++count;
                }
            }
        }
        openShopBuyList();
        updateCommands();
        menuIndex = 0;
    }

    private static void openSellConfirm() {
        if (menuItems == null) {
            openShopMenu();
            return;
        }
        chosenItem = menuIndex;
        menuIndex = 0;
        int count = 0;
        for (int i = 0; i < 25; ++i) {
            if (Player2.itemCounts[i] > 0) {
                if (count == chosenItem) {
                    // 该物品不可出售
                    if (Player2.itemStats[i][2] == 99) {
                        return;
                    }
                    break;
                }
                ++count;
            }
        }
        screenId = 17;
        menuItems = new String[2];
        menuItems[0] = "出售";
        menuItems[1] = "取消";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        updateCommands();
    }

    private static void sellItem() {
        if (menuIndex == 0) {
            int count = 0;
            for (int i = 0; i < 25; ++i) {
                if (Player2.itemCounts[i] > 0) {
                    if (count == chosenItem) {
                        --Player2.itemCounts[i];
                        Player2.money += Player2.itemStats[i][8];
                        break;
                    }
                    ++count;
                }
            }
        }
        showInventory("没有物品可出售");
        screenId = 15;
        updateCommands();
        menuIndex = 0;
    }

    private static void openShopMenu() {
        screenId = 12;
        menuItems = new String[4];
        menuItems[0] = "购买";
        menuItems[1] = "出售";
        menuItems[2] = "装备";
        menuItems[3] = "离开";
        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuIndex = 0;
        updateCommands();
    }

    private static void showPartyStatus() {
        System.out.println("==========================================================");
        screenId = 18;
        int count = 0;
        Player2 unit;

        for (Enumeration units = Player2.players.elements(); units.hasMoreElements(); ) {
            unit = (Player2) units.nextElement();
            // 只统计我方已出场且存活的单元
            if (unit != null && unit.kind == 0 && unit.faction == 0 && unit.alive) {
                ++count;
            }
        }

        menuItems = new String[count];
        count = 0;

        for (Enumeration allUnits = Player2.players.elements(); allUnits.hasMoreElements(); ) {
            unit = (Player2) allUnits.nextElement();
            // 显示我方已出场单元
            if (unit.kind == 0 && unit.faction == 0 && unit.alive) {
                menuItems[count] = Player2.getHeroName(unit.heroId) + "\n  " + Player2.getClassName(unit.heroClass);
                ++count;
                if (count == menuItems.length) {
                    break;
                }
            }
        }

        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
        menuIndex = 0;
        updateCommands();
    }

    private static void openShopBuyList() {
        screenId = 14;
        int count = 0;

        int i;
        for (i = 0; i < 25; ++i) {
            if (Player2.itemStats[i][2] <= chapter) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            itemDetails = new String[1];
            itemDetails[0] = "没有物品可购买";
            openPanel(-1, -1, -1, -1, null, null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemDetails);
            return;
        }

        menuItems = new String[count];
        itemDetails = new String[count];
        count = 0;

        for (i = 0; i < 25; ++i) {
            if (Player2.itemStats[i][2] <= chapter) {
                menuItems[count] = Player2.itemNames[i];
                itemDetails[count] = Player2.itemDescriptions[i] + "\n买价:" + Player2.itemStats[i][7] + "\n货币:" + Player2.money;
                ++count;
            }
        }

        openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, itemDetails);
    }

    // 商店 出售
    private static void showInventory(String emptyMessage) {
        int count = 0;

        int i;
        for (i = 0; i < 25; ++i) {
            if (Player2.itemCounts[i] > 0) {
                ++count;
            }
        }

        if (count == 0) {
            menuItems = null;
            itemDetails = new String[1];
            itemDetails[0] = emptyMessage;
            openPanel(-1, -1, -1, -1, null, null, screenWidth >> 2,
                    screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, itemDetails);
            return;
        }

        menuItems = new String[count];
        itemDetails = new String[count];
        menuCounts = new byte[count];
        count = 0;

        for (i = 0; i < 25; ++i) {
            if (Player2.itemCounts[i] > 0) {
                menuItems[count] = Player2.itemNames[i];
                if (Player2.itemStats[i][2] != 99) {
                    itemDetails[count] = Player2.itemDescriptions[i] + "\n卖价:" + Player2.itemStats[i][8] + "\n货币:" + Player2.money;
                } else {
                    itemDetails[count] = Player2.itemDescriptions[i] + "\n不可出售或抛弃";
                }

                menuCounts[count] = Player2.itemCounts[i];
                ++count;
            }
        }

        openPanel(-1, -1, -1, -1, menuItems, menuCounts, -1, -1, -1, -1, itemDetails);
    }

    // 新游戏
    private static void startNewGame() {
        saveSlot = 1;
        chapter = 1;
        endState = 1;
        Player2.chapterPhase = 4;
        clearGameState();
        currentSide = 0;
        initStep = 0;
        screenId = 3;
        Player2.actionPhase = 0;
        Player2.reset();
        Player2.victoryTextId = 51;
        Player2.money = 20;
    }

    private static void clearGameState() {
        ActionEvent.queue.removeAllElements();
        Player2.players.removeAllElements();
        ActionEvent.finished.removeAllElements();
        Player2.shownText = null;
        Player2.choices = null;
        System.gc();
    }

    private static void nextChapter() {
        Player2.victoryTextId = 51;
        Player2.scrollSpeed = 0;
        chapter++;
        clearGameState();

        endState = 1;
        Player2.chapterPhase = 4;
        currentSide = 0;
        initStep = 0;
        screenId = 3;
        Player2.actionPhase = 0;
        if (Player2.turnNumber > 1) {
            if (Player2.turnNumber <= 20) {
                Player2.money += 20;
            } else {
                Player2.money += 10;
            }
        }

        storyboardImage = null;
    }

    private static void loadGame() {
        if (!hasSave) {
            return;
        }
        Player2.victoryTextId = 51;
        needsLoad = true;
        readSaveRecord();

        endState = 1;
        Player2.chapterPhase = 4;
        clearGameState();
        currentSide = 0;
        initStep = 0;
        screenId = 3;
    }

    private static void replayChapter() {
        Player2.victoryTextId = 51;
        clearGameState();

        endState = 1;
        Player2.chapterPhase = 4;
        currentSide = 0;
        initStep = 0;
        screenId = 3;
        Player2.actionPhase = 0;
        readBattle();
        readParty(13);
    }

    private static void showHelpScreen() {
        screenId = 10;
        showInfoForm("帮助",
                "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5728\u8fdc\u53e4\u7684\u795e\u9b54\u65f6\u4ee3\uff0c\u5149\u4e4b\u5973\u795e\u9732\u831c\u8389\u4e1d\u4e3a\u4e86\u5bf9\u6297\u6df7\u6c8c\u795e\u5361\u5965\u65af\uff0c\u96c6\u7ed3\u4e86\u6240\u6709\u529b\u91cf\u953b\u5236\u4e86\u5723\u5251\u3002\u5386\u6765\u53ea\u6709\u5149\u4e4b\u5973\u795e\u6240\u9009\u53d6\u7684\u52c7\u58eb\u624d\u6709\u8d44\u683c\u5728\u4e16\u754c\u5371\u96be\u7684\u65f6\u5019\u62e5\u6709\u5b83\uff0c\u5bf9\u6297\u9b54\u5251\u201c\u963f\u9c81\u54c8\u8428\u6258\u201d\u2026\u2026\n\n\u64cd\u4f5c\u65b9\u5f0f\uff1a\n2:\u4e0a 4:\u5de6 6:\u53f3 8:\u4e0b 5:\u653b\u51fb\n\u6309#\u952e\u5207\u6362\u89d2\u8272\n\u8f6e\u5230\u6211\u65b9\u56de\u5408\u65f6\u53ef\u4ee5\u6309\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\u3002\u4e0a\u9762\u6709\u4fdd\u5b58\u548c\u8bfb\u53d6\u7b49\u9009\u9879\u3002\u4e5f\u53ef\u4ee5\u67e5\u770b\u80dc\u5229\u6761\u4ef6\u3002\n\n\u4f7f\u7528\u89c4\u5219\uff1a\n\u5355\u673a\u6e38\u620f");
    }

    private static void showAboutScreen() {
        screenId = 10;
        showInfoForm("关于", "星河工作室出品\n云帆发行\n客服电话：000-00000000\n客服邮箱：support@publisher.example\n更多资讯请登陆\nwww.portal.example");
    }

    private static void showInfoForm(String title, String text) {
        Form form = new Form(title);
        leftCommand = new Command("返回", Command.CANCEL, 1);
        form.append(text);
        form.addCommand(leftCommand);
        form.setCommandListener(GameMIDlet.commandListener);
        Display.getDisplay(midlet).setCurrent(form);
    }

    private static boolean stepAlongPath() {
        if (Player2.selectedUnit == null) {
            return true;
        }

        boolean moved = moveTowardTarget(Player2.selectedUnit);
        if (!moved) {
            Player2.selectedUnit.movePoints = 1;
        }

        if (!moved) {
            return true;
        }
        return false;
    }

    private static void returnToMap() {
        screenId = 4;
        updateCommands();
        menuIndex = 0;
    }

    private static void readSaveRecord() {
        byte[] data = new byte[3];
        try {
            recordStore = RecordStore.openRecordStore("sharp22", false);
            recordStore.getRecord(2, data, 0);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }

        saveSlot = data[0];
        chapter = data[1];
    }

    private static void endPlayerTurn() {
        endTurnForSide(true);
        advanceTurn(10);
    }

    private static void rest() {
        Player2 unit = Player2.selectedUnit;
        unit.movePoints = 0;
        int restored = restoreMana(unit);
        if (restored != 0) {
            addMessage(Player2.getHeroName(unit.heroId) + " 法+" + restored);
        }

        advanceTurn(10);
    }

    private static int restoreMana(Player2 unit) {
        int restored = 0;
        if (unit.energy < unit.maxEnergy) {
            int amount = 4;
            if (unit.faction == 0 && Player2.equippedItems[unit.heroId - 1][2] == 20) {
                amount = 6;
            }

            // 超过最大值时取最大值
            if (unit.energy + amount > unit.maxEnergy) {
                unit.energy = unit.maxEnergy;
            } else {
                unit.energy += amount;
            }

            restored = amount;
        }

        return restored;
    }

    private static void advanceTurn(int duration) {
        active = true;
        Player2 nextUnit = null;
        byte side = currentSide;
        int index = Player2.players.indexOf(Player2.selectedUnit);
        // 当前角色不在单元队列中
        if (index < 0) {
            // 查找下一个就绪单元
            nextUnit = findReadyUnit(0, Player2.players.size(), side);
            if (nextUnit != null) {
                focusUnit(nextUnit);
                queueGlideTo(nextUnit, duration);
                return;
            }
        }

        // 查找下一个就绪单元
        nextUnit = findReadyUnit(index + 1, Player2.players.size(), side);
        if (nextUnit == null) { // 没找到
            nextUnit = findReadyUnit(0, index + 1, side); // 扫描剩余部分
        }

        if (nextUnit == null) {
            // 没有更多就绪单元，切换回合
            if (currentSide == 0) {
                currentSide = 2;
            } else if (currentSide == 1) {
                playPlayerMusic();
                currentSide = 0; // 开始我方回合
            } else if (currentSide == 2) {
                currentSide = 1; // 开始敌方回合
                playEnemyMusic();
            }

            updateCommands();
            applyStatusEffects();
            endTurnForSide(false);
            if (side == 2) {
                addMessage("轮到敌方");
            } else if (side == 1) {
                ++Player2.turnNumber;
                addMessage("轮到我方\n" + "第" + Player2.turnNumber + "回合");
            }
        }

        if (nextUnit != null) {
            focusUnit(nextUnit);
            queueGlideTo(nextUnit, duration);
        }
    }

	// 在 players[from, to) 中查找可行动的单位；敌方单位还须找到目标，否则回复法力并跳过
	private static Player2 findReadyUnit(int from, int to, byte faction) {
		Player2 unit = null;

		for(int index = from; index < to; ++index) {
			Player2 candidate;
			if ((candidate = (Player2)Player2.players.elementAt(index)).kind == 0 && candidate.alive && candidate.faction == faction && candidate.movePoints >= 2) {
				unit = candidate;
				if (candidate.faction == 1 || unit.faction == 2) {
					Player2 target = findTarget(unit);
					unit.target = target;
					if (target == null) {
						unit.movePoints = 0;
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
			if ((unit = (Player2)units.nextElement()).kind != 0 || !unit.alive || unit.faction != side) {
				continue;
			}

			if (unit.attackBuffTurns >= 1) {
				if (unit.attackBuffTurns == 1) {
					unit.attackPower -= 5;
					unit.attackBuffTurns = 0;
				} else {
					--unit.attackBuffTurns;
				}
			}

			if (unit.defenseBuffTurns >= 1) {
				if (unit.defenseBuffTurns == 1) {
					unit.defenseBuffTurns = 0;
					--unit.defense;
				} else {
					--unit.defenseBuffTurns;
				}
			}

			if (unit.poisonTurns >= 1) {
				if (unit.poisonTurns == 1) {
					unit.poisonTurns = 0;
				} else {
					--unit.poisonTurns;
					unit.hp -= 5;
				}
			}

			if (unit.moveBuffTurns >= 1) {
				if (unit.moveBuffTurns == 1) {
					unit.maxMove -= 2;
					unit.moveBuffTurns = 0;
				} else {
					--unit.moveBuffTurns;
				}
			}

			if (unit.moveBuffTurns <= -1) {
				if (unit.moveBuffTurns == -1) {
					unit.maxMove += 2;
					unit.moveBuffTurns = 0;
				} else {
					++unit.moveBuffTurns;
				}
			}

			if (unit.sleepTurns >= 1) {
				--unit.sleepTurns;
			}

			if (unit.freezeTurns >= 1) {
				--unit.freezeTurns;
			}

			if (unit.attackBuffTurns > 0 || unit.poisonTurns > 0 || unit.moveBuffTurns != 0 || unit.defenseBuffTurns > 0) {
				event = new ActionEvent((byte)4, delay, 0);
				event.subject = unit;
				ActionEvent.queue.addElement(event);
			}

			Player2 label;
			if (unit.attackBuffTurns > 0) {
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
				event.subject = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}

			if (unit.poisonTurns > 0) {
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
				event.subject = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}

			if (unit.moveBuffTurns != 0) {
				(label = new Player2((byte)4)).posX = unit.posX;
				label.posY = unit.posY;
				label.pixelX = label.posX << 4;
				label.pixelY = label.posY << 4;
				if (unit.moveBuffTurns > 0) {
					label.name = "移 +1";
				}

				if (unit.moveBuffTurns < 0) {
					label.name = "移 -1";
				}

				label.alive = false;
				Player2.players.addElement(label);
				event = new ActionEvent((byte)3, delay, 0);
				event.unit = label;
				event.step = 0;
				ActionEvent.queue.addElement(event);
				event = new ActionEvent((byte)1, delay, 4);
				event.subject = unit;
				ActionEvent.queue.addElement(event);
				delay += 10;
			}

			if (unit.defenseBuffTurns > 0) {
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
				event.subject = unit;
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
				} while((unit = (Player2)units.nextElement()).kind != 0);
			} while(unit.faction != side);

			if (ending == true) {
				if (unit.movePoints > 0) {
					restoreMana(unit);
				}

				unit.movePoints = 0;
			} else {
				unit.movePoints = unit.maxMove;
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
				if (resumed == true) {
					resumed = !resumed;
					resumeTitleMusic();
				}

				moveMenuCursor();
				return;
			case 3:
				startLoading();
				return;
			case 4:
			case 7:
				if (resumed == true) {
					resumed = !resumed;
					resumeBattleMusic();
				}

				updateBattle();
				return;
			case 8:
			case 105:
				stepSaving();
				return;
			case 9:
				stepLoading();
				return;
			case 10:
				return;
			case 11:
				stepGameEnd();
				return;
			case 21:
				System.out.println("MODE_game_choose!!!");
				applyChoice();
				return;
			case 22:
				stepDialog();
				return;
			case 23:
				stepEpilogue();
				return;
			case 24:
				if (currentKey == KEY_NUM5 || currentKey == 1) {
					openShopMenu();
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
				menuIndex = (byte)handleKey(currentKey);
				if (menuIndex == -1) {
					handled = false;
				}
		}

		if (currentKey == 2 || currentKey == KEY_POUND) {
			switch(screenId) {
				case 5:
					if (Player2.actionPhase == 1) {
						Player2.actionPhase = 0;
					}
					returnToMap();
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
					openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
					updateCommands();
					menuIndex = 0;
					break;
				case 13:
					openShopMenu();
					break;
				case 14:
					openShopMenu();
					break;
				case 15:
					openShopMenu();
					break;
				case 16:
					openShopBuyList();
					updateCommands();
					break;
				case 17:
					showInventory("没有物品可出售");
					screenId = 15;
					updateCommands();
					break;
				case 18:
					openShopMenu();
					break;
				case 19:
					showPartyStatus();
					break;
				case 20:
					screenId = 19;
					showEquipMenu();
					break;
				case 25:
					menuIndex = 0;
					screenId = 6;
					buildMenuItems();
					openPanel(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null);
					updateCommands();
					break;
				case 52:
					menuIndex = 0;
					Player2.selectedUnit.posX = savedCol;
					Player2.selectedUnit.posY = savedRow;
					Player2.selectedUnit.pixelX = Player2.selectedUnit.posX << 4;
					Player2.selectedUnit.pixelY = Player2.selectedUnit.posY << 4;
					Player2.selectedUnit.movePoints = Player2.selectedUnit.maxMove;
					Player2.followUnit(Player2.selectedUnit);
					Player2.actionPhase = 0;
					returnToMap();
					break;
				case 53:
				case 54:
					if (Player2.selectedUnit.movePoints <= 1) {
						showBattleMenu();
					} else {
						Player2.actionPhase = 1;
						returnToMap();
					}
					break;
				case 55:
				case 56:
				case 57:
					Player2.actionPhase = 7;
					returnToMap();
					break;
				case 58:
					Player2.actionPhase = 8;
					returnToMap();
					break;
				case 59:
					Player2.actionPhase = 9;
					returnToMap();
					break;
				case 60:
					Player2.actionPhase = 10;
					returnToMap();
			}
		}

		if (handled != false) {
			switch(screenId) {
				case 5:
					onActionMenu();
					break;
				case 6:
					onPauseMenu();
					break;
				case 12:
					handleStoreAction();
					break;
				case 13:
					onLeaveShop();
					break;
				case 14:
					openBuyConfirm();
					break;
				case 15:
					openSellConfirm();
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
					if (menuIndex == 0) {
						equipItem();
					}

					screenId = 19;
					showEquipMenu();
					break;
				case 25:
					onReturnToTitle();
					break;
				case 26:
					screenId = 4;
					updateCommands();
					break;
				case 52:
					onAfterMoveMenu();
					break;
				case 53:
					onSkillMenu();
					break;
				case 54:
					onItemActionsMenu();
					break;
				case 55:
					openUseMenu();
					break;
				case 56:
					if (menuItems == null) {
						Player2.actionPhase = 7;
						returnToMap();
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
					if (menuIndex == 0) {
						equipItem();
					}

					Player2.actionPhase = 9;
					returnToMap();
					break;
				case 60:
					discardItem();
			}

		}
	}

	private static void queueTurn(Player2 player, byte dir) {
		ActionEvent approachEvent = new ActionEvent((byte) 2, 0, player, dir, 0, 1);
		ActionEvent.queue.addElement(approachEvent);
		ActionEvent moveEvent = new ActionEvent((byte) 2, 2, player, dir, 0, 1);
		ActionEvent.queue.addElement(moveEvent);
	}

	// 返回 1：仅转向；2：前进一格；0：无法前进
	private static int tryMove(byte dir) {
		Player2 player;
		if ((player = Player2.selectedUnit).facing != dir) {
			queueTurn(player, dir);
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
		if ((canStep = canMoveTo(col, row, dir)) && player.movePoints >= 2) {
			ActionEvent event = new ActionEvent((byte) 2, 0, Player2.selectedUnit, dir, 1, 4);
			ActionEvent.queue.addElement(event);
			player.movePoints -= 2;
			if (player.movePoints == 0) {
				player.movePoints = 1;
			}
			return 2;
		} else {
			queueTurn(player, dir);
			player.movePoints = 1;
			return 0;
		}
	}

	// ==================== 生命周期 ====================
	protected final void hideNotify() {
		paused = true;
		if (!soundSupported) {
			return;
		} else if (!musicOn) {
			return;
		} else {
			stopMusic();
		}
	}

	protected final void showNotify() {
		paused = false;
		resumed = true;
	}

	public static final void resumeTitleMusic() {
		if (!soundSupported) {
			return;
		} else if (!musicOn) {
			return;
		} else {
			playTitleMusic();
		}
	}

	public static final void resumeBattleMusic() {
		if (!soundSupported) {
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
		while(!exitRequested) {
			long startMillis = System.currentTimeMillis();
			if (!paused) {
				synchronized(commandQueue) {
					if (commandQueue.size() > 0) {
						currentKey = (Integer)commandQueue.firstElement();
						commandQueue.removeElementAt(0);
					}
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
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
				return;
			case 2:
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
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
			paintFrame(g, 1, bottomBarTop, screenWidth - 4, bottomBarHeight);
			line1Y = bottomBarTop + 4;
			line2Y = bottomBarTop + lineHeight + 3;
			if (unit.portraitIndex != 0) {
				g.drawImage(portraitImages[unit.portraitIndex - 1], iconX, bottomBarTop - 32, 20);
			}
		} else {
			paintFrame(g, 1, 0, screenWidth - 4, bottomBarHeight);
			line1Y = 4;
			line2Y = lineHeight + 3;
			if (unit.portraitIndex != 0) {
				g.drawImage(portraitImages[unit.portraitIndex - 1], iconX, bottomBarHeight + 2, 20);
			}
		}

		String line1 = new StringBuffer().append(Player2.getHeroName(unit.heroId)).append(" 级").append(unit.level + 1).append(" ").append(Player2.getClassName(unit.heroClass)).toString();
		String line2;
		if (unit.faction == 0 && unit.level < 12) {
			int expDigit = Player2.experience[unit.heroId - 1] % 10;
			line2 = new StringBuffer().append("体").append(unit.hp).append("法").append(unit.energy).append("攻").append(unit.attackPower).append("经").append(expDigit * 10).toString();
		} else {
			line2 = new StringBuffer().append("体").append(unit.hp).append("法").append(unit.energy).append("攻").append(unit.attackPower).toString();
		}

		g.setColor(16773632);
		g.drawString(line1, 8, line1Y, 20);
		g.setColor(255, 255, 255);
		g.drawString(line2, 8, line2Y, 20);
	}

	private static void paintFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x114BD5);
		g.fillRect(x - 1, y - 1, width + 3, height + 3);
		g.setColor(0x6DCFF6);
		g.drawRect(x, y, width, height);
	}

	private static void paintEpilogue(Graphics g) {
		if (Player2.textTimer == Player2.textDuration - 1) {
			updateCommands();
		}

		String[] lines;
		if ((lines = wrapText(Player2.shownText.name, font, screenWidth - 4)) == null) {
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
				offset = Player2.textTimer * (offset + screenHeight - 70) / Player2.textDuration - offset;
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
					if (storyboardImage == null) {
						storyboardImage = Image.createImage(new StringBuffer().append("/storyboard_").append(chapter).append(".png").toString());
					}
				} catch (Exception e) {
				}

				g.drawImage(storyboardImage, screenWidth >> 1, 0, 17);
			}

		}
	}

	private static void drawDialog(Graphics g)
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
		String text = (hover = Player2.shownText).name;
		if (hover.name == null)
		{
			text = "";
		}
		String[] lines;
		Player2.dialogLineCount = (lines = wrapText(text, font, screenWidth - 16)).length;
		if (lines == null)
		{
			return;
		}
		if (lines.length <= 0)
		{
			return;
		}
		paintFrame(g, 1, panelTop, screenWidth - 4, height);
		g.setColor(255, 255, 255);
		Player2 speaker = Player2.followedUnit;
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
			if (Player2.dialogLine < Player2.dialogLineCount)
			{
				g.drawString(lines[Player2.dialogLine], 16, panelTop + 4, 20);
			}
			if (Player2.dialogLine + 1 < Player2.dialogLineCount)
			{
				g.drawString(lines[Player2.dialogLine + 1], 16, panelTop + 3 + lineHeight, 20);
			}
			if (speaker != null && speaker.portraitIndex != 0)
			{
				g.drawImage(portraitImages[speaker.portraitIndex - 1], badgeX, panelTop - 32, 20);
				return;
			}
		}
		else
		{
			if (Player2.dialogLine < Player2.dialogLineCount)
			{
				g.drawString(lines[Player2.dialogLine], 8, 4, 20);
			}
			if (Player2.dialogLine + 1 < Player2.dialogLineCount)
			{
				g.drawString(lines[Player2.dialogLine + 1], 8, 3 + lineHeight, 20);
			}
			if (speaker != null && speaker.portraitIndex != 0)
			{
				g.drawImage(portraitImages[speaker.portraitIndex - 1], badgeX, height + 2, 20);
			}
		}
	}

	private static void drawLoadingScreen(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int barX = screenWidth - 91 >> 1;
		int barLength = initStep * 70 / 15;
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (initStep >= 0)
		{
			g.setColor(40);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenHeight > titleImage.getHeight())
			{
				g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
						screenHeight - titleImage.getHeight() >> 1, 20);
			}
			else
			{
				g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
						-(titleImage.getHeight() - screenHeight >> 1), 20);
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
			String waitText = initStep > 4 ? message : "请等待...";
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
				drawMenu(g, menuItems, menuIndex);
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
				drawShop(g, false);
				break;
			case 24:
				drawShop(g, true);
				break;
			case 23:
				paintEpilogue(g);
				break;
			case 22:
				drawMap(g);
				drawDialog(g);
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
				paintPanel(g);
				break;
		}
	}

	private void drawShop(Graphics g, boolean showHint)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(shopImage, screenWidth - shopImage.getWidth() >> 1,
				screenHeight - shopImage.getHeight() >> 1, 20);
		if (showHint)
		{
			paintFrame(g, 1, bottomBarTop, screenWidth - 4, bottomBarHeight);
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
			paintPanel(g);
		}
	}

	private void drawMenu(Graphics g, String[] items, byte selectedIndex)
	{
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (titleImage == null)
		{
			try
			{
				titleImage = Image.createImage("/title.png");
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			g.setColor(40);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenHeight > titleImage.getHeight())
			{
				g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
						screenHeight - titleImage.getHeight() >> 1, 20);
			}
			else
			{
				g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1,
						-(titleImage.getHeight() - screenHeight >> 1), 20);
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
		Player2 main = Player2.cursor;
		Player2 attacker = Player2.selectedUnit;
		if (main != null)
		{
			drawX = pointerX;
			drawY = pointerY;
		}
		else
		{
			drawX = halfWidth;
			drawY = halfHeight;
		}
		scrollingX = 0;
		scrollingY = 0;
		if (drawX != lastViewX)
		{
			scrollingX = 1;
		}
		else if (drawY != lastViewY)
		{
			scrollingY = 1;
		}

		lastViewX = drawX;
		lastViewY = drawY;
		cameraX = drawX - halfWidth + 8;
		cameraY = drawY - halfHeight + 8;
		firstTileX = (drawX >> 4) - halfTilesX;
		firstTileY = (drawY >> 4) - halfTilesY;
		firstTileX -= scrollingX;
		firstTileY -= scrollingY;
		if (firstTileX < 0)
		{
			firstTileX = 0;
		}
		if (firstTileY < 0)
		{
			firstTileY = 0;
		}
		firstPixelX = firstTileX << 4;
		firstPixelY = firstTileY << 4;
		lastTileX = firstTileX + tilesX;
		lastTileY = firstTileY + tilesY;
		lastTileX += scrollingX << 1;
		lastTileY += scrollingY << 1;

		if (tileMap.length == 0)
		{
			return;
		}
		if (lastTileX >= tileMap[0].length)
		{
			lastTileX = tileMap[0].length - 1;
		}
		if (lastTileY >= tileMap.length)
		{
			lastTileY = tileMap.length - 1;
		}
		if (cameraX < 0)
		{
			cameraX = 0;
			alignRight = true;
		}
		else if ((tileMap[0].length << 4) - cameraX < screenWidth)
		{
			cameraX = (tileMap[0].length << 4) - screenWidth;
			if (firstTileX > 0)
			{
				firstTileX = 0;
			}
			firstPixelX = firstTileX << 4;
			alignRight = false;
		}
		else
		{
			alignRight = true;
		}
		if (cameraY < 0)
		{
			cameraY = 0;
			alignBottom = true;
		}
		else if ((tileMap.length << 4) - cameraY < screenHeight)
		{
			cameraY = (tileMap.length << 4) - screenHeight;
			if (firstTileY > 0)
			{
				firstTileY = 0;
			}
			firstPixelY = firstTileY << 4;
			alignBottom = false;
		}
		else
		{
			alignBottom = true;
		}
		g.translate(-cameraX, -cameraY);
		drawX = firstPixelX;
		drawY = firstPixelY;
		// toggle the animated tile phase every few frames
		if (tileAnimTimer < 0)
		{
			tileAnimTimer = 8;
			main.animPhase = (byte) (1 - main.animPhase);
		}
		else
		{
			tileAnimTimer--;
		}

		for (int row = firstTileY; row <= lastTileY; row++)
		{
			drawX = firstPixelX;
			for (int col = firstTileX; col <= lastTileX; col++)
			{
				byte tile = tileMap[row][col];
				if (tile < 4)
				{
					if (main.animPhase == 1)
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
					g.drawImage(tileImages[34], drawX, drawY, 20);
					g.drawImage(swordImage, drawX, drawY - 8, 20);
				}
				else
				{
					g.drawImage(tileImages[tile], drawX, drawY, 20);
				}
				drawX += 16;
			}

			drawY += 16;
		}

		if (Player2.actionPhase == 2)
		{
			if (rebuildReach)
			{
				Player2.reachGrid = new byte[tileMap[0].length][tileMap.length];
				for (int x = 0; x < tileMap[0].length; x++)
				{
					for (int y = 0; y < tileMap.length; y++)
					{
						Player2.reachGrid[x][y] = -1;
					}
				}

				markReach(attacker, attacker.posX, attacker.posY, attacker.movePoints >> 1, attacker.facing);
				rebuildReach = false;
			}
			g.setClip(0, 0, 1000, 1000);
			for (int x = 0; x < tileMap[0].length; x++)
			{
				for (int y = 0; y < tileMap.length; y++)
				{
					if (Player2.reachGrid[x][y] >= 0)
					{
						g.drawImage(gridMarker, x << 4, y << 4, 20);
					}
				}
			}
		}
		else if (Player2.actionPhase == 3 || Player2.actionPhase == 6 && screenId == 4)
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
				if ((player = (Player2) players.elementAt(i)).kind == 0)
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
				if ((unit = (Player2) units.elementAt(i)).alive && unit.posX >= firstTileX && unit.posY >= firstTileY
						&& unit.posX <= lastTileX && unit.posY <= lastTileY)
				{
					drawX = unit.pixelX;
					drawY = unit.pixelY;
					byte index = unit.imageIndex;
					g.drawImage(legImages[unit.legsImage], drawX, drawY + 16, 36);
					spriteY = drawY - 8;
					if (unit.imageIndex == 7 || unit.imageIndex == 14)
					{
						spriteY -= 4;
					}
					if (unit.pose == 0)
					{
						if ((Player2.turnNumber == 0 || Player2.turnNumber == unit.heroId) && main.animPhase == 1)
						{
							spriteY++;
						}
						g.drawImage(unitImages[index], drawX, spriteY, 20);
					}
					else
					{
						if (unit.faction == 1 && unit.energy == 0)
						{
							drawX -= 4;
						}
						g.drawImage(attackImages[index], drawX, spriteY, 20);
					}
					if (unit.poisonTurns > 0)
					{
						g.drawImage(effectImages[6], drawX + 5, drawY + 5, 20);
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
					if (other.kind == 3)
					{
						drawX = other.pixelX;
						drawY = other.pixelY;
						byte index = other.imageIndex;
						g.setClip(drawX, drawY, 16, 16);
						g.drawImage(effectImages[index], drawX - (other.facing << 4), drawY, 20);
					}
					else if (other.kind == 4)
					{
						drawX = other.pixelX;
						drawY = other.pixelY;
						int textWidth = font.stringWidth(other.name);
						if (drawX > screenWidth - textWidth)
						{
							drawX -= textWidth - 3;
						}
						else
						{
							drawX += 18;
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
						drawOutlinedText(g, other.name, drawX, drawY, 16773632, 9317129);
					}
					else if (other.kind == 5)
					{
						drawX = 0;
						drawY = 0;
						for (int col = 0; col < other.areaWidth; col++)
						{
							for (int row = 0; row < other.areaHeight; row++)
							{
								drawX = col + other.areaLeft << 4;
								drawY = row + other.areaTop << 4;
								byte index = other.imageIndex;
								if (main.animPhase == 0)
								{
									g.setClip(drawX, drawY, 16, 16);
									g.drawImage(effectImages[index], drawX, drawY, 20);
								}
								else
								{
									g.setClip(drawX, drawY, 16, 16);
									g.drawImage(effectImages[index], drawX - 16, drawY, 20);
								}
							}
						}
					}
					else if (other.kind == 6)
					{
						drawX = other.pixelX;
						drawY = other.pixelY;
						g.setClip(cameraX, cameraY, screenWidth + cameraX, screenHeight + cameraY);
						byte index = other.imageIndex;
						g.drawImage(effectImages[index], drawX, drawY, 20);
					}
				}
			}
		}
		g.setClip(0, 0, 1000, 1000);
		if ((Player2.actionPhase == 0 || Player2.actionPhase == 2 || Player2.actionPhase == 3 || Player2.actionPhase == 6)
				&& currentSide == 0 && screenId == 4 && !actionDone && !Player2.dialogOpen)
		{
			if (Player2.followedUnit == null || Player2.followedUnit.faction != 1)
			{
				// blinking cursor
				blinkTick++;
				if (blinkTick >= blinkPeriod)
				{
					blinkOn = !blinkOn;
					blinkTick = 0;
				}
				if (cursorOnUnit)
				{
					g.drawImage(cursorRaised, pointerX, pointerY - 7, 20);
				}
				else if (!blinkOn)
				{
					g.drawImage(cursorOffImage, pointerX, pointerY, 20);
				}
				else
				{
					g.drawImage(cursorImage, pointerX, pointerY, 20);
				}
			}
			else if (Player2.actionPhase == 3 && main.animPhase == 1)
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
				paintFrame(g, 1, bottomBarTop, screenWidth - 4, bottomBarHeight);
			}
			else
			{
				paintFrame(g, 1, 0, screenWidth - 4, bottomBarHeight);
			}
		}
		Player2 underCursor;
		if (screenId == 4)
		{
			if (Player2.actionPhase == 0 && currentSide == 0 && !actionDone && unitUnderCursor)
			{
				paintUnitInfo(g, Player2.selectedUnit);
			}
			else if (Player2.actionPhase == 3)
			{
				if (Player2.followedUnit != null)
				{
					paintUnitInfo(g, Player2.followedUnit);
				}
			}
			else if (Player2.actionPhase == 6 && (underCursor = Player2.unitAt(Player2.cursor.posX,
					Player2.cursor.posY)) != null)
			{
				paintUnitInfo(g, underCursor);
			}
		}
	}

    private static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline) {
        if (s == null || "".equals(s)) {
            return;
        }
        g.setColor(outline);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(color);
        g.drawString(s, x, y, 20);
    }

    private static void drawRange(Graphics g) {
        Player2 p = Player2.selectedUnit;
        g.setColor(238, 81, 63);
        if (selectedSkill == 105) {
            g.fillRect((p.posX - 1) << 4, p.posY << 4, 16, 16);
            g.fillRect((p.posX + 1) << 4, p.posY << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY - 1) << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY + 1) << 4, 16, 16);
            g.fillRect((p.posX - 2) << 4, p.posY << 4, 16, 16);
            g.fillRect((p.posX + 2) << 4, p.posY << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY - 2) << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY + 2) << 4, 16, 16);
            g.fillRect((p.posX - 3) << 4, p.posY << 4, 16, 16);
            g.fillRect((p.posX + 3) << 4, p.posY << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY - 3) << 4, 16, 16);
            g.fillRect(p.posX << 4, (p.posY + 3) << 4, 16, 16);
            if (p.posX > Player2.cursor.posX && p.posX - 3 <= Player2.cursor.posX && p.posY == Player2.cursor.posY) {
                g.drawImage(gridMarker, (p.posX - 1) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX - 2) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX - 3) << 4, p.posY << 4, 20);
                return;
            }
            if (p.posX < Player2.cursor.posX && p.posX + 3 >= Player2.cursor.posX && p.posY == Player2.cursor.posY) {
                g.drawImage(gridMarker, (p.posX + 1) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX + 2) << 4, p.posY << 4, 20);
                g.drawImage(gridMarker, (p.posX + 3) << 4, p.posY << 4, 20);
                return;
            }
            if (p.posY > Player2.cursor.posY && p.posY - 3 <= Player2.cursor.posY && p.posX == Player2.cursor.posX) {
                g.drawImage(gridMarker, p.posX << 4, (p.posY - 1) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY - 2) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY - 3) << 4, 20);
                return;
            }
            if (p.posY < Player2.cursor.posY && p.posY + 3 >= Player2.cursor.posY && p.posX == Player2.cursor.posX) {
                g.drawImage(gridMarker, p.posX << 4, (p.posY + 1) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY + 2) << 4, 20);
                g.drawImage(gridMarker, p.posX << 4, (p.posY + 3) << 4, 20);
                return;
            }
            return;
        }
        int range = selectedSkill >= 100 ? Player2.skillRanges[selectedSkill - 100] : p.attackRange;
        for (int i = -range; i <= range; i++) {
            for (int j = -range; j <= range; j++) {
                if (selectedSkill == 10 && p.heroClass == 0 && p.level >= 2) {
                    if (Math.abs(i) <= 1 && Math.abs(j) <= 1) {
                        g.fillRect((p.posX + i) << 4, (p.posY + j) << 4, 16, 16);
                    }
                } else if (Math.abs(i) + Math.abs(j) <= range) {
                    g.fillRect((p.posX + i) << 4, (p.posY + j) << 4, 16, 16);
                }
            }
        }
        if (Math.abs(Player2.cursor.posX - p.posX) + Math.abs(Player2.cursor.posY - p.posY) <= range) {
            g.drawImage(gridMarker, Player2.cursor.posX << 4, Player2.cursor.posY << 4, 20);
            if (selectedSkill == 109) {
                g.drawImage(gridMarker, (Player2.cursor.posX - 1) << 4, Player2.cursor.posY << 4, 20);
                g.drawImage(gridMarker, (Player2.cursor.posX + 1) << 4, Player2.cursor.posY << 4, 20);
                g.drawImage(gridMarker, Player2.cursor.posX << 4, (Player2.cursor.posY - 1) << 4, 20);
                g.drawImage(gridMarker, Player2.cursor.posX << 4, (Player2.cursor.posY + 1) << 4, 20);
                g.drawImage(gridMarker, Player2.cursor.posX << 4, Player2.cursor.posY << 4, 20);
            } else if (selectedSkill == 107) {
                for (int cx = -1; cx < 2; cx++) {
                    for (int cy = -1; cy < 2; cy++) {
                        g.drawImage(gridMarker, (Player2.cursor.posX + cx) << 4, (Player2.cursor.posY + cy) << 4, 20);
                    }
                }
            }
        }
    }

    // Returns the targetIndex-th reachable target around the attacker, or the first one found.
    private static Player2 findTarget() {
        Player2 attacker = Player2.selectedUnit;
        Player2 target = null;
        Player2 candidate = null;
        int found = 0;
        if (Player2.selectedUnit.heroClass != 1) {
            selectedSkill = 10;
        } else {
            selectedSkill = 12;
        }
        search:
        for (int x = -3; x <= 4; x++) {
            for (int y = -3; y <= 4; y++) {
                candidate = targetAt(attacker, attacker.posX + x, attacker.posY + y, selectedSkill);
                if (candidate != null) {
                    found++;
                    if (found == 1) {
                        target = candidate;
                    }
                    if (found == targetIndex) {
                        target = candidate;
                        break search;
                    }
                }
            }
        }
        if (targetIndex != found) {
            targetIndex = 1;
        }
        if (found != 0) {
            canAttack = true;
        } else {
            canAttack = false;
        }
        return target;
    }

    private static void markReach(Player2 unit, int x, int y, int steps, byte from) {
        if (steps < 0) {
            return;
        }
        Player2.reachGrid[x][y] = (byte) steps;
        if (canMoveTo(x, y - 1, (byte) 0) && Player2.reachGrid[x][y - 1] < steps) {
            markReach(unit, x, y - 1, steps - 1, (byte) 0);
        }
        if (canMoveTo(x + 1, y, (byte) 1) && Player2.reachGrid[x + 1][y] < steps) {
            markReach(unit, x + 1, y, steps - 1, (byte) 1);
        }
        if (canMoveTo(x, y + 1, (byte) 2) && Player2.reachGrid[x][y + 1] < steps) {
            markReach(unit, x, y + 1, steps - 1, (byte) 2);
        }
        if (canMoveTo(x - 1, y, (byte) 3) && Player2.reachGrid[x - 1][y] < steps) {
            markReach(unit, x - 1, y, steps - 1, (byte) 3);
        }
    }

    // Breaks the text into lines no wider than maxWidth pixels.
    private static String[] wrapText(String text, Font textFont, int maxWidth) {
        if (text == null || textFont == null) {
            return null;
        }
        int width = 0;
        int breaks = 0;
        int pos = 0;
        StringBuffer wrapped = new StringBuffer(text);
        char[] chars = text.toCharArray();
        for (char c : chars) {
            if (c == '\n') {
                breaks++;
                width = 0;
            } else {
                int nextWidth = width + textFont.charWidth(c) + 1;
                width = nextWidth;
                if (nextWidth > maxWidth) {
                    wrapped = wrapped.insert(pos, '\n');
                    breaks++;
                    pos++;
                    width = textFont.charWidth(c) + 1;
                }
            }
            pos++;
        }
        int lineCount = breaks + 1;
        return splitText(wrapped.append('\n').toString(), '\n', lineCount);
    }

    private static String[] splitText(String text, char sep, int count) {
        String[] parts = new String[count];
        for (int i = 0; i < parts.length; i++) {
            int end = text.indexOf(sep);
            if (end == -1) {
                parts[i] = text;
                return parts;
            }
            parts[i] = text.substring(0, end);
            text = text.substring(end + 1);
        }
        return parts;
    }

    private static boolean runEvents(Vector units, Vector queue) {
        if (queue.isEmpty()) {
            return false;
        }
        Enumeration e = queue.elements();
        while (e.hasMoreElements()) {
            ActionEvent event = (ActionEvent) e.nextElement();
            if (event.delay < 10000) {
                ActionEvent.dispatch(event);
            }
        }
        removeAllFrom(ActionEvent.queue, ActionEvent.finished);
        ActionEvent.finished.removeAllElements();
        return true;
    }

    private static void removeAllFrom(Vector vec, Vector from) {
        Enumeration e = from.elements();
        while (e.hasMoreElements()) {
            vec.removeElement(e.nextElement());
        }
    }

    private static void resetPanel() {
        itemCount = 0;
        itemHeights = null;
        itemOffsets = null;
        itemLines = null;
        itemNumbers = null;
        itemScroll = 0;
        itemsHeight = 0;
        itemBoxWidth = halfWidth;
        itemBoxX = screenWidth - itemBoxWidth >> 1;
        detailLines = null;
        detailBoxWidth = halfWidth - 4;
        detailBoxHeight = screenHeight / 3;
        detailBoxX = 2;
        detailBoxY = screenHeight - detailBoxHeight - detailBoxX;
        detailScroll = 0;
        detailScrollMax = 0;
        selectedItem = 0;
    }

    private static void openPanel(int itemX, int itemY, int itemWidth, int itemHeight, String[] items, byte[] itemFlags, int detailX, int detailY, int detailWidth, int detailHeight, String[] details) {
        resetPanel();
        selectedItem = 0;
        if (details == null) {
            itemBoxHeight = (screenHeight * 4) / 5;
            itemBoxY = (screenHeight - itemBoxHeight) >> 1;
        } else {
            itemBoxHeight = ((screenHeight * 2) / 3) - 7;
            itemBoxY = 2;
        }
        if (itemWidth >= 0) {
            itemBoxWidth = itemWidth;
        }
        if (itemHeight >= 0) {
            itemBoxHeight = itemHeight;
        }
        if (itemX >= 0) {
            itemBoxX = itemX;
        }
        if (itemY >= 0) {
            itemBoxY = itemY;
        }
        if (detailWidth >= 0) {
            detailBoxWidth = detailWidth;
        }
        if (detailHeight >= 0) {
            detailBoxHeight = detailHeight;
        }
        if (detailX >= 0) {
            detailBoxX = detailX;
        }
        if (detailY >= 0) {
            detailBoxY = detailY;
        }
        setItems(items, itemFlags);
        int totalHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            totalHeight += itemHeights[i];
        }
        if (itemBoxHeight > totalHeight) {
            itemBoxHeight = totalHeight;
        }
        setDetails(details);
    }

    private static void setItems(String[] items, byte[] flags) {
        if (items == null) {
            itemLines = null;
            return;
        }
        itemCount = items.length;
        itemOffsets = new int[itemCount];
        itemHeights = new int[itemCount];
        itemLines = new String[itemCount][];
        int offset = 0;
        itemsHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            itemLines[i] = wrapText(items[i], font, itemBoxWidth);
            int lines = itemLines[i].length;
            itemHeights[i] = lines * lineHeight;
            itemOffsets[i] = offset;
            offset += itemHeights[i];
        }
        itemsHeight = offset;
        itemScroll = 0;
        if (flags != null && flags.length != items.length) {
            itemNumbers = null;
        } else {
            itemNumbers = flags;
        }
    }

    private static void setDetails(String[] details) {
        if (details == null) {
            detailScrollMax = 0;
            detailLines = null;
            return;
        }
        detailLines = new String[details.length][];
        for (int i = 0; i < details.length; i++) {
            detailLines[i] = wrapText(details[i], font, detailBoxWidth);
        }
        selectedItem = 0;
        resetDetailScroll();
    }

    private static void paintPanel(Graphics g) {
        if (itemLines != null) {
            paintItems(g, itemBoxX, itemBoxY, itemBoxWidth, itemBoxHeight);
        }
        if (detailLines != null) {
            paintDetails(g, detailLines.length <= selectedItem ? 0 : selectedItem, detailBoxX, detailBoxY, detailBoxWidth, detailBoxHeight);
        }
    }

    private static void paintItems(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(g, x - 1, y - 1, width + 1, height + 1);
        g.setClip(x, y, width, height);
        int lineY = y - itemScroll;
        int bottom = itemScroll + height;
        int textX = x + 4;
        g.setColor(16777215);
        int top = 0;
        g.setFont(font);
        int item = 0;
        while (item < itemCount) {
            int lineCount = itemLines[item].length;
            int itemHeight = itemHeights[item];
            if (top + itemHeight >= itemScroll) {
                if (top > bottom) {
                    break;
                }
                if (item == selectedItem) {
                    if (itemCount > 1) {
                        g.setColor(16773632);
                    } else {
                        g.setColor(1133525);
                    }
                    g.fillRect(x + 1, lineY, width - 2, itemHeight);
                    if (itemCount > 1) {
                        g.setColor(0);
                    } else {
                        g.setColor(255, 255, 255);
                    }
                } else {
                    g.setColor(16777215);
                }
                int k = 0;
                while (k < lineCount) {
                    if (k == 0 && itemNumbers != null) {
                        g.drawString(String.valueOf((int) itemNumbers[item]), x + width - 3, lineY, 24);
                    }
                    g.drawString(itemLines[item][k], textX, lineY, 20);
                    lineY += lineHeight;
                    k++;
                }
                if (item == selectedItem) {
                    g.setColor(16777215);
                }
                top += itemHeight;
            } else {
                lineY += itemHeight;
                top += itemHeight;
            }
            item++;
        }
        if (height < itemsHeight) {
            paintScrollbar(g, x, y, width, height);
        }
    }

    private static void paintScrollbar(Graphics g, int x, int y, int width, int height) {
        if (itemsHeight == 0) {
            return;
        }
        int barWidth = 2;
        int barX = x + width + 1;
        int barTop = y;
        int barHeight = height;
        g.setClip(barX - 1, barTop - 2, barWidth + 3, barHeight + 4);
        paintFrame(g, barX - 1, barTop - 1, barWidth + 1, barHeight + 1);
        g.setClip(barX, barTop, barWidth, barHeight);
        int thumbOffset = (itemScroll * barHeight) / itemsHeight;
        int thumbHeight = ((height * barHeight) / itemsHeight) + 1;
        int thumbY = barTop + thumbOffset;
        g.setColor(7196662);
        g.fillRect(barX, thumbY, barWidth, thumbHeight);
    }

    private static void resetDetailScroll() {
        if (detailLines == null || detailLines.length <= 0) {
            return;
        }
        detailScroll = 0;
        int target = detailLines[0].length;
        if (itemLines != null && detailLines.length > 1 && selectedItem < detailLines.length) {
            target = detailLines[selectedItem].length;
        }
        detailScrollMax = lineHeight * target;
    }

    private static void paintDetails(Graphics g, int itemIndex, int x, int y, int width, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(g, x - 1, y - 1, width + 1, height + 1);
        g.setClip(x, y, width, height);
        int lineY = y - detailScroll;
        int textX = x + 4;
        g.setColor(16777215);
        if (detailLines != null && itemIndex < detailLines.length && itemIndex >= 0) {
            String[] lines = null;
            if (screenId != 53 || itemEnabled[selectedItem]) {
                lines = detailLines[itemIndex];
            } else {
                lines = wrapText("法力不够无法使用", font, detailBoxWidth);
            }
            if (lines == null) {
                return;
            }
            g.setFont(font);
            int lineCount = lines.length;
            int usedHeight = 0;
            for (int i = 0; i < lineCount; i++) {
                g.drawString(lines[i], textX, lineY, 20);
                lineY += lineHeight;
                usedHeight += lineHeight;
            }
            paintDetailArrows(g, x, y, width, height, usedHeight);
        }
    }

    private static void paintDetailArrows(Graphics g, int x, int y, int width, int height, int lines) {
        if (lines < height) {
            return;
        }
        int arrowX = x + width;
        int color = g.getColor();
        g.setColor(16773632);
        g.drawString("1", arrowX, y, 24);
        g.drawString("7", arrowX, y + height, 40);
        g.setColor(color);
    }

    private static void scrollDetailUp() {
        detailScroll -= 3;
        if (detailScroll < (-detailBoxHeight)) {
            detailScroll = detailScrollMax;
        }
    }

    private static void scrollDetailDown() {
        detailScroll += 3;
        if (detailScroll > detailScrollMax) {
            detailScroll = -detailBoxHeight;
        }
    }

    private static int selectNextDetail() {
        if (itemLines != null) {
            return 0;
        }
        if (selectedItem < detailLines.length - 1) {
            selectedItem++;
        } else {
            return 0;
        }
        return -1;
    }

    private static void selectPreviousItem() {
        if (itemLines == null) {
            return;
        }
        if (selectedItem <= 0) {
            selectedItem = itemCount - 1;
            if (itemCount <= 1) {
                return;
            }
            itemScroll = (itemOffsets[selectedItem] + itemHeights[selectedItem]) - itemBoxHeight;
            return;
        }
        if (itemHeights[selectedItem] < itemBoxHeight || itemOffsets[selectedItem] >= itemScroll + (itemBoxHeight >> 1)) {
            if (itemHeights[selectedItem - 1] > itemBoxHeight) {
                if (itemScroll > ((itemOffsets[selectedItem - 1] - (itemBoxHeight >> 1)) - 3)) {
                    itemScroll = (itemOffsets[selectedItem] - (itemBoxHeight >> 1)) - 3;
                }
            } else if (itemOffsets[selectedItem - 1] < itemScroll) {
                itemScroll = itemOffsets[selectedItem - 1];
            }
            selectedItem--;
            resetDetailScroll();
            return;
        }
        itemScroll -= 3;
    }

    private static void selectNextItem() {
        if (itemLines == null) {
            return;
        }
        if (itemHeights[selectedItem] <= itemBoxHeight || itemOffsets[selectedItem] + itemHeights[selectedItem] <= itemScroll + (itemBoxHeight >> 1)) {
            if (selectedItem >= itemCount - 1) {
                selectedItem = 0;
                itemScroll = itemOffsets[selectedItem];
                return;
            }
            if (itemHeights[selectedItem + 1] >= itemBoxHeight) {
                if (itemScroll < ((itemOffsets[selectedItem + 1] - (itemBoxHeight >> 1)) + 3)) {
                    itemScroll = (itemOffsets[selectedItem + 1] - (itemBoxHeight >> 1)) + 3;
                }
            } else if (itemOffsets[selectedItem + 1] + itemHeights[selectedItem + 1] > itemScroll + itemBoxHeight) {
                itemScroll = (itemOffsets[selectedItem + 1] + itemHeights[selectedItem + 1]) - itemBoxHeight;
            }
            selectedItem++;
            resetDetailScroll();
            return;
        }
        itemScroll += 3;
    }

    private static int handleKey(int key) {
        switch (key) {
            case KEY_NUM1:
                scrollDetailUp();
                break;
            case KEY_NUM2:
                selectPreviousItem();
                break;
            case KEY_NUM5:
                if (selectNextDetail() == 0) {
                    return selectedItem;
                }
                break;
            case KEY_NUM7:
                scrollDetailDown();
                break;
            case KEY_NUM8:
                selectNextItem();
                break;
        }
        return -1;
    }

    private static void playMidi(String res, int loop) {
        if (!musicOn) {
            return;
        }
        stopMusic();
        try {
            musicStream = GameMIDlet.instance.getClass().getResourceAsStream(res);
            music = Manager.createPlayer(musicStream, "audio/midi");
            music.setLoopCount(loop);
            music.start();
        } catch (Exception e) {
            System.out.println(new StringBuffer("sound ").append(e.toString()).toString());
        }
    }

    private static void playTitleMusic() {
        playMidi("/title.mid", 254);
    }

    private static void playPlayerMusic() {
        playMidi("/player.mid", 254);
    }

    private static void playEnemyMusic() {
        playMidi("/enemy.mid", 254);
    }

    private static void stopMusic() {
        try {
            if (music != null) {
                music.close();
                music = null;
                musicStream = null;
            }
        } catch (Exception e) {
        }
    }
}
