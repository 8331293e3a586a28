package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // the online sound is on for a new account: the program tries it (MicroEmulator plays no AMR)
        Phone.await("the online sound tried", () -> Phone.printed("at app.messaging.Msn.playSound"), 5000);
        // the focused row is highlighted, and the highlight moves with the focus
        int group = Phone.highlightTop();
        Phone.key(Phone.FIRE);
        Phone.awaitText("Bob");
        Phone.key(Phone.DOWN);
        assertTrue(group >= 0 && Phone.highlightTop() > group);
        // but not while the Options menu is open over the list
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(-1, Phone.highlightTop());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.UP);
        // online, offline, online again, then busy, offline, online: each state as it comes
        for (String show : new String[] {"online", "busy"}) {
            Phone.post("<jabber sid='" + bob + "'><status show='" + show + "'/></jabber>");
            Phone.await("Bob " + show, () -> MainScreen.settings.findContact("bob@msn.cn").priority == (show.equals("busy") ? 1 : 0), 10000);
            Phone.post("<jabber sid='" + bob + "'><logout/></jabber>");
            Phone.awaitText("Friends(0)");
            bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
            Phone.awaitText("Friends(1)");
            assertEquals(0, MainScreen.settings.findContact("bob@msn.cn").priority);
        }
        // a new account has no stored profile yet; MicroEmulator has no player for the sound
        assertEquals("", Phone.exceptions("RecordStoreNotFoundException", "Player.realize"));
    }

    @Test
    public void c_signingInElsewhereEndsThisSession() throws Exception {
        Phone.signInElsewhere("alice@msn.cn", "alice123");
        Phone.awaitState(2, 15000);
        Phone.awaitText("Signed in from another place");
    }
}
