import javax.microedition.lcdui.Canvas;

/**
 * The Canvas the game draws on: it takes the whole screen, so the soft keys reach keyPressed.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        // Done in the constructor, so every subclass is full screen before it is first shown.
        setFullScreenMode(true);
    }
}
