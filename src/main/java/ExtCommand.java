import javax.microedition.lcdui.Command;

/**
 * Command that also carries a label and an alternate label; the text argument is the label shown.
 */
final class ExtCommand extends Command
{
    private final String hint;
    private final String altLabel;
    private final String label;
    
    public ExtCommand (final String hint, final int commandType, final int priority, final String label, final String altLabel, final String text)
    {
        super(text, commandType, priority);
        // The hint argument is ignored; getHint always returns null.
        this.hint = null;
        this.label = label;
        this.altLabel = altLabel;
    }
    
    /**
     * Builds a command with no hint and no alternate label.
     */
    public ExtCommand (final String label, final String text, final int commandType, final int priority)
    {
        this(null, commandType, priority, label, null, text);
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
        return this.label;
    }
}
