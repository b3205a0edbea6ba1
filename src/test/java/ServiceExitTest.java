import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The service menu's exit entry ends the MIDlet.
 */
public class ServiceExitTest {

    @Test
    public void exitEndsTheMidlet() {
        Phone.start();
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
        assertFalse(Phone.current() instanceof MainMenuCanvas);
    }
}
