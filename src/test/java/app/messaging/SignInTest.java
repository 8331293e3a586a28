package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With the gateway running, a new user goes from the wait screen to the grid home, signs in and
 * sees the contact list; then a contact signs in elsewhere and changes its status, and the same
 * account signing in elsewhere ends this session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    @Test
    public void a_signsInAndShowsTheContactList() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        Phone.awaitText("Friends(0)");
        Phone.awaitText("Work(0)");
        Phone.awaitText("Down the rabbit hole");
    }

    @Test
    public void b_showsAContactsPresence() throws Exception {
        String bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        Phone.key(Phone.FIRE);
        Phone.awaitText("Bob");
        Phone.post("<jabber sid='" + bob + "'><status show='busy'/></jabber>");
        Phone.await("Bob busy", () -> MainScreen.settings.findContact("bob@msn.cn").priority == 1, 10000);
        // a new account has no stored profile yet
        assertEquals("", Phone.exceptions("RecordStoreNotFoundException"));
    }

    @Test
    public void c_signingInElsewhereEndsThisSession() throws Exception {
        Phone.signInElsewhere("alice@msn.cn", "alice123");
        Phone.awaitState(2, 15000);
        Phone.awaitText("Signed in from another place");
    }
}
