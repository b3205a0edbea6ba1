/*
 * Plays the first chapter with simulated key presses, from a new game to the town, and checks the
 * map, units and rewards along the way. The tests share the static game and run in name order,
 * each continuing the battle the last one left. The attack helper is the shared path from the
 * action menu, through the choice of target, to the end of the exchange.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first chapter, played with the keys: a new game into the battle, the
 * dialogue, moving and attacking, the enemy turn, and victory into town.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static BattleScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toTitle();
        Phone.rigDice();
    }

    /** Chooses the attack, puts the cursor on the target and plays the exchange to its end. */
    static void attack(int key) {
        // FIRE takes the first entry of the action menu, and the helper relies on that entry being
        // the attack.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the targets", () -> game.subPhase == 8);
        Phone.press(key);
        Phone.press(Phone.FIRE);
        // The result is waited for until attacking is set and both moveCount and waitCount are
        // back at 0; only then does FIRE close it.
        Phone.waitFor("the result", () -> game.attacking && Game.moveCount == 0 && Game.waitCount == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the exchange", () -> game.subPhase != 8);
    }

    @Test
    public void a_newGameLoadsTheFirstChapter() {
        game = Phone.newGame();
        assertEquals("The Han dynasty is failing.", game.storyLines[0]);
        assertEquals(0, Game.stageIndex);
        assertEquals(10, Game.tileCols);
        assertEquals(12, Game.tileRows);
        // terrainGrid has one row per map row, 12 here, and unitGrid is indexed [row][col] too,
        // holding an index into units.
        assertEquals(12, Game.terrainGrid.length);
        assertNotNull(game.tileImages[Game.terrainGrid[0][0]]);
        assertEquals(3, Game.allyCount);
        assertEquals(0, Game.units[0].id);
        assertEquals(10, Game.units[0].row);
        assertEquals(4, Game.units[0].col);
        assertEquals(0, Game.unitGrid[10][4]);
        assertEquals(32, Game.units[1].id);
        assertEquals(1, Game.units[1].phase);
        assertEquals(2, Game.enemyCount);
    }

    @Test
    public void b_theDialogueComesBeforeTheMissionCard() {
        Phone.waitFor("the dialogue", () -> game.subPhase == 0 && game.shownChars > 0);
        assertEquals(0, game.speakerId);
        assertEquals("Rebels ahead, men!", new String(game.charBuffer, 0, game.lineLength));
        Phone.pressUntil(Phone.FIRE, "the second speaker", () -> game.speakerId == 32);
        Phone.toPlayerTurn();
        assertEquals(0, Game.activeUnit.id);
    }

    @Test
    public void c_aUnitMovesWithinReachAndAttacks() {
        Unit caoCao = Game.units[0];
        Phone.move(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        // Four UP presses take the unit from row 10 to row 6; its old cell must then read -1, and
        // the new cell its index 0.
        assertEquals(6, caoCao.row);
        assertEquals(0, Game.unitGrid[6][4]);
        assertEquals(-1, Game.unitGrid[10][4]);
        // With exp at 48, the kill's 4 points make 52, which passes the 50 threshold: level 3,
        // with 2 left over.
        caoCao.exp = 48;
        attack(Phone.UP);
        // A defeated enemy's slot in units becomes null, and enemyCount drops from 2 to 1.
        assertNull(Game.units[1]);
        assertEquals(1, Game.enemyCount);
        assertEquals(3, caoCao.level);
        assertEquals(48 + 4 - 50, caoCao.exp);
        assertEquals(6, Game.items[0].count);
    }

    @Test
    public void d_theEnemyTakesItsTurn() {
        Phone.waitFor("the enemy turn", () -> !game.playerTurn);
        Phone.waitFor("the next player turn", () -> game.playerTurn && game.subPhase == 1);
        assertEquals(1, Game.turnNumber);
        Unit enemy = Game.units[2];
        // The enemy must end its move three steps from row 6, column 4, counting steps along rows
        // and columns.
        assertEquals(3, Math.abs(enemy.row - 6) + Math.abs(enemy.col - 4));
        assertEquals(2, Game.unitGrid[enemy.row][enemy.col]);
    }

    @Test
    public void e_victoryPaysTheRewardAndMarchesIntoTown() {
        Phone.toPlayerTurn();
        Unit enemy = Game.units[2];
        Phone.move(Phone.UP, Phone.RIGHT);
        Phone.waitFor("the attack entry", () -> game.subPhase == 3);
        // The key that reaches the target depends on where the enemy stopped: RIGHT when it is
        // right of column 5, UP otherwise.
        attack(enemy.col > 5 ? Phone.RIGHT : Phone.UP);
        Phone.waitFor("the victory", () -> game.subPhase == 11 && Game.moveCount == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the town", () -> game.getScreen() == 4 && game.screenDrawn);
        assertEquals(1, Game.stageIndex);
        // The gold is checked as 3000 plus 6000, which comes to 9000.
        assertEquals(3000 + 6000, Game.gold);
        assertEquals(5, Game.generalCount);
        assertEquals(10, Game.generals[2].id);
    }
}
