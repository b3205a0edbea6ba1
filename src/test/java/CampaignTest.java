/*
 * Plays one campaign through defeats, the town's pages and the save records, using simulated keys
 * and reading the game's static state. The tests run in name order and share one game, so stock,
 * gold, generals and records carry over from test to test. The general hired in d_ and record one
 * written in g_ are what j_ expects to load. The helpers wrap the repeated paths: defeat, opening
 * and leaving a town page, leaving a battle through the options, and a snapshot of the army for
 * comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Defeats, the town, and saving and loading, played on in one game:
 * defeat in chapter 1, deployment and defeat in chapter 2, the town's shop, barracks, clinic,
 * arms and records, the march, Save&Exit and Resume, and the records on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    private static BattleScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toTitle();
        Phone.rigDice();
    }

    private static void defeat(Unit leader) {
        // The leader is left with one soldier and his move is ended with Wait; the helper then
        // waits for the defeat and dismisses it with FIRE.
        leader.soldiers = 1;
        Phone.cursorTo(leader.row, leader.col);
        Phone.act("Wait");
        Phone.waitFor("the defeat", () -> game.subPhase == 12 && Game.moveCount == 0);
        Phone.press(Phone.FIRE);
    }

    private static void town(int choice) {
        Phone.waitFor("the town", () -> game.getScreen() == 4 && game.pendingMode == 0 && game.screenDrawn);
        // RIGHT is pressed until the wanted entry is highlighted, so the helper does not depend on
        // where the cursor started.
        Phone.pressUntil(Phone.RIGHT, "the town's entry " + choice, () -> game.townChoice == choice);
        Phone.press(Phone.FIRE);
        // The page counts as open once pendingMode is set and selectFrame reads -1.
        Phone.waitFor("the town's page", () -> game.pendingMode != 0 && game.selectFrame == -1);
    }

    private static Unit general(int id) {
        for (int i = 0; i < Game.generalCount; i++) {
            if (Game.generals[i].id == id) {
                return Game.generals[i];
            }
        }
        // An absent id fails the test with that id named, instead of returning null.
        throw new AssertionError("no general " + id);
    }

    private static void leaveTownPage() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the town", () -> game.pendingMode == 0);
    }

    @Test
    public void a_defeatInTheFirstChapterReturnsToTheTitle() {
        game = Phone.newGame();
        Phone.toPlayerTurn();
        Phone.move(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        Game.units[0].soldiers = 1;
        Phone.act("Wait");
        Phone.waitFor("the defeat", () -> game.subPhase == 12 && Game.moveCount == 0);
        Phone.press(Phone.FIRE);
        // A defeat in the first chapter sends the game back to the title, screen 2, with
        // menuChoice on 1.
        Phone.waitFor("the title", () -> game.getScreen() == 2);
        assertEquals(1, game.menuChoice);
    }

    @Test
    public void b_aLaterDefeatRestoresTheArmyInTown() {
        game = Phone.newGameAt(1, 1);
        Phone.waitFor("the deployment", () -> game.subPhase == 10 && Game.waitCount <= 0);
        Phone.cursorTo(0, 3);
        Phone.press(Phone.FIRE);
        // FIRE on cell 0,3 opens the list of generals (moveCount 2), and FIRE again places general
        // id 1 on that cell.
        Phone.waitFor("the generals to deploy", () -> Game.moveCount == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the deployed general", () -> Game.moveCount == 0 && Game.units[Game.unitGrid[0][3]].id == 1);
        Phone.cursorTo(2, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the start question", () -> Game.moveCount == 1);
        Phone.press(Phone.FIRE);
        Phone.toPlayerTurn();
        Unit caoCao = Game.units[Game.activeUnitIndex];
        Unit caoRen = Game.units[Game.unitGrid[0][3]];
        assertEquals(0, caoRen.phase);
        assertEquals(-1, Game.unitGrid[1][4]);
        caoRen.soldiers -= 5;
        Phone.cursorTo(0, 3);
        Phone.act("Item");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the herbs", () -> caoRen.acted);
        // Using one herb takes the stock from 5 to 4. After the defeat the stock must be back at
        // 5, and the leader must be neither hurt nor inactive.
        assertEquals(4, Game.items[0].count);
        defeat(caoCao);
        Phone.waitFor("the town", () -> game.getScreen() == 4 && game.pendingMode == 0);
        assertEquals(1, Game.stageIndex);
        assertEquals(5, Game.items[0].count);
        assertFalse(caoCao.hurt);
        assertTrue(caoCao.active);
    }

    @Test
    public void c_theShopSellsForDoubleAndBuysBack() {
        town(0);
        int money = Game.gold;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the purchase", () -> Game.items[0].count == 6);
        // Buying costs 200 and selling pays back 100, so after one of each the gold is 100 below
        // where it began and the stock is back at 5.
        assertEquals(money - 200, Game.gold);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sale", () -> Game.items[0].count == 5);
        assertEquals(money - 100, Game.gold);
        leaveTownPage();
    }

    @Test
    public void d_theBarracksEngagesAGeneralForHisFee() {
        // Gold is set to 10000 so the fee is affordable whatever earlier tests have spent.
        Game.gold = 10000;
        int generals = Game.generalCount;
        town(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new general", () -> Game.generalCount == generals + 1);
        // The hired general is appended at the old generalCount, and the recruit list left behind
        // must read the five ids shown.
        assertEquals(35, Game.generals[generals].id);
        assertEquals(10000 - Game.hireFee(), Game.gold);
        assertArrayEquals(new byte[] { 41, 55, 61, 69, 80 }, Game.recruitIds);
        leaveTownPage();
    }

    @Test
    public void e_theClinicTreatsAHurtGeneral() {
        Unit caoRen = general(1);
        caoRen.hurt = true;
        int money = Game.gold;
        // The clinic's fee is 2000 plus 100 per level, so 2300 at level 3.
        int fee = 2000 + caoRen.level * 100;
        town(2);
        Phone.waitFor("the clinic", () -> game.screenDrawn);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the treatment", () -> !caoRen.hurt);
        assertEquals(money - fee, Game.gold);
        leaveTownPage();
    }

    @Test
    public void f_armsLoadOnlyWhatTheUnitMayCarry() {
        Unit caoCao = general(0);
        int swords = Game.items[5].count;
        // armIndex holds an index into Game.items: 5 is the entry the test calls the sword, and -1
        // means nothing is carried.
        assertEquals(5, caoCao.armIndex);
        town(3);
        Phone.waitFor("the arms", () -> game.screenDrawn);
        Phone.pressUntil(Phone.DOWN, "Cao Cao", () -> Game.activeUnit == caoCao);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the unloaded sword", () -> caoCao.armIndex == -1);
        assertEquals(swords + 1, Game.items[5].count);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the arms list", () -> Game.moveCount == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the choice for herbs", () -> Game.moveCount == 3);
        // Herbs offer a single option, while the sword offers two. FIRE on the sword's first
        // option loads it, and the stock returns to its starting count.
        assertArrayEquals(new byte[] { 26 }, game.menuOptions);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pressUntil(Phone.DOWN, "the sword", () -> Game.inventoryChoices[Game.itemChoiceIndex] == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the choice for the sword", () -> Game.moveCount == 3);
        assertArrayEquals(new byte[] { 25, 26 }, game.menuOptions);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loaded sword", () -> caoCao.armIndex == 5);
        assertEquals(swords, Game.items[5].count);
        leaveTownPage();
    }

    @Test
    public void g_recordOneIsSavedInTown() {
        town(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the record", () -> Game.moveCount == 2);
        // Saving record one sets recordFlags[0] and leaves an entry named save0 that can be read
        // back.
        assertTrue(game.recordFlags[0]);
        assertNotNull(Game.readWriteSave(true, null, "save0"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void h_marchingLeadsIntoTheNextBattle() {
        town(5);
        Phone.waitFor("the chapter card", () -> Game.moveCount == 1 && game.screenDrawn);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the battle", () -> game.getScreen() == 3 && game.subPhase == 10 && Game.waitCount <= 0);
        // Marching opens the next battle at the deployment, subPhase 10, and stageIndex stays at
        // 1.
        assertEquals(1, Game.stageIndex);
    }

    /** Options, Save&Exit, then the entry of its menu: 0 saves and exits, 1 exits. */
    private static void leaveBattle(int entry) {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the options", () -> game.subPhase == 2);
        // Three DOWN presses from the top reach the fourth option, the one that sets optionChoice
        // to 3.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit menu", () -> game.optionChoice == 3);
        Phone.press(Phone.DOWN, entry);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> game.getScreen() == 2);
    }

    private static String army() {
        // The snapshot lists the turn and each living ally as id@row,col:soldiers, skipping null
        // slots, so two snapshots can be compared as plain strings.
        StringBuilder army = new StringBuilder("turn " + Game.turnNumber);
        for (int i = 0; i < Game.allyCount; i++) {
            if (Game.units[i] != null) {
                army.append(' ').append(Game.units[i].id).append('@').append(Game.units[i].row).append(',')
                        .append(Game.units[i].col).append(':').append(Game.units[i].soldiers);
            }
        }
        return army.toString();
    }

    @Test
    public void i_saveAndExitThenResumeBringsTheBattleBack() {
        Phone.cursorTo(2, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the start question", () -> Game.moveCount == 1);
        Phone.press(Phone.FIRE);
        Phone.toPlayerTurn();
        Phone.move(Phone.DOWN, Phone.DOWN);
        Phone.act("Wait");
        Phone.waitFor("the enemy turn", () -> !game.playerTurn);
        Phone.waitFor("the next turn", () -> game.playerTurn && game.subPhase == 1 && Game.cameraSettled);
        String before = army();
        leaveBattle(0);
        // Saving on exit sets the flag of the resume record, recordFlags[2].
        assertTrue(game.recordFlags[2]);
        // units is replaced with an empty array, so whatever the resumed battle shows has to come
        // from the record and not from leftover memory.
        Game.units = new Unit[50];
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the resumed battle", () -> game.getScreen() == 3 && game.subPhase == 1);
        assertEquals(before, army());
        assertEquals(1, Game.stageIndex);
        // Once the battle is resumed, its record's flag is cleared.
        assertFalse(game.recordFlags[2]);
        byte index = Game.unitGrid[2][4];
        Unit caoCao = Game.units[index];
        Phone.press(Phone.FIRE);
        Phone.waitFor("its action menu", () -> game.subPhase == 3);
        assertSame(caoCao, Game.activeUnit);
        Phone.move(Phone.UP);
        // After one UP move, the grid must hold the same index at 1,4 and -1 at 2,4, and the
        // unit's row must agree, which shows the loaded grid and units move together.
        assertEquals(index, Game.unitGrid[1][4]);
        assertEquals(-1, Game.unitGrid[2][4]);
        assertEquals(1, caoCao.row);
        Phone.act("Wait");
        Phone.waitFor("the enemy turn", () -> !game.playerTurn);
        Phone.waitFor("the next turn", () -> game.playerTurn && game.subPhase == 1 && Game.cameraSettled);
    }

    @Test
    public void j_theTitleLoadsRecordOneAndRefusesAnEmptyRecord() {
        leaveBattle(1);
        // Zeroing the gold means that gold above 0 after loading proves the record's own gold was
        // read.
        Game.gold = 0;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The empty second record must refuse to load: after 500 ms the title is still showing.
        Phone.sleep(500);
        assertEquals(2, game.getScreen());
        assertFalse(game.recordFlags[1]);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the town", () -> game.getScreen() == 4 && game.pendingMode == 0);
        assertEquals(1, Game.stageIndex);
        // The last general must be the one hired in d_, id 35, which g_ saved into record one.
        assertEquals(35, Game.generals[Game.generalCount - 1].id);
        assertTrue(Game.gold > 0);
    }
}
