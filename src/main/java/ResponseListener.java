import java.io.InputStream;

/**
 * Receives the answer to one service request: its HTTP status, content type, the name the
 * request was made under, and the body.
 */
interface ResponseListener {
    /**
     * stream is null unless status is 200, and loadUrl closes it once this returns.
     */
    void handleResponse(int status, String contentType, String name, InputStream stream);
}
