/*
 * Checks single game rules by setting up a case while the game loop is paused, some of them by
 * calling into the canvas directly: the damage floor and the strike back, buffs running out, and
 * an enemy's choice of action.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    @Before
    public void onTheMap() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
    }

    @Test
    public void aStrikeTakesAtLeastOneAndTheTargetStrikesBack() throws Exception {
        Player2 hero = Player2.findById(1);
        Player2 knight = Player2.findById(16);
        Game.pause(true);
        Game.place(16, 3, 10);
        knight.defense = 20;
        Game.pause(false);
        Game.select(1);
        Game.choose("攻击");
        Game.waitFor("the target", () -> Player2.followedUnit == knight);
        Game.key(53);
        Game.waitFor("the strike back", () -> hero.hp < 60);
        // The hero's attack of 15 does not get past defence 20, so the strike takes the floor of
        // one, and the knight's answer takes 13.
        assertEquals(29, knight.hp);
        assertEquals(60 - 13, hero.hp);
        assertEquals(1, Player2.experience[0]);
    }

    @Test
    public void buffsWearOffGivingBackWhatTheyGave() throws Exception {
        Player2 knight = Player2.findById(3);
        Game.pause(true);
        knight.attackPower = 20;
        knight.attackBuffTurns = 4;
        knight.defense = 4;
        knight.defenseBuffTurns = 4;
        knight.maxMove = 6;
        // A negative count lowers the stat: as it runs out, the 2 taken from maxMove comes back (6
        // to 8), just as the 5 and 1 given to attack and defence go.
        knight.moveBuffTurns = -4;
        for (int turn = 0; turn < 4; turn++) {
            Game.call("applyStatusEffects");
        }
        Game.pause(false);
        assertEquals(15, knight.attackPower);
        assertEquals(3, knight.defense);
        assertEquals(8, knight.maxMove);
        // Only the sum of the three counts is checked.
        assertEquals(0, knight.attackBuffTurns + knight.defenseBuffTurns + knight.moveBuffTurns);
    }

    @Test
    public void anEnemyKnightCastsNoDefenceWithoutTheManaForIt() throws Exception {
        Player2 knight = Player2.findById(16);
        Game.pause(true);
        knight.level = 1;
        knight.energy = 4;
        knight.target = Player2.findById(1);
        Player2.selectedUnit = knight;
        // 16 columns of 14 rows, all -1, so nothing is in reach.
        Player2.reachGrid = new byte[16][14];
        for (byte[] column : Player2.reachGrid) {
            java.util.Arrays.fill(column, (byte) -1);
        }
        int done = (Integer) Game.call("chooseAction", knight);
        // The events chooseAction queued and the grid set above are both cleared before the loop
        // runs again.
        ActionEvent.queue.removeAllElements();
        Player2.reachGrid = null;
        Game.pause(false);
        assertEquals("nothing in reach and no 法 for 防御: it rests", 2, done);
    }
}
