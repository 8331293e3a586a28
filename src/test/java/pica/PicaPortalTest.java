package pica;

import static org.junit.Assert.assertTrue;
import static pica.PicaSignInTest.press;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The gateway names the portal's start page (data line portal): once signed in, pica shows it in
 * its page view (a tab after the contact list), made from the gateway's page files. A user follows
 * links (one relative, one past an image), fills in a form and sends it, and goes back a page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaPortalTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Test
    public void a_theStartPageOpensAfterSignIn() throws Exception {
        PicaSignInTest.withData("portal|http://zwp.chat.example/index");
        PicaSignInTest.start();
        PicaSignInTest.signIn("alice", "alice123");
        awaitText("The stand-in page server.");
        assertTrue(canvasText(), canvasText().contains("http://zwp.chat"));
        await(() -> !Pica.contentView.showError, 5000);   // loaded: a loading page shows its tab again
        key(LEFT);   // the channel list (sent at sign-in) stands between the contact list and the page
        awaitText("Channels(");
        key(LEFT);
        awaitText("Online(");
        key(RIGHT);
        key(RIGHT);
        awaitText("The stand-in page server.");
    }

    @Test
    public void b_linksLeadToPagesWithImages() throws Exception {
        follow("http://zwp.chat.example/news");
        awaitText("Weather");
        // the news page's image item (the link to the start page) gets the picture sent after it
        await(() -> Pica.contentView.getItem(1) instanceof ImageItem2 && ((ImageItem2) Pica.contentView.getItem(1)).image != null, 3000);
        follow("./hello");
        awaitText("Your name:");
    }

    @Test
    public void c_aFormIsFilledInAndSent() throws Exception {
        follow("name");
        await(() -> current() instanceof TextBox, 3000);
        ((TextBox) current()).setString("Ann");
        press("OK");
        // an option chosen and left with Back is not shown in the box
        follow("mood");
        await(() -> current() instanceof List, 3000);
        ((List) current()).setSelectedIndex(1, true);
        press(Pica.strings[1]);
        awaitText("Happy");
        follow("mood");
        await(() -> current() instanceof List, 3000);
        ((List) current()).setSelectedIndex(1, true);
        press("OK");
        follow("http://zwp.chat.example/greeting");
        awaitText("Hello, Ann! You feel tired.");
        await(() -> !Pica.contentView.showError, 5000);
        press("Previous page");
        awaitText("Your name:");
    }

    /** Once the page is loaded, moves down to the item with that link or field name and selects it. */
    static void follow(String target) throws Exception {
        await(() -> current() == Pica.statusBar && !Pica.contentView.showError, 5000);
        for (int i = 0; i < 20 && !target.equals(selected()); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Presses a key and waits until the emulator's event thread has handled it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        final boolean[] done = { false };
        Pica.display.callSerially(() -> done[0] = true);
        await(() -> done[0], 3000);
    }

    static String selected() {
        Object item = Pica.contentView.getSelected();
        return item instanceof FormField ? ((FormField) item).url == null ? ((FormField) item).name : ((FormField) item).url
                : item == null ? null : ((SendScreen) item).target;
    }

    static void awaitText(String text) throws Exception {
        await(() -> current() == Pica.statusBar && canvasText().contains(text), 10000);
    }
}
