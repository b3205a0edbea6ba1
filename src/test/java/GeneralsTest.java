import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * After the last chapter the title opens on the generals' list; each name opens its page,
 * and back leads to the title menu.
 */
public class GeneralsTest {

    @Test
    public void theListClosesTheGameAndOpensEachGeneralsPage() throws Exception {
        Phone.start();
        BattleScreen game = Phone.toTitle();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            Game.stageIndex = 13;
            game.switchScreen((byte) 4, (byte) 1);
        });
        Phone.waitFor("the generals' list",
                () -> game.getScreen() == 2 && (Byte) Phone.field(GameScreen.class, game, "pendingSub") == 5 && game.screenDrawn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Cao Cao's page", () -> Game.moveCount == 1);
        assertArrayEquals(new String[] { "Lord of Wei,", "a great general", "and a poet." },
                (String[]) Phone.field(GameScreen.class, game, "textLines"));
        Phone.waitFor("the page", () -> game.screenDrawn);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the list", () -> Game.moveCount == 0 && game.screenDrawn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the title menu", () -> (Byte) Phone.field(GameScreen.class, game, "pendingSub") == 0);
        assertEquals(1, game.menuChoice);
    }
}
