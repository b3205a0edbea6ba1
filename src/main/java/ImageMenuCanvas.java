/*
 * Full-screen canvas that shows a centred image, a title and a numbered pop-up list of
 * ExtCommands, all loaded by loadConfig from a key table and an image stream. Commands are kept
 * sorted by priority as they are added. Keys move the selection, pick an entry by digit or by
 * fire, and open or close the menu. The chosen command goes to the registered CommandListener,
 * after which the menu closes. selectedIndex and menuOpen are shared by keyPressed, invokeCommand
 * and paint.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageMenuCanvas extends javax.microedition.lcdui.Canvas implements MenuView {

    /**
     * Copy of the listener given to setCommandListener; invokeCommand calls it directly and passes
     * this canvas as the displayable.
     */
    private CommandListener commandListener;

    /**
     * Holds only ExtCommand objects, in ascending priority; equal priorities keep the order in
     * which they were added.
     */
    private Vector commands = new Vector();
    /**
     * Highlighted row. UP clamps it at 0 and DOWN clamps it at the last index.
     */
    private int selectedIndex;
    private boolean menuOpen;

    private String title;
    private Image image;

    /**
     * Full-screen mode lets paint() use the whole display for its own title bar and Menu tab.
     */
    public ImageMenuCanvas(NetworkContext owner) {
        setFullScreenMode(true);
    }

    /**
     * Commands that are not ExtCommand are dropped, and none are passed to the superclass, so the
     * platform shows none of them. A new entry goes before the first stored one with a strictly
     * greater priority: stored priorities 1 and 3 plus a new 2 give 1, 2, 3.
     */
    public final void addCommand(javax.microedition.lcdui.Command command) {
        if (command instanceof ExtCommand) {
            ExtCommand cmd = (ExtCommand) command;
            for (int i = 0; i < commands.size(); i++) {
                ExtCommand c2 = (ExtCommand) commands.elementAt(i);
                if (c2.getPriority() > cmd.getPriority()) {
                    commands.insertElementAt(cmd, i);
                    return;
                }
            }
            commands.addElement(cmd);
        }
    }

    /**
     * Does nothing unless the menu is open, a listener is set and the index is in range. The
     * listener runs first, then the menu closes and the canvas repaints.
     */
    private void invokeCommand(int index) {

        if (menuOpen && commandListener != null) {
            if (index >= 0 && index < commands.size()) {

                ExtCommand command = (ExtCommand) commands.elementAt(index);

                commandListener.commandAction(command, this);
                menuOpen = false;
                repaint();
            }
        }
    }

    /**
     * Reads up to ten commands from keys Text0/Uri0 through Text9/Uri9 and stops at the first
     * index missing either key. Type and Priority go through NetworkContext.parseInt with defaults
     * of -1 and 0.
     */
    public final void loadConfig(Hashtable table, String name, long length, InputStream stream) {
        // Any name that does not start with image leaves the canvas unchanged.
        if (!name.startsWith("image")) return;
        for (int i = 0; i < 10; i++) {
            String text = (String) table.get("Text" + i);
            String url = (String) table.get("Uri" + i);
            if (text == null || url == null) break;
            int type = NetworkContext.parseInt((String) table.get("Type" + i), -1);
            // Types outside 1 to Command.ITEM, including the default of -1, become Command.ITEM.
            if (type <= 0 || type > Command.ITEM) {
                type = Command.ITEM;
            }
            addCommand(new ExtCommand(null, type, NetworkContext.parseInt((String) table.get("Priority" + i), 0), url, (String) table.get("Target" + i), text));
        }
        // The title is set even when the key is missing, so a null clears the previous title.
        setTitle((String) table.get("Title"));

        // The image is assigned only if decoding succeeds, so a failure keeps the previous image
        // and the commands already added.
        try {
            image = Image.createImage(stream);
        } catch (Exception ignored) {
        }
    }

    public final void onPause() {
    } // do nothing

    public final void onResume() {
    } // do nothing

    protected final void keyPressed(int keyCode) {

        int index;
        // While the menu is open, key codes from the characters 1 to 9 select entries 0 to 8
        // directly. For example, 3 gives index 2, which is used only if at least three commands
        // exist. Other keys fall through to the game-action switch.
        if (menuOpen && (index = keyCode) >= '1' && index <= '9' && (index -= '1') >= 0 && index < commands.size()) {
            invokeCommand(index);
            return;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                repaint();
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // Left and right are ignored and cause no repaint.
                return;
            case Canvas.DOWN:
                selectedIndex++;
                if (selectedIndex >= commands.size()) {
                    selectedIndex = commands.size() - 1;
                }
                repaint();
                break;
            // invokeCommand ignores this when the menu is closed, so fire only acts inside the
            // open menu.
            case Canvas.FIRE:
                invokeCommand(selectedIndex);
                break;
            default:
                // Digit keys that map to no handled game action are ignored; any other key opens
                // or closes the menu.
                switch (keyCode) {
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        return;
                    default:
                        menuOpen = !menuOpen;
                        repaint();
                        break;
                }
        }
    }

    /**
     * Draws in layers: a black fill, the centred image, the title bar on top, then either the open
     * menu stacked up from the bottom edge or the closed Menu tab.
     */
    protected final void paint(Graphics graphics) {

        int width = getWidth();
        int height = getHeight();

        Font font = graphics.getFont();
        // Bar height is the font height plus 3 pixels of padding above and below.
        int fh = font.getHeight() + 6;

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);

        if (image != null) {
            graphics.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (title != null) {

            graphics.setColor(0x333333);
            graphics.fillRect(0, 0, width, fh);

            int tw = font.stringWidth(title);
            graphics.setColor(0xffffff);
            graphics.drawString(title, (width - tw) / 2, 3, Graphics.TOP | Graphics.LEFT);
        }

        if (menuOpen) {

            // Menu width is the width of the widest numbered label.
            int mw = 0, mh = font.getHeight() + 6;
            for (int i = 0; i < commands.size(); i++) {
                ExtCommand command = (ExtCommand) commands.elementAt(i);
                int w = font.stringWidth((i + 1) + ".  " + command.getLabel());
                if (w > mw) mw = w;
            }

            // Rows stack up from the bottom: with 4 commands and mh of 20, the first row starts at
            // height - 80.
            int mx = 0, my = height - commands.size() * mh;

            for (int i = 0; i < commands.size(); i++) {

                ExtCommand command = (ExtCommand) commands.elementAt(i);
                String label = (i + 1) + ".  " + command.getLabel();

                if (selectedIndex == i) {
                    graphics.setColor(0xdddddd);
                } else {
                    graphics.setColor(0xffffff);
                }
                // Since mx is 0, the box is mw + 10 wide, leaving 5 pixels of margin on each side
                // of the label.
                graphics.fillRect(mx, my, mx + mw + 10, mh);

                if (selectedIndex == i) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0x888888);
                }
                graphics.drawRect(mx, my, mx + mw + 10, mh - 1);

                if (selectedIndex == i) {
                    // setColor ignores the top byte, so this draws black, the same as the other
                    // branch.
                    graphics.setColor(0xff000000);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString(label, mx + 5, my + 3, Graphics.TOP | Graphics.LEFT);

                my += mh;
            }

        } else {

            // Closed state: a black strip along the bottom, then a grey Menu tab.
            graphics.setColor(0);
            graphics.fillRect(0, height - fh, width, fh);

            String menu = "Menu";
            int milen = font.stringWidth(menu);

            graphics.setColor(0x333333);
            graphics.fillRect(0, height - fh, milen + 10, fh);
            // The triangle runs from the tab's top-right corner down to a point 20 pixels further
            // right on the bottom edge.
            graphics.fillTriangle(milen + 10, height - fh, milen + 10, height, milen + 30, height);

            graphics.setColor(0xffffff);
            graphics.drawString(menu, 5, height - fh + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Registers the listener with the platform and also keeps it for invokeCommand.
     */
    public final void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        commandListener = listener;
    }

    public final void setTitle(String value) {
        title = value;

        /* The title is drawn by paint(), not by the platform. */
        super.setTitle(null);
    }
}
