/**
 * Base for work handed to another thread: a subclass overrides execute(), and run() wraps it with
 * calls to an optional Callback and reports any Exception to it.
 */
class BackgroundTask implements Runnable {
    protected final NetworkContext owner;
    private Callback listener;

    public BackgroundTask(NetworkContext owner) {
        this.owner = owner;
    }

    /**
     * An Exception thrown by execute() or by the first two listener calls reaches onError; with no
     * listener set, it is swallowed without a trace.
     */
    public final void run() {
        try {
            if (listener != null) listener.onCancel();
            execute();
            if (listener != null) listener.onOk();
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
    }

    protected void execute() {
    }

    /**
     * Sets the listener notified before and after execute() and on failure.
     */

    public final void setListener(Callback listener) {
        this.listener = listener;
    }
}
