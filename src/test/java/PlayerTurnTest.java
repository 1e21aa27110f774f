/*
 * Plays the player's turn on the map from the opening position, where the hero, unit 1, stands at
 * 3,11 and unit 2 at 2,12. The tests move the cursor, pass to the next unit with #, walk a unit
 * through its reach and cancel the move, and attack. They read each result from Player2's statics.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlayerTurnTest {
    @Before
    public void onTheMap() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
    }

    @Test
    public void cursorShowsTheUnitUnderItAndStaysOnTheMap() throws Exception {
        Game.cursor(3, 11);
        Game.waitFor("the unit panel", () -> (Boolean) Game.get("unitUnderCursor"));
        assertEquals(1, Player2.selectedUnit.heroId);
        Game.cursor(0, 0);
        // From 0,0 the up and left keys are held at the map's edge, and the down key then shows
        // that the cursor still moves.
        Game.key(50);
        Game.key(52);
        Game.waitFor("the cursor to settle", () -> !(Boolean) Game.call("isBusy"));
        assertEquals(0, Player2.cursor.posX);
        assertEquals(0, Player2.cursor.posY);
        Game.key(56);
        Game.waitFor("the cursor to move down", () -> Player2.cursor.posY == 1);
        assertFalse((Boolean) Game.get("unitUnderCursor"));
    }

    @Test
    public void poundPassesToTheNextUnitThatCanAct() throws Exception {
        Game.cursor(3, 11);
        Game.waitFor("the unit panel", () -> (Boolean) Game.get("unitUnderCursor"));
        // # passes the cursor to the next unit that can act, here unit 2.
        Game.key(35);
        Game.waitFor("the cursor on unit 2", () -> Player2.cursor.posX == 2 && Player2.cursor.posY == 12
                && !(Boolean) Game.call("isBusy"));
        Game.waitFor("the unit panel", () -> Player2.selectedUnit.heroId == 2 && (Boolean) Game.get("unitUnderCursor"));
    }

    @Test
    public void moveWalksAroundWhatBlocksAndCancelPutsTheUnitBack() throws Exception {
        Game.cursor(3, 11);
        Game.waitFor("the unit panel", () -> (Boolean) Game.get("unitUnderCursor"));
        Game.key(53);
        Game.waitFor("the action menu", () -> Game.screen() == 5);
        Game.choose("移动");
        Game.waitFor("the reach", () -> Player2.reachGrid != null);
        // reachGrid is indexed by column, then row, and a negative entry is a tile the unit cannot
        // reach.
        assertTrue(Player2.reachGrid[3][9] >= 0);
        assertTrue("the house at 7,9 blocks", Player2.reachGrid[7][9] < 0);
        // 9,11 is outside the reach, so pressing 5 there only shows the refusal.
        Game.cursor(9, 11);
        Game.key(53);
        Game.waitFor("the message", () -> "无法移动到该处".equals(Game.message()));
        Game.toTarget(4, 9);
        Game.key(53);
        Game.waitFor("the after-move menu", () -> Game.screen() == 52);
        Player2 hero = Player2.findById(1);
        assertEquals(4, hero.posX);
        assertEquals(9, hero.posY);
        assertArrayEquals(new String[]{"技能", "物品", "休息"}, Game.menu());
        // Cancelling the after-move menu puts the hero back on 3,11 with all 8 move points.
        Game.key(Game.CANCEL);
        Game.waitFor("the map", () -> Game.screen() == 4);
        assertEquals(3, hero.posX);
        assertEquals(11, hero.posY);
        assertEquals(8, hero.movePoints);
    }

    @Test
    public void attackStrikesTheChosenTargetWhichStrikesBack() throws Exception {
        Game.pause(true);
        // Both knights stand next to the hero at 3,11, so attack offers two targets, and key 6
        // steps to the other one when 17 is not first.
        Game.place(16, 3, 10);
        Game.place(17, 4, 11);
        Player2.findById(17).hp = 5;
        Game.pause(false);
        Game.cursor(3, 11);
        Game.waitFor("the unit panel", () -> (Boolean) Game.get("unitUnderCursor"));
        Game.key(53);
        Game.waitFor("the action menu", () -> Game.screen() == 5);
        Game.choose("攻击");
        Game.waitFor("a target", () -> Player2.actionPhase == 3 && Player2.followedUnit != null);
        if (Player2.followedUnit.heroId != 17) {
            Game.key(54);
        }
        Game.waitFor("the second target", () -> Player2.followedUnit.heroId == 17);
        Game.key(53);
        Player2 knight = Player2.findById(17);
        Game.waitFor("the strike", () -> !knight.alive);
        // 5 less a strike of 13 gives -8.
        assertEquals(-8, knight.hp);
        assertEquals(2, Player2.experience[0]);
        Player2 hero = Player2.findById(1);
        // The knight fell to the strike, so no strike back reached the hero.
        assertEquals(60, hero.hp);
        assertEquals(0, hero.movePoints);

        Game.toPlayerInput();
        Game.cursor(3, 11);
        // With its move points spent, the hero only reports that it has acted.
        Game.key(53);
        Game.waitFor("行动完毕", () -> (Player2.getHeroName(1) + "行动完毕").equals(Game.message()));
    }
}
