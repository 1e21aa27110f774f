/*
 * Drives the shop between chapters and the change of chapter by pressing keys on the running game.
 * Each test starts in the shop that a new game opens on, which the setup reaches through the
 * loading bar and the shop hint. Any state a test presets is written to Player2's statics only
 * while the game loop is paused, so the loop never acts on half a case.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ChapterAndShopTest {
    @Before
    public void inTheShop() throws Exception {
        Game.start();
        Game.choose("新游戏");
        Game.waitFor("the loading bar", () -> Game.screen() == 9);
        Game.waitFor("the shop hint", () -> Game.screen() == 24);
        // At the shop hint the right soft key reads 确定, and key 5 is what leaves the hint.
        assertEquals("确定", ((javax.microedition.lcdui.Command) Game.get("rightCommand")).getLabel());
        Game.key(53);
        Game.waitFor("the shop", () -> Game.screen() == 12);
        assertArrayEquals(new String[]{"购买", "出售", "装备", "离开"}, Game.menu());
    }

    @Test
    public void buyingCostsMoneyAndTooLittleBuysNothing() throws Exception {
        Game.choose("购买");
        assertArrayEquals(new String[]{"回复药", "木剑", "檀木杖", "木弓", "铜之铠", "紫衣法袍"}, Game.menu());
        Game.choose("回复药");
        Game.choose("购买");
        Game.waitFor("the potion", () -> Player2.itemCounts[0] == 1);
        // The replay test finds chapter 1 opening with 20 money, so one 回复药 costs 2 here.
        assertEquals(18, Player2.money);
        Game.pause(true);
        // 1 is less than the 2 a 回复药 costs.
        Player2.money = 1;
        Game.pause(false);
        Game.waitFor("the buy list", () -> Game.screen() == 14);
        Game.choose("回复药");
        // The sleep gives the game loop time to act on the 5. After it the buy list (14) is still
        // open and no potion was added.
        Thread.sleep(300);
        assertEquals(14, Game.screen());
        assertEquals(1, Player2.itemCounts[0]);
    }

    @Test
    public void sellingPaysAndWhatIsNotForSaleStays() throws Exception {
        Game.pause(true);
        Player2.itemCounts[0] = 1;
        Player2.itemCounts[10] = 1;
        Game.pause(false);
        Game.choose("出售");
        assertArrayEquals(new String[]{"回复药", "圣剑兰古莉萨"}, Game.menu());
        Game.choose("圣剑兰古莉萨");
        // Choosing the sword that can't be sold leaves the screen at 15, and its count stays at 1.
        assertEquals(15, Game.screen());
        Game.choose("回复药");
        Game.choose("出售");
        Game.waitFor("the sale", () -> Player2.itemCounts[0] == 0);
        // 20 plus the 1 paid for the single 回复药.
        assertEquals(21, Player2.money);
        assertEquals(1, Player2.itemCounts[10]);
    }

    @Test
    public void thePartyIsEquippedWithinItsClassesAndLeavingStartsTheBattle() throws Exception {
        Game.pause(true);
        Player2.itemCounts[4] = 1;
        Game.pause(false);
        Game.choose("装备");
        Game.choose("杰西卡");
        Game.choose("木剑");
        // Choosing the sword for the mage leaves the screen at 19.
        assertEquals("a mage takes no sword", 19, Game.screen());
        Game.key(Game.CANCEL);
        Game.waitFor("the party", () -> Game.screen() == 18);
        Game.choose("艾尔文");
        Game.choose("木剑");
        Game.choose("装备");
        // The hero's attack of 15 plus the sword's 1.
        Game.waitFor("the sword on", () -> Player2.findById(1).attackPower == 16);
        Game.key(Game.CANCEL);
        Game.key(Game.CANCEL);
        Game.waitFor("the shop", () -> Game.screen() == 12);
        Game.choose("离开");
        Game.choose("离开");
        // The map comes up as screen 4, or as 22 when a dialog opens first.
        Game.waitFor("the map", () -> Game.screen() == 4 || Game.screen() == 22);
        Game.toPlayerInput();
        assertEquals(Player2.findById(1), Player2.selectedUnit);
    }

    @Test
    public void pastTheLastChapterTheLegendEndsAndTheTitleMenuFollows() throws Exception {
        Game.pause(true);
        // nextChapter from chapter 2 leads to end state 5 and then to the title menu.
        Game.set("chapter", (byte) 2);
        Game.call("nextChapter");
        Game.pause(false);
        Game.waitFor("传说终结了", () -> Game.screen() == 11 && (Byte) Game.get("endState") == 5);
        Game.waitFor("the title menu", () -> Game.screen() == 2);
    }
}
