import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The signed-in session, kept in one record store: RecordSaveThread writes the service URL, user
 * name, session key, mode, token and version into records 1 to 6 and the payload into record 7.
 */
final class Storage {
    static final String STORE = "session";

    private Storage() {
    }

    /**
     * Writes a string as record id; a null string is stored as an empty one.
     */
    static void writeString(RecordStore rs, int id, String value) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF prefixes a two-byte length, which readString relies on; text over 65535 encoded
        // bytes throws UTFDataFormatException.
        new DataOutputStream(bytes).writeUTF(value == null ? "" : value);
        writeBytes(rs, id, bytes.toByteArray());
    }

    /**
     * Adds the record when the store does not hold id yet, and replaces it otherwise.
     */
    static void writeBytes(RecordStore rs, int id, byte[] data) throws RecordStoreException {
        if (data == null) {
            data = new byte[0];
        }
        // Ids are handed out in order from 1, so records must be written in ascending order with
        // no gaps: addRecord takes the next id, not id.
        if (rs.getNextRecordID() <= id) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(id, data, 0, data.length);
        }
    }

    /**
     * The user name, session key and token of the stored session, or null when no one signed in.
     */
    static String[] getUserInfo() {
        RecordStore rs = null;
        try {
            // false: a missing store means no one signed in, which ends in the null below.
            rs = RecordStore.openRecordStore(STORE, false);
            // Records 2, 3 and 5 hold the user name, session key and token.
            return new String[] { readString(rs, 2), readString(rs, 3), readString(rs, 5) };
        } catch (Exception e) {
            return null;
        } finally {
            NetworkContext.closeStore(rs);
        }
    }

    private static String readString(RecordStore rs, int id) throws IOException, RecordStoreException {
        return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF();
    }
}
