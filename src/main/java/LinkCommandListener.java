/*
 * Item command handler bound to one link: any command on any item opens the stored URL with its
 * stored MIME type through the owner's openLink.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {
    private final NetworkContext owner;
    private final String url;
    private final String mime;

    public LinkCommandListener(NetworkContext owner, String url, String mime) {
        this.owner = owner;
        this.url = url;
        this.mime = mime;
    }

    public final void commandAction(Command command, Item item) {
        owner.openLink(url, mime);
    }
}
