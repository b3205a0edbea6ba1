/*
 * BackgroundTask that fetches url, together with fileName, through NetworkContext.loadUrl on the
 * running thread, and passes any response delivered to it straight to the owner's handleResponse.
 */
import java.io.InputStream;

final class UrlLoadTask extends BackgroundTask implements ResponseListener {

    private final String url;
    private final String fileName;

    public UrlLoadTask(NetworkContext owner, String url, String fileName) {
        super(owner);
        this.url = url;
        this.fileName = fileName;
    }

    protected final void execute() {
        NetworkContext.loadUrl(owner, this, url, fileName);
    }

    public final void handleResponse(int status, String contentType, String name, InputStream stream) {
        owner.handleResponse(status, contentType, name, stream);
    }
}
