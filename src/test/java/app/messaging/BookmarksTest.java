/*
 * One test saves the Weather page as a bookmark and checks the list. It then restarts the phone
 * and reopens the bookmark from the News page's menu, expecting the same page text.
 */
package app.messaging;

import org.junit.Test;

import core.Strings;

/** A page saved as a bookmark is listed and opens again, also after a restart. */
public class BookmarksTest {
    @Test
    public void savesAPageAndOpensItAfterARestart() throws Exception {
        Phone.openGrid();
        Phone.openCell("News");
        Phone.awaitState(63, 5000);
        Phone.press("Weather");
        Phone.awaitText("Sunny, 21 degrees.");
        Phone.menu(Strings.ZOOM, Strings.cmdSavePage);
        Phone.awaitState(69, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(70, 5000);
        Phone.awaitText("Weather");

        Phone.restart();
        // Waits are longer after the restart, which passes through state 53 before the grid state
        // 59.
        Phone.awaitState(53, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 20000);
        Phone.openCell("News");
        Phone.awaitText("Today's news");
        Phone.menu(Strings.ZOOM, Strings.cmdSendPage);
        // This is the same state 70 and the same entry as right after saving, so the bookmark
        // outlived the restart.
        Phone.awaitState(70, 5000);
        Phone.awaitText("Weather");
        Phone.popup(Strings.open);
        Phone.awaitState(63, 5000);
        Phone.awaitText("Sunny, 21 degrees.");
    }
}
