import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Leaving the game from its title menu shows the service's exit screen, whose exit entry
 * ends the MIDlet.
 */
public class ExitStepTest {

    @AfterClass
    public static void stopService() throws Exception {
        Phone.stopService();
    }

    @Test
    public void exitScreenEndsTheMidlet() throws Exception {
        Phone.startService();
        Phone.start();
        Phone.toTitle();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit screen", () -> Phone.current() instanceof ImageMenuCanvas);
        assertEquals("Thanks for playing", Phone.field(ImageMenuCanvas.class, Phone.current(), "title"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
    }
}
