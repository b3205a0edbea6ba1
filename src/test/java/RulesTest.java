import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the battle rests on: damage, hit, critical, strikes, experience, level-up, reach and
 * each chapter's victory and defeat.
 */
public class RulesTest {
    private Unit caoCao;
    private Unit commons;

    @Before
    public void army() {
        for (int i = 0; i < Game.items.length; i++) {
            Game.items[i] = new GameItem(i);
        }
        caoCao = new Unit(0, 2);
        caoCao.phase = 0;
        caoCao.armIndex = 5;
        commons = new Unit(32, 1);
        commons.phase = 1;
        Game.eventResult = 0;
    }

    @Test
    public void damageIsOneAndAHalfAttackPlusArmsLessDefenceAndAtLeastOne() {
        assertEquals(18, Game.calcDamage(caoCao, commons));
        caoCao.armIndex = -1;
        assertEquals(11, Game.calcDamage(caoCao, commons));
        assertEquals(1, Game.calcDamage(commons, caoCao));
        Unit guoJia = new Unit(10, 1);
        assertEquals(26, Game.calcDamage(guoJia, commons));
    }

    @Test
    public void hitAndCriticalFollowTheRollAgainstTheirChance() throws Exception {
        Phone.roll(76);
        assertTrue(Game.rollHit(caoCao, commons));
        Phone.roll(77);
        assertFalse(Game.rollHit(caoCao, commons));
        Phone.roll(73);
        assertTrue(Game.rollCritical(caoCao, commons));
        Phone.roll(72);
        assertFalse(Game.rollCritical(caoCao, commons));
        Phone.roll(96);
        assertTrue(Game.rollCritical(commons, caoCao));
        Phone.roll(95);
        assertFalse(Game.rollCritical(commons, caoCao));
    }

    @Test
    public void armsOfAKindAndSharperWitsStrikeTwice() {
        assertEquals(2, Game.calcAttackCount(caoCao, commons));
        caoCao.armIndex = 0;
        assertEquals(1, Game.calcAttackCount(caoCao, commons));
    }

    @Test
    public void experienceScalesByLevelAndAKillCountsTheFoesFullStrength() {
        assertEquals(4, Game.calcExp(caoCao, commons, 18, true));
        assertEquals(9, Game.calcExp(caoCao, commons, 18, false));
        assertEquals(1, Game.calcExp(caoCao, commons, 1, false));
    }

    @Test
    public void aLevelUpAddsTheGrowthOfTheUnitsKindAndRefillsSoldiers() throws Exception {
        Phone.roll(0);
        caoCao.soldiers = 1;
        caoCao.levelUp();
        assertEquals(3, caoCao.level);
        assertEquals(950, caoCao.stats.attack);
        assertEquals(9, caoCao.attack);
        assertEquals(41, caoCao.maxSoldiers);
        assertEquals(41, caoCao.soldiers);
    }

    /**
     * On a 5x5 map, a unit with 3 moves at the centre: forest costs 2, a tile of 60 or more cannot
     * be entered, and a foe's tile blocks the way.
     */
    @Test
    public void reachFollowsTheCostOfTheGroundAndStopsAtFoes() {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.current() instanceof BattleScreen);
        Game.tileCols = 5;
        Game.tileRows = 5;
        Game.terrainGrid = new byte[5][5];
        Game.terrainGrid[1][2] = 20;
        Game.terrainGrid[2][1] = 60;
        Game.tileGrid = new byte[5][5];
        Game.reachableTiles = new boolean[5][5];
        Game.unitGrid = new byte[5][5];
        for (byte[] row : Game.unitGrid) {
            java.util.Arrays.fill(row, (byte) -1);
        }
        Unit guoJia = new Unit(10, 1);
        guoJia.setPosition(2, 2);
        commons.setPosition(2, 3);
        Game.units[0] = guoJia;
        Game.units[1] = commons;
        Game.unitGrid[2][2] = 0;
        Game.unitGrid[2][3] = 1;
        Game.activeUnit = guoJia;
        Phone.game().computeMoveRange();
        String reach = "";
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                reach += Game.reachableTiles[row][col] ? 'o' : '.';
            }
            reach += '/';
        }
        assertEquals("..o../.ooo./..o../ooooo/.ooo./", reach);
    }

    @Test
    public void aUnitOrderedOntoItsOwnTileStaysOnTheGrid() {
        Game.unitGrid = new byte[5][5];
        caoCao.setPosition(2, 2);
        caoCao.mark = 3;
        Game.unitGrid[2][2] = 3;
        caoCao.moveTo((byte) 2, (byte) 2);
        assertEquals(3, Game.unitGrid[2][2]);
    }

    @Test
    public void theFirstChapterIsLostWithAnyOfOursAndWonWithTheLastFoe() {
        Game.stageIndex = 0;
        Game.unitGrid = new byte[12][10];
        Game.enemyCount = 2;
        commons.retreat();
        assertEquals(0, Game.eventResult);
        commons.retreat();
        assertEquals(1, Game.eventResult);
        Game.eventResult = 0;
        caoCao.retreat();
        assertEquals(2, Game.eventResult);
        assertTrue(caoCao.hurt);
    }

    @Test
    public void arrivalChaptersAreWonAtTheirTargetAndLostWithTheirLeader() {
        Game.stageIndex = 1;
        Game.units[0] = caoCao;
        Game.activeUnitIndex = 0;
        Game.initStageTarget();
        caoCao.setPosition(28, 3);
        Game.checkEventCondition((byte) 0, caoCao);
        assertEquals(0, Game.eventResult);
        caoCao.setPosition(29, 3);
        Game.checkEventCondition((byte) 0, caoCao);
        assertEquals(1, Game.eventResult);
        Game.eventResult = 0;
        Game.checkEventCondition((byte) 1, commons);
        assertEquals(0, Game.eventResult);
        Game.checkEventCondition((byte) 1, caoCao);
        assertEquals(2, Game.eventResult);
    }

    @Test
    public void theLastChapterIsWonWithLiuBeiAndLostIfHeReachesTheTop() {
        Game.stageIndex = 12;
        Game.initStageTarget();
        Unit liuBei = new Unit(3, 13);
        liuBei.setPosition(1, 6);
        Game.checkEventCondition((byte) 0, liuBei);
        assertEquals(0, Game.eventResult);
        liuBei.setPosition(0, 6);
        Game.checkEventCondition((byte) 0, liuBei);
        assertEquals(2, Game.eventResult);
        Game.eventResult = 0;
        Game.checkEventCondition((byte) 1, liuBei);
        assertEquals(1, Game.eventResult);
    }

    @Test
    public void yuanTanChapterIsWonWithHimAndLostWithAnyOfOurs() {
        Game.stageIndex = 9;
        Unit yuanTan = new Unit(59, 11);
        yuanTan.phase = 1;
        Game.checkEventCondition((byte) 1, yuanTan);
        assertEquals(1, Game.eventResult);
        Game.eventResult = 0;
        Game.checkEventCondition((byte) 1, caoCao);
        assertEquals(2, Game.eventResult);
    }
}
