/*
 * Changes the nickname and personal message on the client's profile screen, then checks that the
 * change travels both ways through the gateway. Bob's session, polled with raw posts, must see
 * Alice's presence carry the new values. A vcard posted for Bob must then show up in Alice's
 * contact list.
 */
package app.messaging;

import org.junit.Test;

import core.Strings;

/** Nickname and personal message (23) reach the gateway, the own screen and a contact's list, and back. */
public class ProfileTest {
    @Test
    public void changesNicknameAndPersonalMessage() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        // The returned session id is used later to poll as Bob. Signing Bob in before the edit
        // makes sure he is online when Alice's presence update goes out.
        String bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.submenu(Strings.PROFILE_MENU, Strings.MY_STATUS);
        Phone.awaitState(23, 5000);
        Phone.focus("modifymyvcard", Strings.nicknameLabel);
        Phone.key(Phone.FIRE);
        Phone.type("Alice W");
        Phone.focus("modifymyvcard", Strings.personalMessageLabel);
        Phone.key(Phone.FIRE);
        Phone.type("Tea time");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.awaitText("Tea time");
        // Each poll reply is appended, and the search runs over everything gathered so far, so a
        // presence delivered in an earlier poll still counts.
        StringBuilder seen = new StringBuilder();
        Phone.await("bob told", () -> seen.append(Phone.post("<jabber sid='" + bob + "'/>"))
                .indexOf("<presence from='alice@msn.cn'><name>Alice W</name><status>Tea time</status>") >= 0, 10000);
        // and the other way: bob's new nickname reaches alice's list
        Phone.post("<jabber sid='" + bob + "'><vcard nickname='Bob B' impresa='Gone fishing'/></jabber>");
        Phone.focusContact("bob@msn.cn");
        Phone.awaitText("Bob B");
        Phone.awaitText("Gone fishing");
    }
}
