import java.io.InputStream;
import java.util.Hashtable;

/**
 * A menu screen built from a service answer: the answer's header fields and its body.
 */
interface MenuView {
    /**
     * table holds the answer's header fields; length is -1 when the answer declared none.
     */
    void loadConfig(Hashtable table, String name, long length, InputStream stream);
}
