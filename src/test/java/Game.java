import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

// Runs the MIDlet in MicroEmulator's headless device (in-memory RMS) and plays it through its keys.
final class Game {
    /**
     * The soft keys go to key() as commands, not key codes: MENU is rightCommand and CANCEL is
     * leftCommand.
     */
    static final int CANCEL = 2;
    static final int MENU = 1;

    /**
     * The emulator is launched once per JVM, because the canvas is static. Later tests reuse it
     * and are brought back to the title menu.
     */
    static void start() throws Exception {
        if (GameMIDlet.canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        }
        // Screens 0 and 1 come before the title.
        waitFor("the game's start", () -> screen() > 1);
        // A test that ended elsewhere leaves queued commands, events and flags behind. These are
        // cleared with the loop paused, and the title is reopened on the event thread.
        if (screen() != 2) {
            pause(true);
            ((java.util.Vector) get("commandQueue")).removeAllElements();
            ActionEvent.queue.removeAllElements();
            Player2.dialogOpen = false;
            Player2.actionPhase = 0;
            set("actionDone", false);
            set("menuIndex", (byte) 0);
            onEventThread(() -> {
                call("onReturnToTitle");
                // After a help or about Form, the canvas must be made current again.
                if (!GameMIDlet.canvas.isShown()) {
                    javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.canvas);
                }
            });
            pause(false);
        }
        waitFor("the title menu", Game::titleMenu);
    }

    // the title menu is built: the screen, then its items up to 退出, 声音 with its setting
    static boolean titleMenu() {
        String[] items = (String[]) get("menuItems");
        return screen() == 2 && items != null && "退出".equals(items[items.length - 1])
                && !java.util.Arrays.asList(items).contains("声音");
    }

    /**
     * Reads a static field of GameCanvas by name. Any reflective failure is rethrown unchecked.
     */
    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The value must box the field's own type: a byte field needs a Byte, hence the (byte) casts
     * at the call sites.
     */
    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The method is matched on name and argument count only, so the first overload with that count
     * wins. It is invoked as static.
     */
    static Object call(String name, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // No method with that name and argument count was found.
        throw new IllegalArgumentException(name);
    }

    static int screen() {
        return (Integer) get("screenId");
    }

    // the title menu's items, or the first line of each item of the open panel
    static String[] menu() throws Exception {
        if (screen() == 2) {
            waitFor("the title menu", Game::titleMenu);
            return (String[]) get("menuItems");
        }
        String[][] lines = (String[][]) get("itemLines");
        String[] items = new String[lines.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = lines[i][0];
        }
        return items;
    }

    // a phone key (50 '2', 52 '4', 53 '5', 54 '6', 56 '8', 35 '#'), or MENU / CANCEL for the soft keys
    static void key(int code) throws Exception {
        // The soft keys act through commandAction on the event thread. Other keys are pressed and
        // released on the canvas.
        if (code == MENU || code == CANCEL) {
            Command c = (Command) get(code == MENU ? "rightCommand" : "leftCommand");
            onEventThread(() -> GameMIDlet.canvas.commandAction(c, GameMIDlet.canvas));
        } else {
            GameMIDlet.canvas.keyPressed(code);
            GameMIDlet.canvas.keyReleased(code);
        }
        // The 150 ms gives the game loop time to take the key before the next step.
        Thread.sleep(150);
    }

    // walks a list menu to the item that starts with label and selects it
    static void choose(String label) throws Exception {
        // At most 12 steps down. An absent item fails with the menu and the screen in the message.
        for (int i = 0; i < 12; i++) {
            String[] items = menu();
            int at = selected();
            // A prefix match, so "声音" finds "声音:开" and "木剑" finds "木剑(装)".
            if (items[at].startsWith(label)) {
                key(53);
                return;
            }
            key(56);
            // Waiting for the index to change keeps a stale read from pressing 8 twice.
            waitFor("the next item", () -> selected() != at);
        }
        throw new AssertionError("no menu item " + label + " in " + java.util.Arrays.toString(menu()) + " (screen " + screen() + ")");
    }

    static int selected() {
        // The title menu keeps a byte index and the panels an int one.
        return screen() == 2 ? (Byte) get("menuIndex") : (Integer) get("selectedItem");
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 30 ms for up to 20 s, and the timeout message names the current screen.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(30);
        }
    }

    // waits, paging through the dialogs that come up meanwhile
    static void paging(String what, Check check) throws Exception {
        waitFor(what, () -> {
            // Only dialogs (22) are paged. Any other screen is left alone.
            if (screen() == 22) {
                key(53);
            }
            return check.ok();
        });
    }

    // pages through dialogs and choices (first option) until the map waits for the player's input
    static void toPlayerInput() throws Exception {
        waitFor("the player's input", () -> {
            int s = screen();
            // On a dialog (22) or a choice (21), 5 takes the first option.
            if (s == 22 || s == 21) {
                GameMIDlet.canvas.keyPressed(53);
                GameMIDlet.canvas.keyReleased(53);
                Thread.sleep(80);
                return false;
            }
            // Player input means: the map, side 0, action phase 0, nothing busy, and the turn's
            // action not yet done.
            return s == 4 && ((Byte) get("currentSide")) == 0 && Player2.actionPhase == 0 && !(Boolean) call("isBusy")
                    && !(Boolean) get("actionDone");
        });
    }

    // from the title menu: 新游戏, the shop hint, the shop, 离开, the opening script
    static void newGameOnMap() throws Exception {
        start();
        choose("新游戏");
        waitFor("the shop hint", () -> screen() == 24);
        key(53);
        choose("离开");
        // The second 离开 is chosen on the screen that the first one opens.
        choose("离开");
        waitFor("the map", () -> screen() == 4 || screen() == 22);
    }

    // puts the cursor on a tile, as the arrow keys leave it
    static void cursor(int x, int y) throws Exception {
        pause(true);
        Player2.setCursor((byte) x, (byte) y);
        set("cursorMoved", true);
        pause(false);
    }

    // moves the cursor with the arrow keys onto a tile
    static void toTarget(int x, int y) throws Exception {
        while (Player2.cursor.posX != x || Player2.cursor.posY != y) {
            waitFor("the map", () -> screen() == 4 && !Player2.dialogOpen && !(Boolean) call("isBusy"));
            int px = Player2.cursor.posX;
            int py = Player2.cursor.posY;
            // One step at a time, x before y: 6 moves right, 4 left, 8 down, 2 up.
            key(px < x ? 54 : px > x ? 52 : py < y ? 56 : 50);
            // A key pressed while the game is busy could be lost, so each step is awaited. An
            // unreachable tile fails on the 20 s timeout.
            waitFor("the cursor step", () -> (Player2.cursor.posX != px || Player2.cursor.posY != py)
                    && !(Boolean) call("isBusy"));
        }
    }

    // 5 on a unit of the player's: its action menu
    static void select(int id) throws Exception {
        Player2 unit = Player2.findById(id);
        cursor(unit.posX, unit.posY);
        waitFor("the unit panel", () -> Player2.selectedUnit == unit && (Boolean) get("unitUnderCursor"));
        key(53);
        waitFor("the action menu", () -> screen() == 5);
    }

    static void place(int id, int x, int y) {
        Player2 unit = Player2.findById(id);
        unit.posX = (byte) x;
        unit.posY = (byte) y;
        // Tiles are 16 pixels, so tile 5 is pixel 80. The tile and pixel positions are set
        // together.
        unit.pixelX = x << 4;
        unit.pixelY = y << 4;
    }

    // the text of the last message or dialog
    static String message() {
        return Player2.shownText == null ? null : Player2.shownText.name;
    }

    // runs a step on the host's event thread and waits for it: the host's repaint queue is not safe to
    // touch from another thread while that thread paints, and the commands' screen changes touch it
    static void onEventThread(Runnable step) throws Exception {
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(step, null);
        javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).callSerially(task);
        // Waits at most 20 s. An exception in the step is rethrown wrapped.
        task.get(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    // stops the game loop while a test sets up its case
    static void pause(boolean on) throws Exception {
        GameCanvas.paused = on;
        // The flag is followed by a pause, so a frame already under way can end before the caller
        // changes state.
        Thread.sleep(150);
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
