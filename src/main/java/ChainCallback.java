/**
 * Wraps another callback so the owner hears of each outcome first: success and error mark its
 * operation finished, and cancel cancels it. The outcome then goes to the next callback when one
 * is set; an error with no next callback is shown by the owner instead.
 */
final class ChainCallback implements Callback
{
    private final NetworkContext owner;
    private final Callback next;
    
    public ChainCallback (final NetworkContext owner, final Callback next)
    {
        this.owner = owner;
        this.next = next;
    }
    
    public final void onOk()
    {
        this.owner.finishOperation();
        if (this.next != null)
        {
            this.next.onOk();
        }
    }
    
    public final void onError (final Exception error)
    {
        this.owner.finishOperation();
        if (this.next != null)
        {
            this.next.onError(error);
        }
        else
        {
            this.owner.showError(error);
        }
    }
    
    public final void onCancel()
    {
        this.owner.cancelOperation();
        if (this.next != null)
        {
            this.next.onCancel();
        }
    }
}
