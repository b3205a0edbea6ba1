/*
 * Background thread that writes seven values into a named record store at fixed record ids 1 to 7:
 * six strings, then the byte payload. A mode of "0" skips the write entirely.
 */
import javax.microedition.rms.RecordStore;

final class RecordSaveThread extends Thread {

    private String recordName, url;
    String userId, sessionKey, mode, token, version;
    byte[] payload;

    /**
     * Set only by run() and read through getError(); null means no failure or no run yet. The
     * field is not volatile, so a reader should join the thread before reading it.
     */
    private Exception error;

    public RecordSaveThread(String recordName, String url, String uid, String sid, String mode, String token, String version, byte[] payload) {
        this.recordName = recordName;
        this.url = url;
        this.userId = uid;
        this.sessionKey = sid;
        this.mode = mode;
        this.token = token;
        this.version = version;
        this.payload = payload;
    }

    public final void run() {
        if ("0".equals(mode)) {
            return;
        }

        RecordStore rs = null;
        try {

            // Passing true creates the store if it does not already exist.
            rs = RecordStore.openRecordStore(recordName, true);
            Thread.yield();

            Storage.writeString(rs, 1, url);
            Storage.writeString(rs, 2, userId);
            Storage.writeString(rs, 3, sessionKey);
            Storage.writeString(rs, 4, mode);
            Storage.writeString(rs, 5, token);
            Storage.writeString(rs, 6, version);

            Thread.yield();

            Storage.writeBytes(rs, 7, payload);
            // Cleared after writing so this thread no longer holds the array.
            payload = null;

        } catch (Exception e) {
            this.error = e; /* Store thread error state. */
        } finally {
            // Runs on both success and failure; rs is still null here if opening the store failed.
            NetworkContext.closeStore(rs);
        }
    }

    public final Exception getError() {
        return error;
    }
}
