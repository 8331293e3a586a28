/*
 * Checks the help screens in one pass: About from the login screen, three Tools entries of the
 * contact list, then the grid home's help, each found by its state and a line of its text.
 */
package app.messaging;

import org.junit.Test;

import core.AppConstants;
import core.Strings;

/** Help and about from the grid home, and the help pages of the contact list's Help menu. */
public class HelpTest {
    @Test
    public void showsHelpPagesAndAbout() throws Exception {
        Phone.openLogin();
        Phone.menu(Strings.aboutTitle);
        Phone.awaitState(4, 5000);
        Phone.awaitText(AppConstants.licenseKey);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5000);

        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        String[] items = {Strings.TOOL_BROWSER, Strings.TOOL_FILES, Strings.TOOL_OPTIONS};
        int[] states = {81, 15, 82};
        String[] texts = {"Press 1/7 to page up/down", "To chat, move to a contact", "My status changes the status"};
        // The three arrays are parallel: round 1 chooses TOOL_FILES, waits for state 15 and its
        // text. Each round returns to the contact list (12) so the next menu opens from there.
        for (int i = 0; i < items.length; i++) {
            Phone.menu(Strings.TOOLS_MENU, items[i]);
            Phone.awaitState(states[i], 5000);
            Phone.awaitText(texts[i]);
            Phone.key(Phone.RIGHT_SOFT);
            Phone.awaitState(12, 5000);
        }

        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.menu(Strings.cmdShowScreen60);
        Phone.awaitState(60, 5000);
        Phone.awaitText("Choose an item and press OK to open it.");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
    }
}
