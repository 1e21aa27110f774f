/*
 * Drives the title menu: the sound toggle, the cursor wrapping round, and the help and about
 * texts, which open as Forms and close back to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void startsAtTheTitleMenuWhereSoundSwitches() throws Exception {
        Game.start();
        assertArrayEquals(new String[]{"新游戏", "声音:开", "帮助", "关于", "退出"}, Game.menu());
        Game.choose("声音");
        Game.waitFor("声音:关", () -> "声音:关".equals(Game.menu()[1]));
        Game.key(53);
        // A second 5 on the same item switches the sound back on.
        Game.waitFor("声音:开", () -> "声音:开".equals(Game.menu()[1]));
        Game.key(50);
        Game.key(50);
        // From 声音 at index 1, two presses of up pass 0 and wrap to 退出 at 4.
        Game.waitFor("the cursor to wrap round", () -> (Byte) Game.get("menuIndex") == 4);
    }

    @Test
    public void helpAndAboutOpenTheirTextsAndComeBack() throws Exception {
        for (String item : new String[]{"帮助", "关于"}) {
            Game.start();
            Game.choose(item);
            Display display = Display.getDisplay(GameMIDlet.instance);
            Game.waitFor("the " + item + " text", () -> display.getCurrent() instanceof Form);
            Form form = (Form) display.getCurrent();
            assertEquals(item, form.getTitle());
            // The Form's 返回 reaches the canvas through the shared listener as its leftCommand.
            Game.onEventThread(() -> GameMIDlet.commandListener.commandAction((Command) Game.get("leftCommand"), form));
            Game.waitFor("the title menu", () -> display.getCurrent() == GameMIDlet.canvas && Game.screen() == 2);
        }
    }
}
