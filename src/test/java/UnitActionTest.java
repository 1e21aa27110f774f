/*
 * Covers the action menu of a unit on the map: skills and their mana, a heal on an ally, frozen
 * and sleeping units, items used, equipped and discarded, rest, and a level up. Every test starts
 * at the player's input after a new game and presets stats or item counts while the game loop is
 * paused. experience and equippedItems are indexed by unit, index 0 for the hero and 2 for unit 3.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UnitActionTest {
    @Before
    public void onTheMap() throws Exception {
        Game.newGameOnMap();
        Game.toPlayerInput();
    }

    @Test
    public void skillListFollowsClassLevelAndMana() throws Exception {
        Player2 hero = Player2.findById(1);
        Game.pause(true);
        hero.level = 2;
        hero.energy = 10;
        Game.pause(false);
        Game.select(1);
        Game.choose("技能");
        Game.waitFor("the skill list", () -> Game.screen() == 53);
        assertArrayEquals(new String[]{"连击", "冰冻"}, Game.menu());
        // 连击 costs 8 and 冰冻 15, so at 10 mana only 连击 is enabled.
        assertArrayEquals(new byte[]{8, 15}, (byte[]) Game.get("menuCounts"));
        assertArrayEquals(new boolean[]{true, false}, (boolean[]) Game.get("itemEnabled"));
        Game.key(56);
        // The down key and 5 pick the disabled 冰冻, which leaves the list open.
        Game.key(53);
        Thread.sleep(300);
        assertEquals("冰冻 wants more 法 than the hero has", 53, Game.screen());
    }

    @Test
    public void healAppliesToAnAllyAndRefusesAnEmptyTile() throws Exception {
        Player2 hero = Player2.findById(1);
        Player2 priest = Player2.findById(5);
        Game.pause(true);
        hero.hp = 20;
        Game.pause(false);
        Game.select(5);
        Game.choose("技能");
        Game.waitFor("the skill list", () -> Game.screen() == 53);
        Game.choose("祈祷");
        Game.waitFor("the skill's range", () -> Player2.actionPhase == 6 && Game.screen() == 4);
        // 2,10 holds no unit, so the skill is refused and the priest may aim again.
        Game.toTarget(2, 10);
        Game.key(53);
        Game.waitFor("the refusal", () -> "无法对此目标施加该技能".equals(Game.message()));
        Game.toTarget(3, 11);
        Game.key(53);
        // 20 plus the 30 that 祈祷 heals; the cast also uses up the priest's move.
        Game.waitFor("the heal", () -> hero.hp == 50);
        assertEquals(48, priest.energy);
        assertEquals(0, priest.movePoints);
    }

    @Test
    public void frozenUnitsCannotUseSkillsAndSleepingOnesOnlyRest() throws Exception {
        Game.pause(true);
        Player2.findById(2).freezeTurns = 2;
        Player2.findById(3).sleepTurns = 2;
        Game.pause(false);
        Game.select(2);
        Game.choose("技能");
        Game.waitFor("the skill list", () -> Game.screen() == 53);
        // A frozen unit's skill list holds only this line.
        assertArrayEquals(new String[]{"此人中了冰冻无法使用技能"}, (String[]) Game.get("menuItems"));
        Game.key(Game.CANCEL);
        Game.waitFor("the action menu", () -> Game.screen() == 5);
        // The second cancel closes the action menu as well.
        Game.key(Game.CANCEL);
        Game.toPlayerInput();
        Game.select(3);
        // A sleeping unit is offered only rest or back.
        assertArrayEquals(new String[]{"休息", "返回"}, Game.menu());
    }

    @Test
    public void potionsRestoreAndAreUsedUp() throws Exception {
        Player2 hero = Player2.findById(1);
        Game.pause(true);
        hero.hp = 30;
        Game.pause(false);
        // toPlayerInput took the opening's first option, which gives two 回复药.
        assertEquals("the opening choice gave two", 2, Player2.itemCounts[0]);
        Game.select(1);
        Game.choose("物品");
        Game.choose("使用物品");
        Game.waitFor("the item list", () -> Game.screen() == 55);
        Game.choose("回复药");
        Game.choose("使用");
        // 30 plus 20 from one 回复药.
        Game.waitFor("the potion", () -> hero.hp == 50);
        assertEquals(1, Player2.itemCounts[0]);
    }

    @Test
    public void equipmentGoesOnAndOffWithinTheClassRules() throws Exception {
        Player2 hero = Player2.findById(1);
        Game.select(1);
        Game.choose("物品");
        Game.choose("装备物品");
        Game.waitFor("the equipment list", () -> Game.screen() == 56);
        // With nothing to equip, the first detail line says so.
        assertArrayEquals(new String[]{"没有物品可装备"}, ((String[][]) Game.get("detailLines"))[0]);
        Game.key(Game.CANCEL);
        // Three cancels leave the equipment list and both menus.
        Game.key(Game.CANCEL);
        Game.key(Game.CANCEL);
        Game.pause(true);
        Player2.itemCounts[4] = 1;
        // 4 is the 木剑 and 7 the 檀木杖, as the list below shows them.
        Player2.itemCounts[7] = 1;
        Game.pause(false);
        Game.toPlayerInput();
        Game.select(1);
        Game.choose("物品");
        Game.choose("装备物品");
        Game.choose("檀木杖");
        // The staff is refused, and the list stays open.
        assertEquals("a staff is for mages and priests", 56, Game.screen());
        Game.choose("木剑");
        Game.choose("装备");
        Game.waitFor("the sword on", () -> hero.attackPower == 16);
        // The hero's first slot holds item 4, and the stock falls from 1 to 0.
        assertEquals(4, Player2.equippedItems[0][0]);
        assertEquals(0, Player2.itemCounts[4]);
        Game.waitFor("the equipment list", () -> Game.screen() == 56);
        // An equipped item is listed with (装) after its name.
        Game.choose("木剑(装)");
        Game.choose("卸下");
        Game.waitFor("the sword off", () -> hero.attackPower == 15);
        assertEquals(1, Player2.itemCounts[4]);
    }

    @Test
    public void discardRefusesWhatCannotBeSoldOrThrownAway() throws Exception {
        Game.pause(true);
        Player2.itemCounts[10] = 1;
        Game.pause(false);
        Game.select(1);
        Game.choose("物品");
        Game.choose("抛弃物品");
        Game.waitFor("the discard list", () -> Game.screen() == 57);
        Game.choose("圣剑兰古莉萨");
        assertEquals(57, Game.screen());
        // The sword can't be thrown away: the list stays open and the count is still 1.
        assertEquals(1, Player2.itemCounts[10]);
        Game.choose("回复药");
        Game.choose("抛弃");
        // The 2 from the opening less the one thrown away.
        Game.waitFor("the potion thrown away", () -> Player2.itemCounts[0] == 1);
    }

    @Test
    public void restRestoresManaMoreWithTheMagicStoneAndEndsTheUnit() throws Exception {
        Player2 hero = Player2.findById(1);
        Player2 knight = Player2.findById(3);
        Game.pause(true);
        hero.energy = 2;
        knight.energy = 2;
        // Puts item 20, the 魔导石, in unit 3's third slot.
        Player2.equippedItems[2][2] = 20;
        Game.pause(false);
        Game.select(1);
        Game.choose("休息");
        // Rest gives the hero 4 mana, from 2 to 6, and ends its move.
        Game.waitFor("the rest", () -> hero.energy == 6);
        assertEquals(0, hero.movePoints);
        Game.toPlayerInput();
        Game.select(3);
        Game.choose("休息");
        // With the stone, unit 3 gets 6, from 2 to 8.
        Game.waitFor("the rest with 魔导石", () -> knight.energy == 8);
    }

    @Test
    public void levelUpRaisesTheUnitAndAnnouncesItsNewSkill() throws Exception {
        Player2 knight = Player2.findById(3);
        Game.pause(true);
        // 9 experience, so that the one point a strike earns (RulesTest sees 1) brings the knight
        // to level 1.
        Player2.experience[2] = 9;
        Game.place(16, 4, 11);
        Game.pause(false);
        Game.select(3);
        Game.choose("攻击");
        Game.waitFor("the target", () -> Player2.followedUnit != null && Player2.followedUnit.heroId == 16);
        Game.key(53);
        Game.waitFor("the level up", () -> knight.level == 1);
        assertEquals(60, knight.maxHp);
        assertEquals(18, knight.maxEnergy);
        // Level 1 raises max hp, max mana and attack together.
        assertEquals(17, knight.attackPower);
        Game.waitFor("the new skill", () -> (Player2.getHeroName(3) + " 学会 防御").equals(Game.message()));
    }
}
