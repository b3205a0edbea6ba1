import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The service step WRAPPER runs on first start and on exit. The start step shows the service menu
 * (MainMenuCanvas); the exit step shows the service's exit screen (ImageMenuCanvas). Pages, the
 * sign-in form and its answer are loaded by UrlLoadTask on a thread of their own and shown in
 * this form. The service's address is the JAD property Service-URL; every request carries the app
 * id as the parameter "app". The formats of the answers are written down in the service stand-in.
 */
public final class NetworkContext extends Form implements CommandListener, ResponseListener {
    private final MIDlet midlet;
    private final Display display;
    private final String serviceUrl;
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private WRAPPER wrapper;
    private String appId;
    private MainMenuCanvas menu;
    private boolean exiting;
    /** Body of the next request, which is then sent as a POST; null for a GET. */
    private String postData;
    /** Header fields and length of the last answer, for the exit screen. */
    private Hashtable headers;
    private long length;
    /** What finishOperation shows: this form, or the screen the last answer built. */
    private Displayable nextScreen;

    public NetworkContext(MIDlet midlet) {
        super("Game Service");
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Relative paths such as "/login" are appended to this, so it should carry no trailing
        // slash.
        this.serviceUrl = midlet.getAppProperty("Service-URL");
        setCommandListener(this);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setWrapper(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public void beginStart() {
        // Built once per start; Back and a stored session both return to this menu.
        menu = new MainMenuCanvas(this, new ExtCommand[] {
                new ExtCommand("cmd:start", "Start", Command.ITEM, 1),
                new ExtCommand("cmd:login", "Sign in", Command.ITEM, 2),
                new ExtCommand("cmd:help", "Help", Command.ITEM, 3),
                new ExtCommand("cmd:community", "Community", Command.ITEM, 4),
                new ExtCommand("cmd:exit", "Exit", Command.EXIT, 5) });
        display.setCurrent(menu);
    }

    public void beginExit() {
        // From here on Back ends the MIDlet instead of returning to the menu.
        exiting = true;
        // The name "image" makes handleResponse build the exit screen; no callback follows the
        // form's own handling.
        load("/exit", "image", null);
    }

    public void runCommand(ExtCommand command) {
        // Targets with the "cmd:" prefix are handled here; any other target is a service path or
        // URL and opens as a page.
        String target = command.getTargetUrl();
        if ("cmd:start".equals(target)) {
            wrapper.restartApp();
        } else if ("cmd:exit".equals(target)) {
            wrapper.finishExit();
        } else if ("cmd:login".equals(target)) {
            openUrl("/login");
        } else if ("cmd:help".equals(target)) {
            openUrl("/help");
        } else if ("cmd:community".equals(target)) {
            openUrl("/community");
        } else {
            openUrl(target);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            if (exiting) {
                wrapper.finishExit();
            } else {
                display.setCurrent(menu);
            }
        } else if (command instanceof ExtCommand) {
            runCommand((ExtCommand) command);
        }
    }

    /**
     * Loads a page of the service in the background and shows it here, with a way back.
     */
    public void openUrl(String url) {
        // Only pages get backCommand through the callback; the exit screen loads without one.
        load(url, "page", new CommandCallback(this, backCommand));
    }

    /**
     * Starts a UrlLoadTask on its own thread; next follows the form's own handling of the result.
     */
    private void load(String url, String name, Callback next) {
        UrlLoadTask task = new UrlLoadTask(this, url, name);
        task.setListener(new ChainCallback(this, next));
        // The request runs off the event thread, since a blocking network call there can freeze
        // the UI.
        new Thread(task).start();
    }

    public void postUrl(String url, String data) {
        // Read and cleared by the next loadUrl, so it applies to exactly one request.
        postData = data;
        openUrl(url);
    }

    /**
     * mime is not used; every link opens as a service page.
     */
    public void openLink(String url, String mime) {
        openUrl(url);
    }

    /**
     * Sends one request for owner and hands the answer to listener. A failed connection is thrown
     * on unchecked, since the task that calls this declares no exceptions.
     */
    static void loadUrl(NetworkContext owner, ResponseListener listener, String url, String fileName) {
        // Taken and cleared first, so the body goes with this request only, even if it fails.
        String data = owner.postData;
        owner.postData = null;
        // Anything not starting with "http" is a path under Service-URL, e.g. "/help" becomes
        // Service-URL + "/help".
        if (!url.startsWith("http")) {
            url = owner.serviceUrl + url;
        }
        // "/help" becomes ".../help?app=ID" and "/page?id=3" becomes ".../page?id=3&app=ID"; the
        // id is not encoded.
        url += (url.indexOf('?') < 0 ? "?app=" : "&app=") + owner.appId;
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (data != null) {
                // Method and request properties must be set before the output stream opens;
                // HttpConnection refuses them once it has left its setup state.
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.openOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            // Sends the request; only after this are the header fields and length known.
            int status = connection.getResponseCode();
            Hashtable table = new Hashtable();
            String key;
            // Header keys are read from index 0 until getHeaderFieldKey returns null.
            for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
                table.put(key, connection.getHeaderField(i));
            }
            // Stored before the listener runs, since handleResponse hands them to the exit screen.
            owner.headers = table;
            owner.length = connection.getLength();
            // Only a 200 answer gets a body; any other status reaches the listener with a null
            // stream.
            stream = status == HttpConnection.HTTP_OK ? connection.openInputStream() : null;
            // The listener must finish reading before it returns, because the stream and
            // connection are closed right after.
            listener.handleResponse(status, connection.getType(), fileName, stream);
        } catch (IOException e) {
            throw new RuntimeException("No answer from the service: " + e.getMessage());
        } finally {
            // Close failures are dropped, so they do not replace the listener's outcome.
            try {
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds what the answer describes: the exit screen, a stored session, or a page in this form.
     * An answer other than 200 is thrown on to the error handling.
     */
    public void handleResponse(int status, String contentType, String name, InputStream stream) {
        if (status != HttpConnection.HTTP_OK) {
            throw new RuntimeException("The service answered " + status);
        }
        // Only beginExit uses a name starting with "image"; pages go on below.
        if (name.startsWith("image")) {
            ImageMenuCanvas canvas = new ImageMenuCanvas(this);
            ((MenuView) canvas).loadConfig(headers, name, length, stream);
            canvas.setCommandListener(this);
            // Not shown yet: finishOperation puts nextScreen on the display.
            nextScreen = canvas;
            return;
        }
        String body = readText(stream);
        // Matched by prefix, so a parameter after the type, such as a charset, still counts as a
        // session.
        if (contentType != null && contentType.startsWith("application/x-session")) {
            storeSession(body);
            // After signing in, the menu shows again.
            nextScreen = menu;
        } else {
            showPage(body);
        }
    }

    private void storeSession(String body) {
        // The answer needs six lines: user name, session key, mode, token, version, then the
        // payload. Fewer lines throw ArrayIndexOutOfBoundsException, and a trailing empty line
        // does not count because split drops it.
        String[] lines = split(body, '\n');
        byte[] payload = null;
        try {
            payload = lines[5].getBytes("UTF-8");
        } catch (IOException ignored) {
        }
        RecordSaveThread saver = new RecordSaveThread(Storage.STORE, serviceUrl, lines[0], lines[1], lines[2], lines[3],
                lines[4], payload);
        saver.start();
        try {
            // The caller waits for the save, so a failure is reported before the menu shows.
            saver.join();
        } catch (InterruptedException ignored) {
        }
        if (saver.getError() != null) {
            throw new RuntimeException("The session could not be stored: " + saver.getError().getMessage());
        }
    }

    /**
     * Each line is one item, its fields split at '|': T|text, L|label|url, F|name|label, or
     * S|label followed by two values for FormSubmitListener. Lines with fewer than two fields are
     * skipped; an L or F line needs three fields and an S line four, or this throws.
     */
    private void showPage(String body) {
        // Replaces whatever the form held, including the wait message.
        deleteAll();
        Vector fields = new Vector();
        String[] lines = split(body, '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] part = split(lines[i], '|');
            if (part.length < 2) {
                continue;
            }
            if (part[0].equals("T")) {
                append(part[1] + "\n");
            } else if (part[0].equals("L")) {
                StringItem link = new StringItem(null, part[1], Item.HYPERLINK);
                link.setDefaultCommand(new Command("Open", Command.ITEM, 1));
                link.setItemCommandListener(new LinkCommandListener(this, part[2], "text/plain"));
                append(link);
            } else if (part[0].equals("F")) {
                FormField field = new FormField(part[1], part[2]);
                fields.addElement(field);
                append(field);
            } else if (part[0].equals("S")) {
                // A button submits every field appended above it, including fields above an
                // earlier button; fields below it are not sent.
                FormSubmitListener submit = new FormSubmitListener(this, part[2], part[3]);
                for (int f = 0; f < fields.size(); f++) {
                    submit.addElement(fields.elementAt(f));
                }
                StringItem button = new StringItem(null, part[1], Item.BUTTON);
                button.setDefaultCommand(new Command(part[1], Command.ITEM, 1));
                button.setItemCommandListener(submit);
                append(button);
            }
        }
        // The form is shown even when no line produced an item.
        nextScreen = this;
    }

    /**
     * Runs before each task: the form waits for the answer, without the way back it had.
     */
    public void cancelOperation() {
        // This is the default for answers that build nothing else, so finishOperation always has a
        // screen.
        nextScreen = this;
        // Back is removed while waiting; openUrl's callback and handleError add it again.
        removeCommand(backCommand);
        deleteAll();
        append("Please wait.");
        display.setCurrent(this);
    }

    public void finishOperation() {
        display.setCurrent(nextScreen);
    }

    public void showError(Exception error) {
        handleError(error);
    }

    /**
     * Shows the error in this form; Back leads to the menu, or ends the MIDlet in the exit step.
     */
    public void handleError(Exception error) {
        deleteAll();
        append("Error: " + error.getMessage());
        // Adding backCommand when it is already there has no effect.
        addCommand(backCommand);
        display.setCurrent(this);
    }

    static void closeStore(RecordStore rs) {
        // A null store is allowed and close errors are swallowed, so this can sit in a finally
        // block.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Surrounding spaces are trimmed; null or non-numeric text returns defaultValue, e.g. " 12 "
     * gives 12 and "x" gives defaultValue.
     */
    static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Appends name=value to a form body, joined by '&' and encoded as a form is: letters and
     * digits stay, a space becomes '+', and every other UTF-8 byte becomes %XX.
     */
    static void appendParam(StringBuffer buffer, String name, String value) {
        // '&' goes only between pairs, so the buffer must hold nothing but earlier pairs.
        if (buffer.length() > 0) {
            buffer.append('&');
        }
        encode(buffer, name);
        buffer.append('=');
        encode(buffer, value);
    }

    private static void encode(StringBuffer buffer, String text) {
        byte[] bytes;
        try {
            // A null value is sent as an empty one.
            bytes = (text == null ? "" : text).getBytes("UTF-8");
        } catch (IOException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the negative bytes of multi-byte characters into 128..255 before the
            // hex split.
            int b = bytes[i] & 0xff;
            // Only ASCII letters and digits pass unchanged; even '-', '.', '_' and '*' are
            // escaped, which decoders accept. "a b/é" becomes "a+b%2F%C3%A9".
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                // High nibble then low nibble: byte 0xC3 becomes "%C3".
                buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    private static String readText(InputStream stream) {
        ByteBufferStream bytes = new ByteBufferStream(512);
        try {
            int b;
            // The whole body is read into memory, one byte at a time.
            while ((b = stream.read()) != -1) {
                bytes.write(b);
            }
            // Only the bytes written are decoded, not the rest of the buffer.
            return new String(bytes.getBuffer(), 0, bytes.getCount(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("The answer broke off: " + e.getMessage());
        }
    }

    /**
     * Splits text at each separator; a final empty piece after a trailing separator is dropped.
     */
    private static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        // A piece after the last separator is kept only when it is not empty: "a|b|" gives [a, b],
        // "a||b" gives [a, "", b], and "" gives no pieces.
        if (start < text.length()) {
            pieces.addElement(text.substring(start));
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
