/*
 * Drives one chapter-five battle through the emulated phone's keys and checks the game's static
 * state after each action. The tests share the game and units set up once in startBattle and run
 * in name order, so each continues the battle the last one left. By the time f_ runs, caoCao, bian
 * and guoJia have already acted, which is why waiting with caoHong ends the turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The player's other battle actions, in chapter 5 where the counsellor Guo Jia and the doctor Bian fight:
 * the status card, an item, the cure with its level-up, the counsellor's skill, pause, wait and end turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionsTest {
    private static BattleScreen game;
    private static Unit caoCao, guoJia, caoHong, bian;

    @BeforeClass
    public static void startBattle() throws Exception {
        Phone.start();
        Phone.toTitle();
        Phone.rigDice();
        // Stage indices count from zero, as BattleTest's first chapter reads 0, so 4 opens the
        // fifth chapter.
        game = Phone.newGameAt(4);
        Phone.toPlayerTurn();
        caoCao = Game.units[0];
        guoJia = Game.units[1];
        caoHong = Game.units[2];
        bian = Game.units[3];
    }

    @Test
    public void a_theStatusCardShowsAndCloses() {
        Phone.act("Status");
        Phone.waitFor("the status card", () -> game.subPhase == 4 && game.screenDrawn);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map", () -> game.subPhase == 1);
        assertFalse(caoCao.acted);
    }

    @Test
    public void b_herbsHealAndEndTheUnitsTurn() {
        // The loss gives the herb something to heal, and the expected count is exactly 20 more: 60
        // would become 35, and the herb must bring it to 55.
        caoCao.soldiers -= 25;
        int before = caoCao.soldiers;
        Phone.act("Item");
        Phone.waitFor("the item list", () -> game.subPhase == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the item", () -> caoCao.acted && game.subPhase == 1);
        assertEquals(before + 20, caoCao.soldiers);
        assertEquals(4, Game.items[0].count);
    }

    @Test
    public void c_theDoctorCuresAHurtAlly() {
        // With one soldier left any heal shows, and exp one short of 50 means the cure must bring
        // a level-up; the heal is computed before the cure runs.
        guoJia.soldiers = 1;
        bian.exp = 49;
        int level = bian.level;
        int heal = Game.calcHeal(bian, guoJia);
        Phone.cursorTo(bian.row, bian.col);
        Phone.act("Cure");
        Phone.waitFor("the targets", () -> game.subPhase == 8);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, "the end of the cure", () -> bian.acted && game.subPhase == 1);
        // The heal is capped at maxSoldiers: with a heal of 30 and a maximum of 20 the count must
        // read 20, not 31.
        assertEquals(Math.min(1 + heal, guoJia.maxSoldiers), guoJia.soldiers);
        assertEquals(level + 1, bian.level);
        assertTrue(bian.exp < 50);
    }

    @Test
    public void d_theCounsellorStrikesFromAfar() {
        Unit enemy = Game.units[Game.unitGrid[6][6]];
        int before = enemy.soldiers;
        Phone.cursorTo(guoJia.row, guoJia.col);
        Phone.act("Move");
        Phone.waitReach();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the action menu", () -> game.subPhase == 3);
        assertEquals(4, guoJia.row);
        Phone.act("Att.");
        Phone.waitFor("the targets", () -> game.subPhase == 8);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.pressUntil(Phone.FIRE, "the end of the skill", () -> guoJia.acted && game.subPhase == 1);
        // Twice calcDamage is expected, clamped at 0 on both sides so that a wipe-out still
        // matches: 10 soldiers against 2 × 7 gives 0 each way.
        assertEquals(Math.max(0, before - 2 * Game.calcDamage(guoJia, enemy)), Math.max(0, enemy.soldiers));
    }

    @Test
    public void e_hidingTheGamePausesItAndStarResumes() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Making another screen current hides the canvas, which must pause the game; the test then
        // puts the canvas back itself.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> game.subPhase == 9);
        display.setCurrent(game);
        // FIRE must leave the pause in place; only STAR resumes the map.
        Phone.press(Phone.FIRE);
        assertEquals(9, game.subPhase);
        Phone.press(Phone.STAR);
        Phone.waitFor("the map", () -> game.subPhase == 1);
    }

    @Test
    public void f_waitingLastUnitHandsTheTurnToTheEnemy() {
        Phone.cursorTo(caoHong.row, caoHong.col);
        Phone.act("Wait");
        Phone.waitFor("the enemy turn", () -> !game.playerTurn);
        Phone.waitFor("the next player turn", () -> game.playerTurn && game.subPhase == 1);
    }

    @Test
    public void g_endTurnInTheOptionsHandsTheTurnOver() {
        Phone.waitFor("the camera", () -> Game.cameraSettled);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the options", () -> game.subPhase == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the enemy turn", () -> !game.playerTurn);
        // The count is read as soon as the enemy turn begins and must still be 1 there.
        assertEquals(1, Game.turnNumber);
    }
}
