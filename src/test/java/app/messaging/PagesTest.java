package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * Pages from the grid home: a cell opens its start page with its image; a link, a form whose
 * answer is computed from the posted values, the previous page, the start page and reload.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    @Test
    public void opensPagesFollowsLinksAndPostsAForm() throws Exception {
        Phone.openGrid();
        Phone.openCell("News");
        Phone.awaitState(63, 5000);
        Phone.awaitText("Today's news");
        ui.FormCanvas news = MainScreen.findForm(Phone.page());
        Phone.await("the image", () -> {
            for (int i = 0; i < news.items.size(); i++) {
                Object[] item = (Object[]) news.items.elementAt(i);
                if (((Byte) item[0]).byteValue() == 3 && item[11] instanceof javax.microedition.lcdui.Image) {
                    return true;
                }
            }
            return false;
        }, 5000);

        Phone.press("Weather");
        Phone.awaitText("Sunny, 21 degrees.");
        Phone.menu(Strings.cmdPreviousPage);
        Phone.awaitText("Today's news");

        Phone.press("Say hello");
        Phone.awaitText("Hello form");
        Phone.press("name");
        Phone.type("Ann");
        Phone.press("mood");
        Phone.pick("Tired");
        // reopened and left with Back, the list keeps the option chosen with OK
        Phone.press("mood");
        Phone.await("the list", () -> Phone.current() instanceof javax.microedition.lcdui.List, 5000);
        javax.microedition.lcdui.List moods = (javax.microedition.lcdui.List) Phone.current();
        Phone.command(Strings.back);
        assertEquals("Tired", moods.getString(moods.getSelectedIndex()));
        Phone.press("Send");
        Phone.awaitText("Hello, Ann! You feel tired.");
        // reload asks for the page's address again, without the posted values
        Phone.menu(Strings.cmdNextPage);
        Phone.awaitText("Hello, ! You feel .");

        Phone.menu(Strings.cmdReload);
        Phone.awaitText("Today's news");

        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Community");
        Phone.awaitState(64, 5000);
        Phone.awaitText("Meet people near you.");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Games");
        Phone.awaitState(78, 5000);
        Phone.awaitText("Play a game.");
        assertEquals("", Phone.exceptions("PROXY_RMS_"));
    }

    /** Signed in, a page's addbuddy: link opens the add-contact form filled in, and OK adds the contact. */
    @Test
    public void pageLinkAddsAContact() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.signInFromGrid("alice", "alice123");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Community");
        Phone.awaitState(64, 5000);
        Phone.press("Add Dave");
        Phone.awaitState(25, 5000);
        assertEquals("dave", ((ui.FormCanvas) MainScreen.findWidget("addcontact")).getItemText(1));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.await("dave in the list", () -> MainScreen.settings.findContact("dave@msn.cn") != null, 10000);
    }
}
