/*
 * Covers the pause menu that the right soft key opens on the map: saving and loading a battle,
 * replaying a chapter, and keeping the sound setting. Every test starts on the map at the player's
 * input after a new game. pauseMenu and backToTheMap wrap the key sequences that lead into and out
 * of the menu, and state is changed only while the game loop is paused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class PauseAndSaveTest {
    @Before
    public void onTheMap() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
    }

    private static void pauseMenu() throws Exception {
        Game.toPlayerInput();
        Game.key(Game.MENU);
        Game.waitFor("the pause menu", () -> Game.screen() == 6);
    }

    private static void backToTheMap() throws Exception {
        // A load passes through the shop like a new chapter, so the same two 离开 steps that
        // newGameOnMap takes lead back to the map.
        Game.choose("离开");
        Game.choose("离开");
        Game.toPlayerInput();
    }

    @Test
    public void pauseMenuResumesShowsTheGoalHelpsAndReturnsToTheTitle() throws Exception {
        pauseMenu();
        // The items are joined into one string so that 声音 also matches the item that carries its
        // setting, such as 声音:开.
        String menu = java.util.Arrays.toString(Game.menu());
        for (String item : new String[]{"恢复游戏", "胜利条件", "保存进度", "重玩本关", "声音", "帮助", "返回标题"}) {
            assertTrue(menu, menu.contains(item));
        }
        Game.choose("恢复游戏");
        Game.waitFor("the map", () -> Game.screen() == 4);
        pauseMenu();
        Game.choose("胜利条件");
        Game.waitFor("the goal", () -> Game.screen() == 26);
        assertTrue(Game.menu()[0].startsWith("胜利条件：全灭"));
        Game.key(53);
        pauseMenu();
        Game.choose("帮助");
        Display display = Display.getDisplay(GameMIDlet.instance);
        Game.waitFor("the help text", () -> display.getCurrent() instanceof Form);
        // The Form's 返回 is delivered to the shared listener as the canvas's leftCommand, on the
        // event thread as the soft keys are.
        Game.onEventThread(() -> GameMIDlet.commandListener.commandAction((javax.microedition.lcdui.Command) Game.get("leftCommand"), display.getCurrent()));
        Game.waitFor("the pause menu", () -> Game.screen() == 6 && display.getCurrent() == GameMIDlet.canvas);
        Game.choose("返回标题");
        // 返回标题 asks first, and 取消 keeps the battle and goes back to the pause menu.
        assertArrayEquals(new String[]{"确定", "取消"}, Game.menu());
        Game.choose("取消");
        Game.waitFor("the pause menu", () -> Game.screen() == 6);
        Game.choose("返回标题");
        Game.choose("确定");
        Game.waitFor("the title menu", () -> Game.screen() == 2);
    }

    @Test
    public void aSavedBattleComesBackAsItStood() throws Exception {
        Player2 hero = Player2.findById(1);
        Game.pause(true);
        Game.place(1, 5, 10);
        hero.hp = 33;
        hero.energy = 4;
        Player2.money = 7;
        Player2.itemCounts[2] = 5;
        Player2.turnNumber = 2;
        Game.pause(false);
        pauseMenu();
        Game.choose("保存进度");
        // 105 is the 保存完毕 screen, which gives way to the map by itself.
        Game.waitFor("保存完毕", () -> Game.screen() == 105);
        Game.waitFor("the map", () -> Game.screen() == 4);

        // Everything that was saved is changed here, so the checks after loading can pass only if
        // the save brought it back.
        Game.pause(true);
        Game.place(1, 3, 11);
        hero.hp = 60;
        Player2.money = 50;
        Player2.itemCounts[2] = 0;
        Game.pause(false);
        pauseMenu();
        Game.choose("返回标题");
        Game.choose("确定");
        Game.waitFor("the title menu", () -> Game.screen() == 2);
        // With a save stored, 读取进度 heads the title menu.
        assertArrayEquals(new String[]{"读取进度", "新游戏", "声音:开", "帮助", "关于", "退出"}, Game.menu());
        Game.choose("读取进度");
        Game.waitFor("the shop hint", () -> Game.screen() == 24);
        Game.key(53);
        backToTheMap();
        Player2 loaded = Player2.findById(1);
        assertEquals(5, loaded.posX);
        assertEquals(10, loaded.posY);
        assertEquals(33, loaded.hp);
        assertEquals(4, loaded.energy);
        assertEquals(7, Player2.money);
        assertEquals(5, Player2.itemCounts[2]);
        assertEquals(2, Player2.turnNumber);
        // toPlayerInput takes the first option of the opening choice, which gives two 回复药
        // (UnitActionTest sees 2), so playing the opening again would make it 4.
        assertFalse("the opening is not played again", Player2.itemCounts[0] == 4);
    }

    @Test
    public void replayStartsTheChapterAgainWithThePartyAsItBegan() throws Exception {
        Game.pause(true);
        Player2.money = 3;
        Player2.itemCounts[14] = 1;
        Player2.experience[0] = 30;
        Game.pause(false);
        pauseMenu();
        Game.choose("重玩本关");
        Game.waitFor("the shop hint", () -> Game.screen() == 24);
        // The 3 money, item 14 and 30 experience set above are all undone.
        assertEquals(20, Player2.money);
        assertEquals(0, Player2.itemCounts[14]);
        assertEquals(0, Player2.experience[0]);
        assertEquals(1, (byte) (Byte) Game.get("chapter"));
    }

    @Test
    public void theSoundSettingIsKeptForTheNextStart() throws Exception {
        pauseMenu();
        Game.choose("声音");
        Game.waitFor("声音:关", () -> java.util.Arrays.asList(Game.menu()).contains("声音:关"));
        Game.pause(true);
        // musicOn is set to true first, so only createDefaultSave can bring back the off that the
        // toggle stored.
        Game.set("musicOn", true);
        Game.call("createDefaultSave");
        Game.pause(false);
        assertFalse((Boolean) Game.get("musicOn"));
    }
}
