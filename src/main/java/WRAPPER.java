/*
 * MIDlet subclass that runs a NetworkContext flow before the game starts and before it exits. The
 * static wrapperActive flag is true while either flow runs. startApp starts the game only once
 * restartApp has cleared the flag, and destroyApp, through destroyWrapped, begins the exit flow
 * that ends in finishExit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends GameMIDlet {

    private boolean started;
    private Displayable savedDisplayable;

    private static boolean wrapperActive;

    public static void destroyWrapped(javax.microedition.midlet.MIDlet midlet) {

        // Any MIDlet that is not a WRAPPER is destroyed at once, with no exit flow.
        if (midlet instanceof WRAPPER) {

            wrapperActive = true;

            NetworkContext context = new NetworkContext(midlet);
            context.setAppId("YOUR_APP_ID");
            context.setWrapper((WRAPPER) midlet);
            context.beginExit();
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void finishExit() {
        wrapperActive = false;
        notifyDestroyed();
    }

    public void startApp() {

        if (!started) {
            wrapperActive = true;
            started = true;

            Display display = Display.getDisplay(this);
            // Kept so that a later startApp can put this displayable back.
            savedDisplayable = display.getCurrent();

            NetworkContext context = new NetworkContext(this);
            context.setAppId("YOUR_APP_ID");
            context.setWrapper(this);
            context.beginStart();
        } else if (!wrapperActive) {

            // Reached only after the flag has been cleared; while it is set, a repeated startApp
            // does nothing.
            if (savedDisplayable != null) {
                Display display = Display.getDisplay(this);
                display.setCurrent(savedDisplayable);
            }
            try {
                super.startApp();
            } catch (Exception ignored) {
            }
        }
    }

    public final void restartApp() {
        wrapperActive = false;
        try {
            startApp();
        } catch (Exception e) {
            // Any Exception from startApp is rethrown as an Error that carries only its message.
            throw new Error(e.getMessage());
        }
    }
}
