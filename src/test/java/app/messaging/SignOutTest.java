package app.messaging;

import org.junit.Test;

import core.Strings;

/** Signing out from the contact list: the gateway ends the session, and the grid home comes back. */
public class SignOutTest {
    @Test
    public void signsOut() throws Exception {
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
}
