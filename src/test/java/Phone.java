import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs WRAPPER in MicroEmulator in this JVM, as the phone would, presses its keys and waits on
 * what it shows. The service stand-in from stubs/ runs beside it when a test needs it.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    private static Process service;

    private Phone() {
    }

    /** Starts WRAPPER from the built JAD's settings and waits for the service menu. */
    static void start() {
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                "WRAPPER", "--propertiesjad", "target/game.jad" })).start();
        waitFor("the service menu", () -> current() instanceof MainMenuCanvas);
    }

    /** Starts the service stand-in on the port the JAD names, and waits until it listens. */
    static void startService() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        service = new ProcessBuilder(java, "stubs/ServiceStub.java", "8765").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(service.getInputStream()));
        String line;
        StringBuilder seen = new StringBuilder();
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            seen.append(line).append('\n');
        }
        if (line == null) {
            fail("the service stand-in did not start:\n" + seen);
        }
    }

    static void stopService() throws Exception {
        if (service != null) {
            service.destroy();
            service.waitFor();
        }
    }

    /**
     * What the MIDlet shows. It asks the MIDlet's own display, and never makes one: a display made
     * here while the MIDlet starts would race with the MIDlet's.
     */
    static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static BattleScreen game() {
        return (BattleScreen) current();
    }

    /** One short press, as a player taps a key; it waits long enough for a frame to see it. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        sleep(350);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** From the service menu to the game's title menu: start, the logos, then sound on. */
    static BattleScreen toTitle() {
        press(FIRE);
        waitFor("the sound prompt", () -> current() instanceof BattleScreen && game().getScreen() == 5);
        press(SOFT_LEFT);
        waitFor("the title menu", () -> game().getScreen() == 2);
        return game();
    }

    /** From the title menu through the story and the chapter card into the first battle. */
    static BattleScreen newGame() {
        press(FIRE);
        waitFor("the story", () -> game().getScreen() == 4 && game().pendingMode == 1);
        press(SOFT_RIGHT);
        waitFor("the chapter card", () -> Game.moveCount == 1 && game().screenDrawn);
        press(FIRE);
        waitFor("the battle", () -> game().getScreen() == 3);
        return game();
    }

    /**
     * From the title menu into the battle of the given chapter, as a new game played up to it, with
     * the generals who joined on the way.
     */
    static BattleScreen newGameAt(int stage, int... joiners) {
        press(FIRE);
        waitFor("the story", () -> game().getScreen() == 4 && game().pendingMode == 1);
        Game.stageIndex = stage;
        for (int id : joiners) {
            Game.addGeneral(id, Game.stageUnits[stage][0]);
        }
        press(SOFT_RIGHT);
        waitFor("the chapter card", () -> Game.moveCount == 1 && game().screenDrawn);
        press(FIRE);
        waitFor("the battle", () -> game().getScreen() == 3);
        return game();
    }

    /** Moves the unit under the cursor by the given steps within its reach, to its action menu. */
    static void move(int... keys) {
        act("Move");
        waitReach();
        for (int key : keys) {
            press(key);
        }
        press(FIRE);
        waitFor("the action menu", () -> game().subPhase == 3);
    }

    /** Walks the map cursor to a tile, one settled step at a time. */
    static void cursorTo(int row, int col) {
        waitFor("the cursor at " + row + "," + col, () -> {
            if (!Game.cameraSettled) {
                return false;
            }
            if (Game.selectedY == row && Game.selectedX == col) {
                return true;
            }
            press(Game.selectedY < row ? DOWN : Game.selectedY > row ? UP : Game.selectedX < col ? RIGHT : LEFT);
            return false;
        });
    }

    /** Waits until the reach of the unit about to move has been worked out. */
    static void waitReach() {
        waitFor("the reach", () -> game().subPhase == 6 && (Boolean) field(BattleScreen.class, game(), "menuReady")
                && game().loadDone);
    }

    /** Opens the action menu of the unit under the cursor, unless it is open, and picks an entry. */
    static void act(String label) {
        if (game().subPhase != 3) {
            press(FIRE);
            waitFor("the action menu", () -> game().subPhase == 3);
        }
        byte[] entries = (byte[]) uncheckedField(BattleScreen.class, game(), "menuItems");
        int count = (Byte) uncheckedField(BattleScreen.class, game(), "menuItemCount");
        for (int i = 0; i < count; i++) {
            if (Game.getMenuLabel(entries[i]).equals(label)) {
                press(DOWN, i);
                press(FIRE);
                return;
            }
        }
        fail("no entry " + label);
    }

    static Object uncheckedField(Class<?> type, Object owner, String name) {
        try {
            return field(type, owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Through the dialogue and the mission card to the player's cursor. */
    static void toPlayerTurn() {
        pressUntil(FIRE, "the player's cursor", () -> game().subPhase == 1 && game().playerTurn && Game.cameraSettled);
    }

    /** Selects a form item, as the phone does when its default command is chosen. */
    static void select(Item item) throws Exception {
        ((ItemCommandListener) field(Item.class, item, "commandListener")).commandAction(
                (Command) field(Item.class, item, "defaultCommand"), item);
    }

    /** Chooses the command of the current screen that has the given label. */
    static void command(String label) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command[] found = new Command[1];
        waitFor("the command " + label, () -> {
            for (Object command : (java.util.Vector) commands.invoke(current())) {
                if (((Command) command).getLabel().equals(label)) {
                    found[0] = (Command) command;
                }
            }
            return found[0] != null;
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(found[0], current());
    }

    /** The text of the current form, item by item. */
    static String text() {
        StringBuilder text = new StringBuilder();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText()).append('|');
            }
        }
        return text.toString();
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Presses the key, a frame or so apart, until the condition holds. */
    static void pressUntil(int key, String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            if (condition.call()) {
                return true;
            }
            press(key);
            return false;
        });
    }

    /**
     * The stored session. The service menu's paint opens and closes the same record store, and
     * MicroEmulator keeps no count of opens, so a read that the paint closes under it is tried again.
     */
    static String[] session() {
        String[][] user = new String[1][];
        waitFor("the stored session", () -> (user[0] = Storage.getUserInfo()) != null);
        return user[0];
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what + " on " + state());
                }
                sleep(50);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the phone shows, for a failure's message. */
    static String state() {
        if (!(current() instanceof BattleScreen)) {
            return String.valueOf(current());
        }
        BattleScreen game = game();
        return "screen " + game.getScreen() + " state " + game.subPhase + "/" + game.pendingMode + " moveCount "
                + Game.moveCount + " waitCount " + Game.waitCount + " cursor " + Game.selectedY + "," + Game.selectedX
                + " unit " + (Game.activeUnit == null ? "none" : Game.activeUnit.id + " at " + Game.activeUnit.row + ","
                + Game.activeUnit.col) + " player turn " + game.playerTurn;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes every roll of the game come out 0: attacks hit and never crit. */
    static void rigDice() throws Exception {
        roll(0);
    }

    /** Makes the game's random numbers all the given value. */
    static void roll(int value) throws Exception {
        java.lang.reflect.Field random = Game.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random() {
            private static final long serialVersionUID = 1L;

            public int nextInt() {
                return value;
            }
        });
    }
}
