/**
 * Reports how an operation ended: success, cancellation, or failure with its exception.
 */
interface Callback
{
    void onOk();
    
    void onCancel();
    
    void onError(final Exception error);
}
