/*
 * Reacts to an operation's outcome by adding its stored command to the owner on success and
 * passing any error to the owner's error handler; cancellation is ignored.
 */
import javax.microedition.lcdui.Command;

final class CommandCallback implements Callback
{
    private final NetworkContext owner;
    private final Command command;
    
    public CommandCallback (final NetworkContext owner, final Command command)
    {
        this.owner = owner;
        this.command = command;
    }
    
    public final void onOk()
    {
        this.owner.addCommand(this.command);
    }
    
    public final void onCancel()
    {
    }
    
    public final void onError (final Exception error)
    {
        this.owner.handleError(error);
    }
}
