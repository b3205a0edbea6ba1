/*
 * Collects form entries in itself, a Vector, and when a command fires, encodes the name and value
 * of each FormField into one parameter string. It then replaces the owner form's content with a
 * wait message and sends the parameters by GET or POST to the action URL.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements ItemCommandListener {
    private final NetworkContext owner;
    private final String httpMethod;
    private final String actionUrl;

    public FormSubmitListener(NetworkContext owner, String httpMethod, String actionUrl) {
        this.owner = owner;
        this.httpMethod = httpMethod;
        this.actionUrl = actionUrl;
    }

    @Override
    public void commandAction(Command command, Item item) {
        // The owner must also be a Form at runtime, because it is cast and cleared below.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object obj = elementAt(i);
            // Elements that are not FormField are skipped, so the vector may also hold other
            // objects.
            if (obj instanceof FormField) {
                FormField field = (FormField) obj;
                NetworkContext.appendParam(buffer, field.getName(), field.getValue());
            }
        }
        ((Form) owner).deleteAll();
        ((Form) owner).append("Please wait.");

        // Only a method equal to post, ignoring case, sends a body; null or any other value
        // appends the parameters after a question mark, even when there are none.
        if (httpMethod == null || !httpMethod.toLowerCase().equals("post")) {
            owner.openUrl(actionUrl + "?" + buffer.toString());
        } else {
            owner.postUrl(actionUrl, buffer.toString());
        }
    }
}
