import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The service menu, signing in, and the help and community pages, against the
 * service stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceStepTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startService();
        Phone.start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        Phone.stopService();
    }

    private static void openEntry(int index) {
        Phone.waitFor("the service menu", () -> Phone.current() instanceof MainMenuCanvas);
        Phone.press(Phone.UP, 4);
        Phone.press(Phone.DOWN, index);
        Phone.press(Phone.FIRE);
    }

    private static void waitForPage(String text) {
        Phone.waitFor("a page with " + text, () -> Phone.current() instanceof NetworkContext && Phone.text().contains(text));
    }

    @Test
    public void a_signInStoresTheSessionAndTheMenuGreetsTheUser() throws Exception {
        assertNull(Storage.getUserInfo());
        openEntry(1);
        waitForPage("Sign in to YOUR_APP_ID");
        Form form = (Form) Phone.current();
        FormField name = (FormField) form.get(1);
        assertEquals("name", name.getName());
        name.setString("Ann Lee");
        Phone.select(form.get(2));
        Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
        String[] user = Phone.session();
        assertEquals("Ann Lee", user[0]);
        assertEquals(16, user[1].length());
    }

    @Test
    public void b_anEmptyNameIsRefusedAndTheRefusalShown() throws Exception {
        String[] before = Phone.session();
        openEntry(1);
        waitForPage("Sign in to");
        Form form = (Form) Phone.current();
        Phone.select(form.get(2));
        waitForPage("Sign-in refused: the name is empty.");
        Phone.command("Back");
        Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
        assertEquals(before[1], Phone.session()[1]);
    }

    @Test
    public void c_helpPagesFollowTheirLinksAndLeadBack() throws Exception {
        openEntry(2);
        waitForPage("How to play");
        Form form = (Form) Phone.current();
        Item link = form.get(form.size() - 1);
        assertEquals("Keys", ((StringItem) link).getText());
        Phone.select(link);
        waitForPage("2 4 6 8 move");
        Phone.command("Back");
        Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
        openEntry(3);
        waitForPage("Community of YOUR_APP_ID");
    }

    @Test
    public void d_aServiceThatDoesNotAnswerShowsAnErrorAndTheMenuStaysReachable() throws Exception {
        Phone.stopService();
        Phone.command("Back");
        openEntry(2);
        waitForPage("Error: No answer from the service");
        Phone.command("Back");
        Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
    }

    @Test
    public void e_startHandsOverToTheGame() {
        openEntry(0);
        Phone.waitFor("the game", () -> Phone.current() instanceof BattleScreen);
    }
}
