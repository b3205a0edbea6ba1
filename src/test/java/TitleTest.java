import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start of the game: logos, loading, the sound prompt, the title menu with its music; and
 * the title pages: help and about scroll, sound switches on and off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private static BattleScreen game;

    @BeforeClass
    public static void startGame() {
        Phone.start();
        game = Phone.toTitle();
    }

    private static int page() throws Exception {
        return (Byte) Phone.field(GameScreen.class, game, "pendingSub");
    }

    private static void choose(int entry) {
        Phone.waitFor("the title menu", () -> page() == 0);
        Phone.press(Phone.RIGHT, (entry - game.menuChoice + 6) % 6);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_theTitleMenuPlaysTheMusicWhenSoundIsOn() {
        assertTrue(Game.soundEnabled);
        assertSame(game.bgmMusic, game.screenMusic);
        assertEquals(1, game.menuChoice);
    }

    @Test
    public void b_helpAndAboutScrollTheirText() throws Exception {
        for (int entry = 4; entry <= 5; entry++) {
            choose(entry);
            Phone.waitFor("the text page", () -> page() > 0 && game.screenDrawn);
            Phone.press(Phone.DOWN, 3);
            assertEquals(15, Phone.field(GameScreen.class, game, "scrollOffset"));
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertTrue(game.pauseLines[0].startsWith("How to play"));
        assertEquals("About", game.choiceLines[0]);
    }

    @Test
    public void c_soundSwitchesOffAndOn() throws Exception {
        choose(3);
        Phone.waitFor("the sound page", () -> page() == 2);
        Phone.press(Phone.RIGHT);
        assertFalse(Game.soundEnabled);
        Phone.press(Phone.LEFT);
        assertTrue(Game.soundEnabled);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title menu", () -> page() == 0);
    }
}
