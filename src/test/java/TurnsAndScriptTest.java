/*
 * Follows the flow around the player's turns: the enemy turn and the start of the next round, the
 * opening script with its choice, find, reinforcements and victory, scripted moves queued as
 * events, and the defeat when the leader falls. messages collects the texts shown while a wait
 * runs, so a test can check afterwards what the turn announced.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TurnsAndScriptTest {
    /**
     * Each distinct text is kept once, in the order it was first seen; a text shown only between
     * two 30 ms polls would be missed.
     */
    private static Vector messages(Game.Check until) throws Exception {
        Vector seen = new Vector();
        Game.waitFor("the turn", () -> {
            String text = Game.message();
            if (text != null && !seen.contains(text)) {
                seen.addElement(text);
            }
            return until.ok();
        });
        return seen;
    }

    @Test
    public void enemiesActInTheirTurnThenTheNextRoundBeginsWithStatusTicks() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
        Player2 hero = Player2.findById(1);
        Player2 priest = Player2.findById(31);
        Player2 mage = Player2.findById(26);
        Game.pause(true);
        Game.place(16, 3, 10);
        Game.place(17, 14, 13);
        Game.place(31, 13, 4);
        mage.hp = 5;
        hero.poisonTurns = 3;
        Game.pause(false);
        Game.select(1);
        // 结束 hands the turn to the enemies.
        Game.choose("结束");
        Vector seen = messages(() -> Player2.turnNumber == 2 && !(Boolean) Game.call("isBusy") && Game.screen() == 4);
        assertTrue(seen.toString(), seen.contains("轮到敌方"));
        assertTrue(seen.toString(), seen.contains("轮到我方\n第2回合"));
        // Knight 16 stands next to the hero at 3,11: 60 less its strike of 13, less 5 from the
        // poison.
        assertEquals("the knight struck 15 - 2, the poison took 5", 60 - 13 - 5, hero.hp);
        assertEquals(2, hero.poisonTurns);
        // The mage was at 5, and the priest placed at 13,4 healed it to 20, its most, for 12 mana.
        assertEquals("the priest healed its mage up to its most", 20, mage.hp);
        assertEquals(60 - 12, priest.energy);
    }

    @Test
    public void theScriptsChoiceConditionsAndVictoryRunTheirBranches() throws Exception {
        Game.newGameOnMap();
        Game.waitFor("the first dialog", () -> Game.screen() == 22);
        assertEquals(Player2.findById(36), Player2.followedUnit);
        // The script keeps the game busy or a dialog open, so toPlayerInput would not stop here.
        assertTrue((Boolean) Game.call("isBusy") || Player2.dialogOpen);
        Game.paging("the choice", () -> Game.screen() == 21);
        assertArrayEquals(new String[]{"迎战帝国军", "先稳住阵脚"}, Game.menu());
        Game.key(56);
        // Key 8 and then 5 pick the second option, 先稳住阵脚.
        Game.key(53);
        Game.toPlayerInput();
        assertEquals("the second branch gives 精神水", 2, Player2.itemCounts[2]);
        assertEquals(0, Player2.itemCounts[0]);

        Game.pause(true);
        // Placing the hero on 6,7 sets off the area's find, item 20.
        Game.place(1, 6, 7);
        Game.pause(false);
        Game.paging("the area's find", () -> Player2.itemCounts[20] == 1);

        Game.pause(true);
        // Turn 3 brings units 18 and 22 in as reinforcements.
        Player2.turnNumber = 3;
        Game.pause(false);
        Game.paging("the reinforcements", () -> Player2.findById(18).alive && Player2.findById(22).alive);

        Game.toPlayerInput();
        Game.pause(true);
        // Every unit of kind 0 and faction 1 is marked dead, which brings on the epilogue.
        for (int i = 0; i < Player2.players.size(); i++) {
            Player2 unit = (Player2) Player2.players.elementAt(i);
            if (unit.kind == 0 && unit.faction == 1) {
                unit.hp = 0;
                unit.alive = false;
            }
        }
        Game.pause(false);
        Game.paging("the epilogue", () -> Game.screen() == 23);
        assertTrue(Game.message().startsWith("艾尔文一行击退了利昂的追兵"));
        int left = Player2.textTimer;
        Thread.sleep(300);
        // textTimer counts down while the epilogue scrolls.
        assertTrue("it scrolls", Player2.textTimer < left);
        // The right soft key skips the epilogue and goes to the next chapter's shop hint.
        Game.key(Game.MENU);
        Game.waitFor("the next chapter", () -> Game.screen() == 24);
        assertEquals(2, (byte) (Byte) Game.get("chapter"));
    }

    @Test
    public void aScriptedMoveInTakesOnlyItsOwnLegs() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
        Player2 hero = Player2.findById(1);
        Player2 knight = Player2.findById(3);
        Game.pause(true);
        // event 27: type, delay, value, the unit, the tile it walks to
        ActionEvent.queue.addElement(ActionEvent.parse(new byte[]{27, 0, 0, 0, 0, 1, 3, 9, 0, 0}));
        ActionEvent.queue.addElement(ActionEvent.parse(new byte[]{27, 0, 0, 0, 0, 3, 6, 12, 0, 0}));
        Game.pause(false);
        Game.waitFor("the moves", () -> hero.posY == 9 && knight.posX == 6 && !(Boolean) Game.call("isBusy"));
        assertEquals(3, hero.posX);
        // 3,9 lies straight above the hero's 3,11, and the knight already stands on row 12, so
        // each unit walks only the legs its own target needs.
        assertEquals("the knight's move has no leg up or down", 12, knight.posY);
    }

    @Test
    public void theLeadersFallEndsTheGameAndTheTitleMenuFollows() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
        Game.pause(true);
        // hp 0 alone, with alive left as it is, is enough for the loop to end the game with state
        // 4.
        Player2.findById(1).hp = 0;
        Game.pause(false);
        Game.waitFor("游戏结束", () -> Game.screen() == 11 && (Byte) Game.get("endState") == 4);
        Game.waitFor("the title menu", () -> Game.screen() == 2);
    }
}
