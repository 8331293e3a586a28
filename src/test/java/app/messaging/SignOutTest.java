package app.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * Signing out from the contact list: the gateway ends the session, and the grid home comes back;
 * signing in again, and again after a restart, shows each group and contact once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignOutTest {
    @Test
    public void a_signsOut() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        String bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        Phone.menu(Strings.SIGN_OUT);
        Phone.awaitText(Strings.SIGN_OUT_CONFIRM);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(59, 20000);
        Phone.awaitText(Strings.signedOutText);
        StringBuilder seen = new StringBuilder();
        Phone.await("alice gone for bob", () -> seen.append(Phone.post("<jabber sid='" + bob + "'/>"))
                .indexOf("<presence from='alice@msn.cn' type='unavailable'>") >= 0, 10000);
    }

    @Test
    public void b_signsInAgainThenAfterARestartShowsEachGroupOnce() throws Exception {
        Phone.awaitNoNotice();
        Phone.openCell("Messenger");
        Phone.awaitState(2, 5000);
        signInAgain();
        Phone.awaitNoNotice();
        Phone.menu(Strings.EXIT);
        Phone.awaitText(Strings.EXIT_CONFIRM);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitDestroyed();
        Phone.restartToGrid();
        Phone.openCell("Messenger");
        Phone.awaitState(2, 5000);
        // the domain chosen again loads the saved session again
        Phone.choose("login", Strings.domainLabel, "@msn.cn");
        signInAgain();
        Thread.sleep(1000);
        assertTrue(Phone.screenText(), Phone.screenText().matches("Friends\\(\\d\\)\\|Other contacts\\(0\\)\\|Work\\(0\\)\\|Alice\\|.*"));
    }

    /** On the login form of a known account: the password, then Sign in, up to the contact list. */
    static void signInAgain() throws Exception {
        Phone.focus("login", Strings.passwordLabel);
        Phone.key(Phone.FIRE);
        Phone.type("alice123");
        Phone.menu(Strings.loginItem);
        Phone.awaitState(12, 20000);
        Phone.awaitText("Work(0)");
    }
}
