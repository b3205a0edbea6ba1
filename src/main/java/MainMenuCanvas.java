/*
 * Full-screen main menu of ExtCommands. The list is drawn below a cached title bar, a welcome line
 * naming the stored user, and a background image. All rows are pre-rendered into one list image,
 * and paint() draws that image, then redraws only the selected row in highlight colours over it.
 * Navigation moves selectedIndex when the next row is on screen and otherwise shifts scrollOffset
 * by one row. The chosen command is passed to the owner's runCommand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends Canvas {

    /**
     * paint() and activateSelected() read items[selectedIndex], so the array must hold at least
     * one entry.
     */
    private final ExtCommand[] items;

    private final Image background;

    private final Font font;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final int fontHeight;

    private final int baseColor;
    private final int welcomeColor;
    private final int textColor;
    private final int selectFillColor;
    private final int borderColor;

    private int selectedIndex;
    /**
     * Zero or negative: moveDown only subtracts from it, and moveUp clamps it at 0. paint()
     * translates the content below the title bar by this amount.
     */
    private int scrollOffset;

    /**
     * Horizontal strip of square frames, each iconSize wide; drawIcon picks one frame by index.
     */
    private Image iconImage;
    /**
     * Stays 0 when the strip fails to load, and row and bar heights then depend on the font alone.
     */
    private int iconSize;

    private Image titleBar;

    /**
     * Cached rendering of every row in normal colours, rebuilt by buildListImage when the width
     * changes.
     */
    private Image listImage;
    private final int rowHeight;

    private final NetworkContext owner;

    /**
     * Returns null on any load failure, so callers check for null rather than catch exceptions.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public MainMenuCanvas(NetworkContext owner, ExtCommand[] items) {
        // This title is what buildTitleBar draws at the top of the canvas.
        setTitle("Game Menu");
        setFullScreenMode(true);

        this.owner = owner;
        this.items = items;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontHeight = font.getHeight();

        baseColor = 0;
        welcomeColor = 0x499bd5;
        textColor = 0x499bd5;
        selectFillColor = 0x0e283a;
        borderColor = 0x323232;

        background = loadImage("/hovr/hovr.png");

        iconImage = loadImage("/hovr/icon.png");
        if (iconImage != null) {

            iconSize = iconImage.getHeight();
        }

        // Row height is the taller of the font and the icon, plus 4: a 20-pixel font and a
        // 16-pixel icon give 24.
        rowHeight = (((fontHeight > iconSize) ? fontHeight : iconSize) + 2) + 2;
    }

    /**
     * Shows one frame by clipping to an iconSize square at (x, y) and shifting the strip left by
     * iconIndex * iconSize; with a 16-pixel frame, index 2 draws the strip at x - 32. The old clip
     * is restored afterwards so later drawing is not cut off.
     */
    private void drawIcon(Graphics g, int iconIndex, int x, int y) {

        if (iconImage != null) {

            int curx = g.getClipX();
            int cury = g.getClipY();
            int curw = g.getClipWidth();
            int curh = g.getClipHeight();

            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(iconImage, x - iconIndex * iconSize, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(curx, cury, curw, curh);
        }
    }

    private Image buildListImage() {
        int viewWidth = getWidth();
        // Rebuilt only when missing or when the canvas width differs from the cached image.
        if (listImage == null || listImage.getWidth() != viewWidth) {

            listImage = Image.createImage(viewWidth, items.length * rowHeight);
            Graphics g = listImage.getGraphics();

            g.setFont(font);

            for (int i = 0; i < items.length; i++) {

                // Each row is drawn in normal colours here: base fill, a border colour of 0 and
                // welcome-colour text. The highlight is added later by paint().
                drawMenuItem(items[i], g, viewWidth, i, 0, baseColor, 0, welcomeColor);
            }
        }
        return listImage;
    }

    /**
     * yOffset lets the same routine draw into the cached image at offset 0, or directly on screen
     * below the header.
     */
    private void drawMenuItem(ExtCommand item, Graphics g, int width, int index, int yOffset, int fillColor, int borderColor, int strColor) {
        int y = yOffset + index * rowHeight;

        g.setColor(fillColor);
        g.fillRect(0, y, width, rowHeight);

        g.setColor(borderColor);
        g.drawRect(0, y, width, rowHeight);

        ExtCommand cmd = item;
        String target = cmd.getTargetUrl();

        // The icon frame is chosen by the command's target; unknown targets use frame 3, and frame
        // 0 is left for the title bar.
        int iconIndex = 3;
        if ("cmd:start".equals(target)) iconIndex = 1;
        else if ("cmd:login".equals(target)) iconIndex = 2;
        else if ("cmd:exit".equals(target)) iconIndex = 6;
        else if ("cmd:help".equals(target)) iconIndex = 4;
        else if ("cmd:community".equals(target)) iconIndex = 5;

        drawIcon(g, iconIndex, 5, y + (rowHeight - iconSize) / 2);

        g.setColor(strColor);
        // Text starts at 10 + iconSize, leaving a 5-pixel gap after the icon drawn at x 5.
        g.drawString(item.getLabel(), 10 + iconSize, y + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private Image buildTitleBar() {

        // With no title there is no bar, and paint() and isItemVisible() then start the content at
        // the top.
        if (getTitle() == null) return null;

        int viewWidth = getWidth();
        if (titleBar == null || titleBar.getWidth() != viewWidth) {

            // Bar height is the taller of the icon and the font, plus 3 pixels above and below.
            int height = ((iconSize > font.getHeight()) ? iconSize : font.getHeight()) + 3 + 3;
            titleBar = Image.createImage(viewWidth, height);

            Graphics g = titleBar.getGraphics();

            g.setColor(0x282828);
            g.fillRect(0, 0, viewWidth, height);

            g.setColor(0x3b3b3b);
            g.drawLine(0, height - 1, viewWidth, height - 1);

            drawIcon(g, 0, 4, 3);

            g.setFont(font);
            g.setColor(0xff9905);
            // The title starts at 8 + iconSize, 4 pixels past the icon drawn at x 4.
            g.drawString(getTitle(), 8 + iconSize, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return titleBar;
    }

    protected final void paint(Graphics g) {

        int width = getWidth();
        int height = getHeight();

        int offsetY = 0;

        Image imgTitle;
        Font timeFont = smallFont;
        int clipHeight = height;

        g.setColor(baseColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        if ((imgTitle = buildTitleBar()) != null) {

            g.drawImage(imgTitle, 0, 0, Graphics.TOP | Graphics.LEFT);
            offsetY += imgTitle.getHeight();

            // The clip starts below the title bar, so scrolled content cannot draw over it.
            g.setClip(0, imgTitle.getHeight(), width, clipHeight - imgTitle.getHeight());
            clipHeight -= imgTitle.getHeight();
        }

        // Everything drawn after this moves by scrollOffset; the title bar was already drawn and
        // stays fixed.
        g.translate(0, scrollOffset);   /* Scroll menu offset */
        // Only a three-element result counts as a registered user, and its first element is the
        // name.
        String[] reg = Storage.getUserInfo();
        String uname = null;
        if (reg != null && reg.length == 3) uname = reg[0];

        String welcomeStr;

        g.setColor(welcomeColor);
        g.setFont(timeFont);
        // Right-aligned with a 5-pixel margin. welcomeStr is assigned in the first argument before
        // stringWidth reads it, because Java evaluates arguments left to right.
        g.drawString(welcomeStr = ((uname == null) ? "Unregistered" : "Welcome " + uname), width - timeFont.stringWidth(welcomeStr) - 5, offsetY, Graphics.TOP | Graphics.LEFT);
        offsetY += timeFont.getHeight();

        Image imgBg;
        if ((imgBg = background) != null) {

            g.drawImage(imgBg, (width - imgBg.getWidth()) / 2, offsetY, Graphics.TOP | Graphics.LEFT);
            offsetY += imgBg.getHeight();
        }

        Image imgList;
        if ((imgList = buildListImage()) != null) {

            g.drawImage(imgList, 0, offsetY, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);

            // Redraws the selected row over the cached image at the same offset, using the
            // highlight fill, border and text colours.
            drawMenuItem(items[selectedIndex], g, width, selectedIndex, offsetY, selectFillColor, borderColor, textColor);

            int maxHeight = imgList.getHeight();
        }
    }

    /**
     * Game actions are checked first, so digits 2, 5 and 8 act only when the key maps to none of
     * the listed game actions.
     */
    protected final void keyPressed(int keyCode) {

        switch (getGameAction(keyCode)) {
            case Canvas.DOWN:
            case Canvas.RIGHT:
                moveDown();
                return;
            case Canvas.FIRE:
                activateSelected();
                return;
            case Canvas.UP:
            case Canvas.LEFT:
                moveUp();
                return;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                moveUp();
                return;
            case Canvas.KEY_NUM5:
                activateSelected();
                return;
            case Canvas.KEY_NUM8:
                moveDown();
                return;
        }
    }

    /* Run selected index menu command. */

    private final void activateSelected() {

        // Passes the highlighted command to the owner without repainting.
        ExtCommand command = items[selectedIndex];
        if (items != null) owner.runCommand(command);
    }

    /* Move to next item list. */

    private final void moveDown() {
        // Nothing happens at the last entry. Otherwise the selection moves only if the next row is
        // already visible; if not, the view scrolls up one row, the selection stays, and another
        // press is needed.
        if (selectedIndex + 1 < items.length) {
            if (isItemVisible(selectedIndex + 1)) {

                selectedIndex++;
            } else {

                scrollOffset -= rowHeight;
            }
            repaint();
        }
    }

    /* Move to previous item list. */

    private final void moveUp() {

        // At the first entry the view scrolls back toward the top, clamped at 0, revealing the
        // header. With scrollOffset -24 and rowHeight 24, one press gives 0 and a second press
        // keeps it at 0.
        if (selectedIndex - 1 >= 0) {
            if (isItemVisible(selectedIndex - 1)) {

                selectedIndex--;
            } else {

                scrollOffset += rowHeight;
                if (scrollOffset > 0) scrollOffset = 0;
            }
        } else {
            scrollOffset += rowHeight;
            if (scrollOffset > 0) scrollOffset = 0;
        }

        repaint();
    }

    /**
     * Estimates the row's on-screen top as scrollOffset plus the welcome line, title bar and
     * background heights plus index * rowHeight. A row counts as visible only if its top is at
     * least one row down and two rows fit below it. With a 100-pixel header, 24-pixel rows, no
     * scroll and a 200-pixel screen, row 2 starts at 148 and passes (196 ≤ 200), but row 3 starts
     * at 172 and fails.
     */
    private boolean isItemVisible(int index) {
        int offsetY;

        offsetY = scrollOffset;

        offsetY += smallFont.getHeight();

        Image imgTitle;
        if ((imgTitle = buildTitleBar()) != null) offsetY += imgTitle.getHeight();

        Image imgBg;
        if ((imgBg = background) != null) offsetY += imgBg.getHeight();

        if ((offsetY += index * rowHeight) < rowHeight) return false;

        if ((offsetY + (rowHeight << 1)) > getHeight()) return false;

        return true;
    }

    protected final void showNotify() {
        // Full-screen mode is set again every time the canvas is shown.
        setFullScreenMode(true);
    }
}
