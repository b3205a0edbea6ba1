/*
 * MIDlet lifecycle entry. It builds one BattleScreen on the first start, starts the game and shows
 * it, stops the screen's thread on pause, and passes destruction to WRAPPER.destroyWrapped.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private Display display = null;
    private BattleScreen gameCanvas = null;

    protected void destroyApp(boolean unconditional) {
        WRAPPER.destroyWrapped(this);
    }

    protected void pauseApp() {
        gameCanvas.stopThread();
    }

    protected void startApp() {
        this.display = Display.getDisplay(this);
        try {
            // The screen is created only once, so a later startApp after a pause restarts the same
            // BattleScreen.
            if (this.gameCanvas == null) {
                this.gameCanvas = new BattleScreen(this);
            }
            this.gameCanvas.startGame();
            this.display.setCurrent(this.gameCanvas);
        } catch (Exception ignored) {
        }
    }
}
