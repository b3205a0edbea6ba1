/*
 * Extends the LCDUI Command with a target URL and an alternate label, both fixed at construction
 * and read back through getters.
 */
import javax.microedition.lcdui.Command;

/**
 * Command that also carries a target URL and an alternate label; the text argument is the label
 * shown.
 */
final class ExtCommand extends Command
{
    private final String hint;
    private final String altLabel;
    private final String targetUrl;
    
    /**
     * The displayed text comes last in the argument list but is handed to Command first, with
     * commandType and priority passed through unchanged.
     */
    public ExtCommand (final String hint, final int commandType, final int priority, final String targetUrl, final String altLabel, final String text)
    {
        super(text, commandType, priority);
        this.hint = null;
        this.targetUrl = targetUrl;
        this.altLabel = altLabel;
    }
    
    public ExtCommand (final String targetUrl, final String text, final int commandType, final int priority)
    {
        // Short form that leaves the alternate label null.
        this(null, commandType, priority, targetUrl, null, text);
    }
    
    public final String getHint()
    {
        return this.hint;
    }
    
    public final String getAltLabel()
    {
        return this.altLabel;
    }
    
    public final String getTargetUrl()
    {
        return this.targetUrl;
    }
}
