/*
 * Holds the game's shared state in static fields, along with the helpers that act on it. The state
 * covers two 50-slot rosters (units and generals), the map grids, the cursor and scroll position,
 * item stock and paging, and the stage number with its event outcome. The loaders read images and
 * string tables from application resources and raise loadProgress on each load, and readWriteSave
 * keeps one byte array as record 1 of a record store. The combat helpers derive damage, healing,
 * hit, critical and attack count from unit stats plus the equipped item's fields. The list
 * builders fill inventoryChoices or generalChoices and set itemPageState, pageOffset and
 * itemMaxIndex, which getMenuOptions and getItemInfo read back afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class works as one global store: a write from any caller is seen
 * by all later callers.
 */
public final class Game {

    public static byte selectedIndex;
    /**
     * Set by initStageTarget, either to the active ally's tile or, on stage 12, to row 0, column
     * 6.
     */
    public static byte goalCol;
    public static byte goalRow;
    public static byte[][] pathBuffer = new byte[15][2];
    public static byte pathIndex;
    /**
     * Eleven labels, the same count as the type ids 0..10 that the switches in addGeneral and
     * getItemIdsByType handle.
     */
    public static String[] typeNames = { "Infa.", "Goth", "Bow",
            "Cava.", "B-Cav.", "Coun.", "Phys.", "Sling",
            "Empe.", "GuanYu", "LvBu" };
    public static String[] generalNames = { "Bian", "Cao Cao", "Cao Ang",
                "Cao Chun", "Cao Hong", "Cao Ren", "Li Dian",
                "Xu Huang", "Cao Xiu", "Xia Houchun",
                "Xia Houyuan", "Xu Chu", "Dian Wei",
                "Guo Jia", "Xun Wenruo", "Yu Jin", "Le Jin",
                "Diao Chan", "Fang Qiu", "Tao Meng",
                "Shen Bo", "Gu Lan", "Ruo Xin",
                "Luo Guangzhong" };

    /**
     * Adds delta and resets the value to 99 when it leaves 0..99, so a negative result also
     * becomes 99. loadProgress is a byte, so a large sum wraps first: 99 + 30 stores -127, which
     * is below 0 and becomes 99, while 98 + 5 = 103 is simply capped to 99.
     */
    private static void addLoadProgress(int delta) {
        loadProgress += delta;
        if (loadProgress > 99 || loadProgress < 0) {
            loadProgress = 99;
        }
    }

    /**
     * Places a new ally in the first free slot and does nothing if all 50 are taken. Only
     * phase 1 counts toward enemyCount.
     */
    public static void addUnit(int row, int col, int phase, int type, int level, int aiMode, int armIndex,
            int dropItem) {
        // The scan starts at slot 0, so the unit lands in the lowest null slot, and the slot index
        // fits the byte mark field.
        for (byte i = 0; i < units.length; i++) {
            if (units[i] == null) {
                units[i] = new Unit(type, level);
                units[i].aiMode = (byte) aiMode;
                units[i].armIndex = (byte) armIndex;
                units[i].dropItem = (byte) dropItem;
                units[i].setPosition(row, col);
                units[i].phase = (byte) phase;
                units[i].facing = 3;
                // mark records the slot so the unit can find itself in units.
                units[i].mark = i;
                // New units start inactive, unlike generals, which addGeneral marks active.
                units[i].active = false;
                if (phase == 1) {
                    enemyCount++;
                }
                return;
            }
        }
    }

    /**
     * Fills the first free general slot and sets a default arm by unit type. Types without a
     * case keep the constructor's value. It returns the slot used, or generals.length when full,
     * which callers must not index with.
     */
    public static byte addGeneral(int type, int level) {
        // i is declared outside the loop so that after a full scan it still holds generals.length,
        // the value returned when every slot is taken.
        byte i = 0;
        for (; i < generals.length; i++) {
            if (generals[i] == null) {
                generals[i] = new Unit(type, level);
                // Generals are always phase 0, so unlike addUnit this never changes enemyCount.
                generals[i].phase = 0;
                // Switches on the typeId the Unit constructor derived from type, not on the type
                // argument itself.
                switch (generals[i].stats.typeId) {
                    case 0:
                    case 8:
                            generals[i].armIndex = 5;
                        break;
                    case 1:
                            generals[i].armIndex = 11;
                        break;
                    case 2:
                    case 4:
                            generals[i].armIndex = 7;
                        break;
                    case 9:
                            generals[i].armIndex = 17;
                        break;
                    case 3:
                            generals[i].armIndex = 9;
                        break;
                    case 5:
                            generals[i].armIndex = 18;
                        break;
                    case 6:
                            generals[i].armIndex = 20;
                        break;
                    case 10:
                            generals[i].armIndex = 15;
                        break;
                    case 7:
                            generals[i].armIndex = 13;
                        break;
                    default:
                        break;
                }
                // Every general added here counts toward generalCount. Removal keeps slots
                // 0..generalCount-1 packed.
                generals[i].active = true;
                generalCount++;
                return i;
            }
        }
        return i;
    }

    /**
     * Uses the same lowest-free-slot scan as addUnit but the no-argument Unit constructor; only
     * position and mark are set, with no phase, facing or enemyCount update. Nothing happens when
     * all 50 slots are taken.
     */
    public static void addUnitAt(int x, int y) {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] == null) {
                units[i] = new Unit();
                units[i].setPosition(x, y);
                units[i].mark = i;
                return;
            }
        }
    }

    /**
     * Copies into an array one element longer, so each append costs the current length and
     * building n lines costs about n squared copies. A null input starts a one-element array.
     * Callers must keep the returned array, because the one passed in does not grow.
     */
    private static String[] appendLine(String[] lines, String line) {
        if (lines == null) {
            lines = new String[1];
            lines[0] = line;
            return lines;
        }
        String[] newLines = new String[lines.length + 1];
        for (int i = 0; i < newLines.length - 1; i++) {
            newLines[i] = lines[i];
        }
        newLines[newLines.length - 1] = line;
        return newLines;
    }
    
    /**
     * Cuts the top-left 128x96 pixel area of sheet into twelve 32x32 images in row-major order at
     * index (row << 2) + col, so row 1, column 2 becomes tile 6.
     */
    public static Image[] splitTileSheet(int startIndex, int endIndex, int columns, int rows, Image sheet) {
        Image[] tiles = new Image[12];
        for (int i = 0; i < 12; i++) {
            tiles[i] = Image.createImage(32, 32);
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                Graphics g = tiles[(row << 2) + col].getGraphics();
                // Drawing the sheet at negative offsets moves the wanted cell to the tile's
                // origin; anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
                g.drawImage(sheet, -(col << 5), -(row << 5), 20);
            }
        }
        return tiles;
    }
    
    /**
     * Breaks text into lines no wider than maxWidth pixels in font, keeping letter runs together
     * where they fit, and returns null for null text. Each outer pass builds one line. The inner
     * pass adds pieces from measureWord until a piece would overflow, a newline is met or the
     * input runs out.
     */
    public static String[] wrapText(String text, int maxWidth, Font font, boolean fill) {
        String[] wrappedLines = null;
        if (text == null) {
            return null;
        }
        int pos = 0;
        boolean finished = false;
        String currentLine = "";
        char[] chars = text.toCharArray();
        String word = null;
        while (!finished) {
            while (!finished) {
                // A newline ends the current line and is consumed, so it never appears in the
                // output; a newline at the very end also sets finished.
                if (chars[pos] == '\n') {
                    pos++;
                    if (pos >= chars.length) {
                        finished = true;
                    }
                    break;
                }
                // Keeps the line as it was before this piece, so an overflow can roll back to it.
                String previousLine = currentLine;
                if (chars[pos] == ' ' && previousLine.length() == 0) {
                    // a line never starts with a space
                    pos++;
                    if (pos >= chars.length) {
                        finished = true;
                        break;
                    }
                }
                // measureWord gives either a run of ASCII letters clipped to maxWidth or one other
                // character, such as a space or a punctuation mark.
                word = measureWord(chars, pos, maxWidth, font);
                currentLine = currentLine + word;
                // On overflow the piece is dropped from this line and pos stays on it, so the next
                // outer pass opens the new line with it. Example: with maxWidth 60 and the text
                // "ab cd", where "ab cd" measures 70, the line "ab " is emitted and "cd" starts
                // the next line.
                if (font.stringWidth(currentLine) > maxWidth) {
                    currentLine = previousLine;
                    break;
                }
                pos += word.length();
                if (pos >= chars.length) {
                    finished = true;
                }
            }
            // One line is appended per outer pass, so two newlines in a row produce an empty line.
            wrappedLines = appendLine(wrappedLines, currentLine);
            currentLine = "";
        }
        return wrappedLines;
    }
    
    /**
     * Draws the border colour at four one-pixel offsets (right, left, down, up) and then the text
     * on top in the centre. The Graphics colour is left at colorText afterwards.
     */
    public static void drawOutlinedText(String text, int x, int y, Graphics g, int colorText, int colorBorder, int anchor) {
        g.setColor(colorBorder);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(colorText);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Removes the general and re-adds it through addGeneral using the stage's first level value.
     * Returns false when it was the last one, and then both arrays become null.
     */
    public static boolean hireGeneral(int id) {
        // The general joins the roster first, at the level held in the current stage's first
        // stageUnits entry, before the recruit lists are changed.
        Game.addGeneral(id, Game.stageUnits[Game.stageIndex][0]);
        // A one-entry list becomes null rather than empty; getMenuOptions case 5 tests for null to
        // drop the hire option (label 29).
        if (Game.recruitIds.length == 1) {
            Game.recruitIds = null;
            Game.recruits = null;
            return false;
        }
        byte[] oldIds = Game.recruitIds;
        Unit[] oldGenerals = Game.recruits;
        // Both arrays shrink by exactly one, so id must occur in recruitIds exactly once; if it is
        // absent, the copy loop writes past the shorter arrays. Writing both arrays at the same
        // index keeps them parallel.
        Game.recruitIds = new byte[oldIds.length - 1];
        Game.recruits = new Unit[oldIds.length - 1];
        byte index = 0;
        for (byte i = 0; i < oldIds.length; i++) {
            if (oldIds[i] != id) {
                Game.recruitIds[index] = oldIds[i];
                Game.recruits[index] = oldGenerals[i];
                index++;
            }
        }
        return true;
    }
    
    /**
     * A negative grid cell means empty. Otherwise it indexes units.
     */
    public static void selectAtCursor() {
        // The grid is indexed row first, so selectedY comes before selectedX.
        if (Game.unitGrid[Game.selectedY][Game.selectedX] >= 0) {
            Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].select();
        } else {
            // Choosing an empty cell drops any current selection.
            Game.clearActiveUnit();
        }
    }
    
    /**
     * Reads one line as 16-bit chars through readChar. A backslash followed by n adds a newline,
     * and a backslash followed by e ends the table by setting eof. Two slashes start a comment
     * that runs to the next carriage return. A carriage return ends the line, and the one char
     * after it is read and dropped, as for a CR LF pair. Any read failure, end of stream included,
     * sets eof[0] and returns the text gathered so far.
     */
    private static String readLine(DataInputStream in, boolean[] eof, boolean ignore) {
        String line = null;
        try {
            line = "";
            char c = ' ';
            // When flag is false, c already holds a look-ahead char that must be handled next
            // instead of reading a new one. This happens after a backslash or slash that did not
            // start an escape.
            boolean flag = true;
            while (true) {
                char nextChar;
                if (flag) {
                    nextChar = in.readChar();
                } else {
                    nextChar = c;
                    flag = true;
                }
                if (nextChar == '\\') {
                    c = in.readChar();
                    switch (c) {
                        case 'n':
                            line = line + '\n';
                            flag = true;
                            break;
                        case 'e':
                            eof[0] = true;
                            return line;
                        // An unknown escape keeps the backslash and sends the following char back
                        // through the loop, so a backslash before x yields both characters.
                        default:
                            line = line + nextChar;
                            flag = false;
                            break;
                    }
                } else if (nextChar == '/') {
                    c = in.readChar();
                    switch (c) {
                        case '/':
                            // A comment drops everything up to the next carriage return plus one
                            // more char, and the text before the slashes becomes the whole line.
                            // Reaching end of stream inside the comment marks eof.
                            try {
                                do {
                                    c = in.readChar();
                                    if (c == '\r') {
                                        break;
                                    }
                                } while (true);
                                in.readChar();
                            } catch (Exception e) {
                                eof[0] = true;
                            }
                            return line;
                        default:
                            line = line + nextChar;
                            flag = false;
                            break;
                    }
                } else if (nextChar != '\r') {
                    line = line + nextChar;
                }
                if (nextChar == '\r') {
                    in.readChar();
                    break;
                }
            }
        } catch (Exception ex) {
            eof[0] = true;
        }
        return line;
    }

    /**
     * Thirteen rows of different lengths, one per stage 0..12. hireGeneral, initRecruits and
     * getStageFunds read only column 0, which the first two pass as the new unit's level.
     */
    public static byte[][] stageUnits = { { 2, 1, 10, 14, 6 }, { 3, 8, 15, 78 }, { 4, 39, 16, 30 }, { 5, 44, 31, 47 },
            { 6, 58, 9, 40 }, { 7, 74, 73 }, { 8, 52, 53 }, { 9, 65 }, { 10, 25 }, { 11 }, { 12 }, { 13, 46 },
            { 14 } };

    public static int frameDelay = 100;

    /**
     * Requires a non-null activeUnit; at level 7 the fee is 2000 + 700 = 2700.
     */
    public static int cureFee() {
        return 2000 + activeUnit.level * 100;
    }

    /**
     * Stage 0 has 2 as its first stageUnits entry, giving 5000 + 1000 = 6000.
     */
    public static int getStageFunds() {
        return 5000 + stageUnits[stageIndex][0] * 500;
    }

    /**
     * Builds one Unit per id in the same order, so recruits[i] describes recruitIds[i]. recruitIds
     * must be non-null, which no longer holds once hireGeneral has taken the last recruit.
     */
    public static void initRecruits() {
        recruits = new Unit[recruitIds.length];
        for (byte i = 0; i < recruits.length; i++) {
            recruits[i] = new Unit(recruitIds[i], stageUnits[stageIndex][0]);
        }
    }

    public static int viewHeight;

    public static int scrollUpEdge;
    public static int scrollLeftEdge;

    /**
     * itemPageState 0 means the last list build found nothing, and itemIndex is then not read.
     * Items without a description get a summary of power, durability and bonus, the fields that
     * calcDamage, rollHit and rollCritical add as item bonuses.
     */
    public static String getItemInfo(int itemIndex) {
        if (itemPageState == 0) {
            return "No item in depot.";
        }
        if (items[itemIndex].description == null) {
            return new StringBuffer().append("Att").append(items[itemIndex].power).append(" hit")
                .append(items[itemIndex].durability).append(" Cri")
                .append(items[itemIndex].bonus).toString();
        }
        return items[itemIndex].description;
    }

    public static int scrollRightEdge;

    /**
     * Collects candidate item ids, then shows at most maxCount of them starting at pageOffset.
     * Mode 0 takes every item with stock, mode 1 takes stocked items among ids 0..4, and mode 2
     * takes a fixed shop list that grows from stage 6 on; any other mode finds nothing.
     * itemPageState records the result: 0 none, 4 all fit, 1 first page, 2 last page, 3 a middle
     * page. maxCount must not exceed inventoryChoices.length, which is 10.
     */
    public static void buildItemChoices(int maxCount, byte mode) {
        byte[] availableItemIds = null;
        byte availableCount = 0;
        switch (mode) {
            case 0:
                availableItemIds = new byte[22];
                for (byte i = 0; i < 22; i++) {
                    // All 22 items entries must be non-null here.
                    if (Game.items[i].count > 0) {
                        availableItemIds[availableCount] = i;
                        availableCount++;
                    }
                }
                break;
            case 1:
                availableItemIds = new byte[22];
                for (byte i = 0; i < 5; i++) {
                    if (Game.items[i].count > 0) {
                        availableItemIds[availableCount] = i;
                        availableCount++;
                    }
                }
                break;
            case 2:
            {
                byte[] shopItemIds;
                switch (stageIndex) {
                    case 5:
                    case 4:
                    case 3:
                    case 2:
                    case 1:
                    case 0:
                        shopItemIds = new byte[] { 0, 1, 2, 3, 4, 5, 7, 9, 11, 13, 18, 20 };
                        break;
                    default:
                        shopItemIds = new byte[] { 0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 20, 21 };
                        break;
                }
                availableItemIds = shopItemIds;
                availableCount = (byte) shopItemIds.length;
                break;
            }
            default:
                break;
        }
        // Clears every visible slot to -1 first, so slots past the found items read as empty.
        for (byte i = 0; i < maxCount; i++) {
            Game.inventoryChoices[i] = -1;
        }
        if (availableCount <= maxCount) {
            if (availableCount != 0) {
                for (byte i = 0; i < availableCount; i++) {
                    Game.inventoryChoices[i] = availableItemIds[i];
                }
                itemPageState = 4;
            } else {
                itemPageState = 0;
            }
            Game.pageOffset = 0;
            // When nothing was found this stores -1.
            Game.itemMaxIndex = (byte) (availableCount - 1);
        } else {
            // Clamps pageOffset into 0..availableCount-maxCount. Example: 12 shop items with
            // maxCount 5 allow offsets 0..7, and an offset of 9 becomes 7 with state 2.
            if (Game.pageOffset <= 0) {
                Game.pageOffset = 0;
                itemPageState = 1;
            } else if (Game.pageOffset >= availableCount - maxCount) {
                Game.pageOffset = (byte) (availableCount - maxCount);
                itemPageState = 2;
            } else {
                itemPageState = 3;
            }
            byte offset = Game.pageOffset;
            for (byte i = 0; i < maxCount; i++) {
                Game.inventoryChoices[i] = availableItemIds[offset];
                offset++;
            }
            Game.itemMaxIndex = (byte) (maxCount - 1);
        }
    }

    /**
     * Returns a new three-byte array for stages 0..12 and null for any other stageIndex.
     */
    public static byte[] getStageStats() {
        byte[] stats = null;
        switch (stageIndex) {
            case 0:
                stats = new byte[] { 1, 10, 12 };
                break;
            case 1:
                stats = new byte[] { 2, 10, 30 };
                break;
            case 2:
                stats = new byte[] { 1, 20, 20 };
                break;
            case 3:
                stats = new byte[] { 1, 20, 20 };
                break;
            case 4:
                stats = new byte[] { 1, 12, 20 };
                break;
            case 5:
                stats = new byte[] { 3, 20, 12 };
                break;
            case 6:
                stats = new byte[] { 2, 10, 30 };
                break;
            case 7:
                stats = new byte[] { 1, 20, 20 };
                break;
            case 8:
                stats = new byte[] { 1, 15, 15 };
                break;
            case 9:
                stats = new byte[] { 2, 15, 25 };
                break;
            case 10:
                stats = new byte[] { 3, 20, 20 };
                break;
            case 11:
                stats = new byte[] { 1, 30, 30 };
                break;
            case 12:
                stats = new byte[] { 2, 15, 40 };
                break;
            default:
                break;
        }
        return stats;
    }

    /**
     * Returns indices into menuLabels for the given menu kind, or null for an unknown kind.
     * Example: kind 0 gives Select item (22) and Back (23), plus Unload Arms (24) when the active
     * unit has an item equipped.
     */
    public static byte[] getMenuOptions(byte menuType) {
        byte[] options = null;
        switch (menuType) {
            case 0:
                // Kinds 0 and 1 require a non-null activeUnit; armIndex -1 means nothing is
                // equipped.
                if (activeUnit.armIndex != -1) {
                    options = new byte[] { 22, 23, 24 };
                } else {
                    options = new byte[] { 22, 23 };
                }
                break;
            case 1:
                if (itemPageState == 0) {
                    options = new byte[] { 26 };
                } else if (Game.activeUnit.canEquip(Game.inventoryChoices[itemChoiceIndex])) {
                    options = new byte[] { 25, 26 };
                } else {
                    options = new byte[] { 26 };
                }
                break;
            // itemPageState is written by both list builders, so this reads whichever builder ran
            // last; Treat general (30) is shown only when that build found something.
            case 2:
                if (itemPageState == 0) {
                    options = new byte[] { 23 };
                } else {
                    options = new byte[] { 30, 23 };
                }
                break;
            case 3:
                options = new byte[] { 27, 23 };
                break;
            case 4:
                if (itemPageState == 0) {
                    options = new byte[] { 23 };
                } else {
                    options = new byte[] { 28, 23 };
                }
                break;
            case 5:
                if (recruitIds == null) {
                    options = new byte[] { 23 };
                } else {
                    options = new byte[] { 29, 23 };
                }
                break;
            case 6:
                // Gives Exit&Save, Exit and Resume.
                options = new byte[] { 31, 32, 33 };
                break;
            default:
                break;
        }
        return options;
    }

    public static int tileCols;
    public static boolean soundEnabled = true;
    public static boolean cameraSettled;
    public static byte enemyCount;
    public static byte generalCount;
    public static byte readyCount;
    public static boolean[][] blockedTiles;
    public static boolean[][] reachableTiles;
    public static boolean[][] attackableTiles;
    public static byte[][] tileGrid;
    /**
     * Written by buildItemChoices with item ids, and -1 in unused slots.
     */
    public static byte[] inventoryChoices = new byte[10];
    public static byte selectedX;
    public static byte selectedY;
    public static int selectedScreenX;
    public static int selectedScreenY;
    public static byte itemListRows;
    public static byte unitListRows;
    /**
     * Written by buildUnitChoices with general slot numbers, -2 for the optional leading entry and
     * -1 for empty slots.
     */
    public static byte[] generalChoices = new byte[10];
    /**
     * Shared by both list builders: 0 empty, 1 first page, 2 last page, 3 middle page, 4
     * everything fits.
     */
    public static byte itemPageState;
    /**
     * A caller changes this before rebuilding a list to scroll it, and the builders clamp it into
     * range.
     */
    public static byte pageOffset;
    public static byte itemChoiceIndex;
    /**
     * Index of the last filled choice row, or -1 when the list is empty.
     */
    public static byte itemMaxIndex;
    public static byte tick = 6;
    public static byte lastMoveX;
    public static byte lastMoveY;
    /**
     * Parallel to recruits; hireGeneral shrinks both together and sets both to null when the last
     * one goes.
     */
    public static byte[] recruitIds = { 35, 41, 55, 61, 69, 80 };
    public static boolean battleOver;
    public static Unit activeUnit;
    public static short turnNumber;
    /**
     * Kept within 0..99 by addLoadProgress.
     */
    public static byte loadProgress;
    /**
     * Positions in menuLabels: EndTurn, Mission, Sound: and Save&Exit.
     */
    public static final byte[] optionLabels = { 7, 8, 9, 10 };
    public static byte[][] terrainGrid;
    /**
     * Slots 0..generalCount-1 form a packed list that buildUnitChoices and removeGeneralOfType
     * walk.
     */
    public static Unit[] generals = new Unit[50];
    /**
     * Indexed by item id 0..21; a unit's armIndex, when not -1, indexes this array.
     */
    public static GameItem[] items = new GameItem[22];
    /**
     * Indexed [row][col], each cell holding a units index, or a negative value for an empty cell.
     */
    public static byte[][] unitGrid;
    public static Unit[] units = new Unit[50];
    public static int gold;
    public static byte activeUnitIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static int maxScrollX;
    public static int maxScrollY;
    public static byte tileRows;

    /**
     * Sets eventResult to 1 or 2 for the current stage, or leaves it unchanged. For every stage
     * 0..12, result 1 matches the text getVictoryMessage(true) shows and result 2 matches
     * getVictoryMessage(false). eventType 0 compares the unit's position with targetRow and
     * targetCol, while eventType 1 tests the unit's id or phase and enemyCount.
     */
    public static void checkEventCondition(byte eventType, Unit unit) {
        switch (eventType) {
            case 0:
                // For eventType 0 only stages 1, 5 and 12 react. On stages 1 and 5, unit id 0
                // returns at once even when it is off the target line.
                switch (stageIndex) {
                    case 1:
                        if (unit.id == 0) {
                            if (unit.row == targetRow) {
                                eventResult = 1;
                            }
                            return;
                        }
                        break;
                    case 5:
                        if (unit.id == 0) {
                            if (unit.col == targetCol) {
                                eventResult = 1;
                            }
                            return;
                        }
                        break;
                    case 12:
                        if (unit.id == 3 && unit.col == targetCol && unit.row == targetRow) {
                            eventResult = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (stageIndex) {
                    case 0:
                        // Any phase-0 unit gives 2; enemyCount is tested only when the unit passed
                        // in is not phase 0.
                        if (unit.phase == 0) {
                            eventResult = 2;
                            return;
                        } else if (enemyCount <= 0) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 1:
                    case 5:
                        if (unit.id == 0) {
                            eventResult = 2;
                            return;
                        }
                        break;
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                        if (unit.id == 0) {
                            eventResult = 2;
                            return;
                        } else if (enemyCount <= 0) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 6:
                        if (unit.id == 0 || unit.id == 2) {
                            eventResult = 2;
                            return;
                        } else if (enemyCount <= 0) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 9:
                        if (unit.phase == 0) {
                            eventResult = 2;
                            return;
                        } else if (unit.id == 59) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 10:
                        if (unit.id == 0 || unit.id == 1) {
                            eventResult = 2;
                            return;
                        } else if (unit.id == 38) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 11:
                        if (unit.id == 0 || unit.id == 66) {
                            eventResult = 2;
                            return;
                        } else if (enemyCount <= 0) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 4:
                        if (unit.id == 0 || unit.id == 10) {
                            eventResult = 2;
                            return;
                        } else if (enemyCount <= 0) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    case 12:
                        // On stage 12 only id 3 matters, and enemyCount is not consulted.
                        if (unit.id == 3) {
                            eventResult = 1;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    public static int moveCount = 0;
    public static int subIndex = 0;
    public static int waitCount = 0;

    /**
     * checkEventCondition only ever sets this to 1 or 2.
     */
    public static byte eventResult;

    public static int stageIndex;
    public static int scrollX;
    public static int scrollY;
    /**
     * Shifting left and then unsigned right by one clears the sign bit, giving
     * 0..Integer.MAX_VALUE; -1 becomes 2147483647.
     */
    public static int nextRandomPositive() {
        return random.nextInt() << 1 >>> 1;
    }

    private static Random random = new Random();

    /**
     * Inclusive at both ends through modulo, so randomInRange(0, 100) yields 101 values. max must
     * be at least min, or the modulus becomes zero or negative.
     */
    public static int randomInRange(int min, int max) {
        return nextRandomPositive() % (max - min + 1) + min;
    }

    public static byte targetRow;
    public static byte targetCol;

    /**
     * Indexes menuLabels, so index must be in 0..33.
     */
    public static String getMenuLabel(int index) {
        return menuLabels[index];
    }

    public static byte shownProgress;
    public static Unit[] recruits;

    public static void logMessage(String message) {
        System.out.println(message);
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        // Each load adds one to loadProgress whether or not the image loaded. A failed load returns
        // null.
        Game.addLoadProgress(1);
        return image;
    }

    /**
     * Creates the image only when none is passed in. The progress is added either way.
     */
    public static Image loadImageOnce(String path, Image image, int progress) {
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
            }
        }
        // The progress goes through addLoadProgress, so large values are clamped like any other.
        Game.addLoadProgress(progress);
        return image;
    }

    /**
     * Scales by the target-to-source level ratio with integer division and floors the result at 1.
     * With special set, the target's maxSoldiers replaces baseDamage. Example: baseDamage 30,
     * target level 4, source level 6 gives 30*4/6 = 20. source.level must not be 0.
     */
    public static short calcExp(Unit source, Unit target, int baseDamage, boolean special) {
        int damage;
        if (special) {
            damage = target.maxSoldiers * target.level / source.level;
        } else {
            damage = baseDamage * target.level / source.level;
        }
        return (short) (damage > 0 ? damage : 1);
    }

    /**
     * Type 5 attackers use speed against the target's speed; all others use attack against
     * defense. Either way the stat counts 1.5 times (x + (x >> 1)), the item's power is added, the
     * target stat is subtracted, and the result is floored at 1. Example: attack 20, power 5,
     * defense 18 gives 20 + 10 + 5 - 18 = 17.
     */
    public static short calcDamage(Unit source, Unit target) {
        int damage;
        if (source.stats.typeId == 5) {
            // An armIndex of -1 means no item, so no bonus.
            byte bonus = source.armIndex > -1 ? items[source.armIndex].power : (byte) 0;
            damage = source.speed + (source.speed >> 1) + bonus - target.speed;
        } else {
            byte bonus = source.armIndex > -1 ? items[source.armIndex].power : (byte) 0;
            damage = source.attack + (source.attack >> 1) + bonus - target.defense;
        }
        return (short) (damage > 0 ? damage : 1);
    }

    /**
     * The chance is morale plus the item's bonus minus the target's morale, raised to at least 5.
     * A roll r in 0..100 is critical when r + chance > 100, so chance 5 succeeds on r 96..100, 5
     * of 101 outcomes.
     */
    public static boolean rollCritical(Unit source, Unit target) {
        byte bonus = source.armIndex > -1 ? items[source.armIndex].bonus : (byte) 0;
        int chance = source.morale + bonus - target.morale;
        if (chance < 5) {
            chance = 5;
        }
        if (randomInRange(0, 100) + chance > 100) {
            return true;
        }
        return false;
    }

    /**
     * Hits when a roll in 0..100 is at most 50 + intellect + the item's durability - the target's
     * intellect. A chance of 50 hits on 51 of 101 rolls, 100 or more always hits, and a negative
     * chance always misses.
     */
    public static boolean rollHit(Unit source, Unit target) {
        byte bonus = source.armIndex > -1 ? items[source.armIndex].durability : (byte) 0;
        int chance = 50 + source.intellect + bonus - target.intellect;
        if (randomInRange(0, 100) <= chance) {
            return true;
        }
        return false;
    }

    /**
     * The item term counts only for armIndex above 4; getItemIdsByType never lists ids 0..4 for
     * any type. Two attacks come when the lead exceeds 8; for example, 20 + 0 - 11 = 9 gives 2.
     */
    public static byte calcAttackCount(Unit source, Unit target) {
        byte bonus = source.armIndex > 4 ? items[source.armIndex].subType : (byte) 0;
        int diff = source.intellect + bonus - target.intellect;
        if (diff > 8) {
            return 2;
        }
        return 1;
    }

    /**
     * Speed plus item power plus half the target's speed, with no floor; 12 + 3 + (9 >> 1) = 19.
     */
    public static short calcHeal(Unit source, Unit target) {
        byte bonus = source.armIndex > -1 ? items[source.armIndex].power : (byte) 0;
        return (short) (source.speed + bonus + (target.speed >> 1));
    }

    /**
     * Works like buildItemChoices but over general slots 0..generalCount-1. maxCount must not exceed
     * generalChoices.length (10).
     */
    public static void buildUnitChoices(int maxCount, boolean withLeadingEntry, byte mode) {
        // Sized for every general plus the optional leading entry. Filtering modes leave the tail
        // unused, and only availableCount entries are read.
        byte[] availableGeneralIds = new byte[withLeadingEntry ? generalCount + 1 : generalCount];
        byte availableCount = 0;
        if (withLeadingEntry) {
            // -2 is an entry ahead of the generals that names no general
            availableGeneralIds[0] = -2;
            availableCount = 1;
        }
        switch (mode) {
            case 0:
                // Mode 0 takes every general, mode 1 only active ones and mode 2 only hurt ones;
                // each generals slot below generalCount must be non-null.
                for (byte i = 0; i < generalCount; i++) {
                    availableGeneralIds[availableCount] = i;
                    availableCount++;
                }
                break;
            case 1:
                for (byte i = 0; i < generalCount; i++) {
                    if (generals[i].active) {
                        availableGeneralIds[availableCount] = i;
                        availableCount++;
                    }
                }
                break;
            case 2:
                for (byte i = 0; i < generalCount; i++) {
                    if (generals[i].hurt) {
                        availableGeneralIds[availableCount] = i;
                        availableCount++;
                    }
                }
                break;
            default:
                break;
        }
        for (byte i = 0; i < maxCount; i++) {
            Game.generalChoices[i] = -1;
        }
        // Pages exactly like buildItemChoices and overwrites the same pageOffset, itemPageState
        // and itemMaxIndex, so whichever builder ran last owns them. Example: 12 generals plus the
        // leading entry make 13; with maxCount 5 the offsets run 0..8.
        if (availableCount <= maxCount) {
            if (availableCount != 0) {
                for (byte i = 0; i < availableCount; i++) {
                    Game.generalChoices[i] = availableGeneralIds[i];
                }
                itemPageState = 4;
            } else {
                itemPageState = 0;
            }
            Game.pageOffset = 0;
            Game.itemMaxIndex = (byte) (availableCount - 1);
        } else {
            if (Game.pageOffset <= 0) {
                Game.pageOffset = 0;
                itemPageState = 1;
            } else if (Game.pageOffset >= availableCount - maxCount) {
                Game.pageOffset = (byte) (availableCount - maxCount);
                itemPageState = 2;
            } else {
                itemPageState = 3;
            }
            byte offset = Game.pageOffset;
            for (byte i = 0; i < maxCount; i++) {
                Game.generalChoices[i] = availableGeneralIds[offset];
                offset++;
            }
            Game.itemMaxIndex = (byte) (maxCount - 1);
        }
    }

    /**
     * Lists the item ids a unit type may hold, or null for types outside 0..10. Type 8 joins the
     * lists of types 0 and 3. Every default arm that addGeneral assigns appears in the list for
     * the same type; type 9, for example, gets 17.
     */
    public static byte[] getItemIdsByType(byte unitType) {
        byte[] itemIds = null;
        switch (unitType) {
            case 0:
                itemIds = new byte[] { 5, 6, 16 };
                break;
            case 1:
                itemIds = new byte[] { 11, 12 };
                break;
            case 2:
            case 4:
                itemIds = new byte[] { 7, 8 };
                break;
            case 3:
            case 10:
                itemIds = new byte[] { 9, 10, 15 };
                break;
            case 5:
                itemIds = new byte[] { 18, 19 };
                break;
            case 6:
                itemIds = new byte[] { 20, 21 };
                break;
            case 7:
                itemIds = new byte[] { 13, 14 };
                break;
            case 8:
                itemIds = new byte[] { 5, 6, 16, 9, 10, 15 };
                break;
            case 9:
                itemIds = new byte[] { 9, 10, 17 };
                break;
            default:
                break;
        }
        return itemIds;
    }

    /**
     * Rises 500 per stage, so stage 4 costs 3000 + 2000 = 5000. Unlike getStageFunds, it uses
     * stageIndex itself rather than stageUnits.
     */
    public static int hireFee() {
        return 3000 + stageIndex * 500;
    }

    /**
     * getMenuOptions and optionLabels store positions in this array, so inserting or reordering
     * entries changes what every menu shows; 23 is Back.
     */
    private static String[] menuLabels = {
        "Loading...",
        "Open the sound?",
        "Yes",
        "No",
        "Sound",
        "On",
        "Off",
        "EndTurn",
        "Mission",
        "Sound:",
        "Save&Exit",
        "",
        "Move",
        "Item",
        "Status",
        "Att.",
        "Wait",
        "Att.",
        "Cure",
        "Player Turn",
        "Enemy Turn",
        "Option",
        "Select item",
        "Back",
        "Unload Arms",
        "Load Arms",
        "Select general",
        "Buy item",
        "Sell item",
        "engage general",
        "Treat general",
        "Exit&Save",
        "Exit",
        "Resume"
    };

    public static byte allyCount;
    public static int prevPixelX;
    public static int prevPixelY;
    public static int scrollDownEdge;
    /**
     * Read only by getVictoryMessage, which picks a pair per stage, so reordering changes the text
     * for every stage.
     */
    private static String[] victoryMessages = {
        "Kill all enemies.",
        "Cao C. died",
        "Any person of ours dies.",
        "Cao C. arrives bottom.",
        "Massacre all people.",
        "Cao C. arrives extreme left.",
        "Cao C. or Guo J. dies.",
        "Cao C. or Guan Y. dies.",
        "Cao C. or Cao R. dies.",
        "Cao C. or Xun WR. dies.",
        "Kill Liu Bei.",
        "Liu B. fled to the top.",
        "Kill Yuan T..",
        "Kill Ta D."
    };

    public static byte prevSelectedX;
    public static byte prevSelectedY;

    /**
     * Stages outside 0..12 return null. Index 0 serves the true case of stages 0, 3, 4, 6, 7, 8
     * and 11, and index 1 the false case of stages 1, 2, 3, 5, 7 and 8.
     */
    public static String getVictoryMessage(boolean isFirstUnit) {
        switch (stageIndex) {
            case 0:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[2];
            case 1:
                if (isFirstUnit) {
                    return victoryMessages[3];
                }
                return victoryMessages[1];
            case 2:
                if (isFirstUnit) {
                    return victoryMessages[4];
                }
                return victoryMessages[1];
            case 3:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[1];
            case 4:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[6];
            case 5:
                if (isFirstUnit) {
                    return victoryMessages[5];
                }
                return victoryMessages[1];
            case 6:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[7];
            case 7:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[1];
            case 8:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[1];
            case 9:
                if (isFirstUnit) {
                    return victoryMessages[12];
                }
                return victoryMessages[2];
            case 10:
                if (isFirstUnit) {
                    return victoryMessages[13];
                }
                return victoryMessages[8];
            case 11:
                if (isFirstUnit) {
                    return victoryMessages[0];
                }
                return victoryMessages[9];
            case 12:
                if (isFirstUnit) {
                    return victoryMessages[10];
                }
                return victoryMessages[11];
            default:
                return null;
        }
    }

    /**
     * Returns the longest prefix of the ASCII letter run at startPos that fits maxWidth, or just
     * the one char when it is not A-Z or a-z. Digits, punctuation and non-ASCII letters are
     * therefore placed one at a time. Example: for "hello" where only "hel" fits, it returns
     * "hel".
     */
    private static String measureWord(char[] chars, int startPos, int maxWidth, Font font) {
        int endPos = startPos;
        String word = "";
        if ((chars[endPos] >= 'A' && chars[endPos] <= 'Z') || (chars[endPos] >= 'a' && chars[endPos] <= 'z')) {
            while (true) {
                String previousWord = word;
                word = word + chars[endPos];
                if (font.stringWidth(word) <= maxWidth) {
                    endPos++;
                    // Stops at the end of the array or at the first non-letter, which is not
                    // included.
                    if (endPos >= chars.length || ((chars[endPos] < 'A' || chars[endPos] > 'Z') && (chars[endPos] < 'a' || chars[endPos] > 'z'))) {
                        return word;
                    }
                } else {
                    return previousWord;
                }
            }
        } else {
            word = word + chars[endPos];
            return word;
        }
    }

    /**
     * Opens a class-path resource for char and byte reads; the caller owns the stream and can
     * close it with closeStream.
     */
    public static DataInputStream openStream(String path) {
        InputStream stream = Game.class.getResourceAsStream(path);
        return new DataInputStream(stream);
    }

    /**
     * Closes a resource stream, ignoring any failure, as NetworkContext.closeStore does for a
     * record store.
     */
    public static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads and drops the first char before returning the stream, as readStringTable does; a
     * failure of that read is ignored.
     */
    public static DataInputStream openStreamSkipHeader(String path) {
        InputStream stream = Game.class.getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            dis.readChar();
        } catch (IOException e) {
        }
        return dis;
    }

    /**
     * Appends each line readLine yields until eof is set. The line being read when the end escape
     * or end of stream is met is still appended, even if empty. Returns null only when the first
     * readChar throws, and the stream is closed in finally.
     */
    public static String[] readStringTable(String path) {
        String[] table = null;
        InputStream stream = Game.class.getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(stream);
        try {
            dis.readChar();
            boolean[] eof = new boolean[1];
            // eof is a one-element array so that readLine can report end of input alongside the
            // line it returns.
            for (eof[0] = false; !eof[0]; ) {
                table = appendLine(table, readLine(dis, eof, false));
            }
        } catch (IOException e) {
        } finally {
            closeStream(dis);
        }
        return table;
    }

    /**
     * Copies one 24x24 cell from a sheet ten cells wide: cell n sits at column n % 10, row n / 10.
     * Cell 23 comes from x 72, y 48. As a byte, tileIndex must stay in 0..127.
     */
    public static Image cropTile(byte tileIndex, Image tileSheet) {
        int cols = 10;
        byte size = 24;
        Image tile = Image.createImage(size, size);
        Graphics g = tile.getGraphics();
        g.drawImage(tileSheet, -tileIndex % cols * size, -tileIndex / cols * size, 20);
        return tile;
    }

    /**
     * Does nothing when no unit is active; otherwise it clears the unit's selected flag before
     * dropping the reference.
     */
    public static void clearActiveUnit() {
        if (activeUnit != null) {
            activeUnit.selected = false;
            activeUnit = null;
        }
    }

    /**
     * Finds the first general whose id equals type. A match is removed with checkActive false, or
     * only while active with it true. Removal moves the last general into the freed slot, so order
     * is not kept. Any item it held gets a use back, except for id 2 on the unchecked path.
     */
    public static boolean removeGeneralOfType(int type, boolean checkActive) {
        for (byte i = 0; i < generalCount; i++) {
            if (generals[i].id == type) {
                if (!checkActive) {
                    if (type != 2 && generals[i].armIndex >= 0) {
                        items[generals[i].armIndex].addToStock(1);
                    }
                    // Swapping with the last slot keeps the list packed: with 4 generals, removing
                    // slot 1 moves slot 3 into it and nulls slot 3. When i is already the last
                    // slot, it is copied onto itself and then nulled.
                    Game.generals[i] = Game.generals[generalCount - 1];
                    Game.generals[generalCount - 1] = null;
                    generalCount--;
                    return true;
                }
                // With checkActive true, an inactive match is passed over and the search goes on
                // to later slots.
                if (generals[i].active) {
                    if (generals[i].armIndex >= 0) {
                        items[generals[i].armIndex].addToStock(1);
                    }
                    Game.generals[i] = Game.generals[generalCount - 1];
                    Game.generals[generalCount - 1] = null;
                    generalCount--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With readFlag true, returns record 1's bytes, or null when the store is empty or any step
     * fails; opening also creates the store if it is absent. With readFlag false, saveData is
     * written as the store's record and null is returned.
     */
    public static byte[] readWriteSave(boolean readFlag, byte[] saveData, String storeName) {
        byte[] outputBuffer = null;
        if (saveData == null && !readFlag) {
            return null;
        }
        if (!readFlag) {
            try {
                // A write first deletes the whole store so the reopened store is empty and
                // addRecord creates record 1. Deletion of a store that does not exist throws,
                // which is ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                if (!readFlag) {
                    store.addRecord(saveData, 0, saveData.length);
                }
            } else if (readFlag) {
                // Record IDs in a new record store start at 1, so record 1 is the first record
                // added.
                outputBuffer = store.getRecord(1);
            } else {
                // Reached when a write finds records still present, for example after the delete
                // above failed; it overwrites record 1 in place.
                store.setRecord(1, saveData, 0, saveData.length);
            }
        } catch (Exception e) {
        } finally {
            // store is still null here when openRecordStore threw.
            NetworkContext.closeStore(store);
        }
        return outputBuffer;
    }

    /**
     * Copies the unit's grid column and row and its screen position, so the cursor cell and the
     * cursor pixel stay in step.
     */
    public static void setCursorFrom(Unit unit) {
        selectedX = unit.col;
        selectedY = unit.row;
        selectedScreenX = unit.getScreenX();
        selectedScreenY = unit.getScreenY();
    }

    /**
     * Places the unit 120 px from the view's left edge and half viewHeight from its top, then
     * clamps each axis to 0..max. Example: pixelX 100 gives -20, clamped to 0; pixelX 600 with
     * maxScrollX 400 gives 400.
     */
    public static void updateScroll(Unit unit) {
        scrollX = unit.pixelX - 120;
        scrollY = unit.pixelY - (viewHeight >> 1);
        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        } else if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * -1 disables a target axis. Stage 1 watches row 29, stage 5 column 0 and stage 12 the tile at
     * row 0, column 6, which its fleeing enemy heads for. Other stages start
     * the cursor on the active ally, so units[activeUnitIndex] must exist.
     */
    public static void initStageTarget() {
        switch (stageIndex) {
            case 1:
                targetRow = 29;
                targetCol = -1;
                // The goal copies the active ally's tile, while targetRow stays the row that
                // checkEventCondition watches.
                goalRow = units[activeUnitIndex].row;
                goalCol = units[activeUnitIndex].col;
                break;
            case 5:
                targetRow = -1;
                targetCol = 0;
                goalRow = units[activeUnitIndex].row;
                goalCol = units[activeUnitIndex].col;
                break;
            case 12:
                targetRow = 0;
                targetCol = 6;
                // On stage 12 the goal is the same tile as the target.
                goalRow = 0;
                goalCol = 6;
                break;
            default:
                targetRow = -1;
                targetCol = -1;
                goalRow = units[activeUnitIndex].row;
                goalCol = units[activeUnitIndex].col;
                break;
        }
    }

} // end class Game
