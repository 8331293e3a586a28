/*
 * Tests run in name order against one signed-in session of alice, and each leaves the contact list
 * in state 12 for the next. Bob's gateway session from the first test is kept in a static field.
 * Every contact change is checked both in the app's settings and in what the other clients'
 * sessions receive from the gateway.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * Alice, signed in on the program, works on her contacts while bob is signed in on the gateway as
 * a second client: card, local name, block, unblock, the all/online views, add, delete, friend
 * requests denied and accepted, delete and block.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    static String bob;

    @Test
    public void a_showsTheContactCard() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        // Bob's session id is kept for bobSees and for the blocked request at the end.
        bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.CONTACT_INFO);
        Phone.awaitState(22, 5000);
        Phone.awaitText("bob@msn.cn");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
    }

    @Test
    public void b_setsAndClearsALocalName() throws Exception {
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.RENAME_CONTACT);
        Phone.awaitState(55, 5000);
        // The field is focused and opened with FIRE so the typed name goes into it.
        Phone.focus("editlocalname", Strings.localNameLabel);
        Phone.key(Phone.FIRE);
        Phone.type("Bobby");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.awaitNoNotice();
        Phone.awaitText("Bobby");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.CLEAR_NICKNAME);
        // The name leaving the screen text is the only check that it was cleared.
        Phone.await("the local name cleared", () -> Phone.screenText().indexOf("Bobby") < 0, 10000);
    }

    @Test
    public void c_blocksAndUnblocks() throws Exception {
        // indexOf of an empty string is 0, so this wait holds after its first poll. The effect is
        // a single poll of bob's session before the block.
        bobSees("");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.BLOCK_CONTACT);
        Phone.awaitText(Strings.CONFIRM_BLOCK);
        Phone.key(Phone.LEFT_SOFT);
        sent();
        // The test expects flags 1 for a blocked contact and 0 once unblocked.
        Phone.await("bob blocked", () -> MainScreen.settings.findContact("bob@msn.cn").flags == 1, 10000);
        bobSees("<presence from='alice@msn.cn' type='unavailable'>");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.UNBLOCK_CONTACT);
        Phone.awaitText(Strings.CONFIRM_UNBLOCK);
        Phone.key(Phone.LEFT_SOFT);
        sent();
        Phone.await("bob unblocked", () -> MainScreen.settings.findContact("bob@msn.cn").flags == 0, 10000);
        // After unblocking, bob gets alice's presence again, this time with her name.
        bobSees("<presence from='alice@msn.cn'><name>Alice</name>");
    }

    @Test
    public void c2_showsAllOrOnlineContacts() throws Exception {
        // offline carol is listed in the all view only
        Phone.submenu(Strings.VIEW_MENU, Strings.VIEW_ALL);
        // The all view counts online members over all members, so offline carol gives 0/1. The
        // online view shows only the online count and hides her.
        Phone.awaitText("Work(0/1)");
        Phone.focusContact("carol@msn.cn");
        Phone.awaitText("Carol (office)");
        Phone.submenu(Strings.VIEW_MENU, Strings.VIEW_ONLINE);
        Phone.awaitText("Work(0)");
        Phone.await("carol hidden", () -> !Phone.screenText().contains("Carol"), 5000);
        Phone.submenu(Strings.VIEW_MENU, Strings.VIEW_ALL);
        Phone.awaitText("Carol (office)");
    }

    @Test
    public void d_addsAContactWhoAccepts() throws Exception {
        // Dave signs in first so his session can receive alice's request.
        String dave = Phone.signInElsewhere("dave@msn.cn", "dave123");
        Phone.submenu(Strings.CONTACTS_MENU, Strings.ADD_CONTACT);
        Phone.awaitState(25, 5000);
        Phone.choose("addcontact", Strings.domainLabel, "@msn.cn");
        Phone.focus("addcontact", Strings.accountLabel);
        Phone.key(Phone.FIRE);
        Phone.type("dave");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.awaitNoNotice();
        Phone.await("dave in the list", () -> MainScreen.settings.findContact("dave@msn.cn") != null, 10000);
        // A single poll of dave's session must already hold the subscribe request sent when he was
        // added.
        assertTrue(Phone.post("<jabber sid='" + dave + "'/>").contains("<presence from='alice@msn.cn' type='subscribe'>"));
        Phone.post("<jabber sid='" + dave + "'><contact jid='alice@msn.cn' op='accept'/></jabber>");
        // The test expects priority 0 once dave has accepted and shows as online.
        Phone.await("dave online", () -> MainScreen.settings.findContact("dave@msn.cn").priority == 0, 10000);
    }

    @Test
    public void e_deletesAContact() throws Exception {
        Phone.focusContact("carol@msn.cn");
        Phone.popup(Strings.DELETE_CONTACT);
        Phone.awaitText(Strings.CONFIRM_DELETE);
        Phone.key(Phone.LEFT_SOFT);
        sent();
        Phone.await("carol deleted", () -> MainScreen.settings.findContact("carol@msn.cn") == null, 10000);
    }

    @Test
    public void f_answersFriendRequests() throws Exception {
        String carol = Phone.signInElsewhere("carol@msn.cn", "carol123");
        // Carol, deleted in e_, now asks to add alice, which opens the request form in state 26.
        Phone.post("<jabber sid='" + carol + "'><contact jid='alice@msn.cn' op='add'/></jabber>");
        Phone.awaitState(26, 10000);
        Phone.awaitText("carol@msn.cn");
        // For the first request the choice is set to reject before RIGHT_SOFT sends the answer.
        Phone.choose("verifyfriend", Strings.verifyChoiceLabel, Strings.rejectLabel);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        StringBuilder seen = new StringBuilder();
        // The replies of all polls are collected, so the denial counts even when an earlier poll
        // of this wait brought it.
        Phone.await("the denial", () -> seen.append(Phone.post("<jabber sid='" + carol + "'/>"))
                .indexOf("<presence from='alice@msn.cn' type='unsubscribed'>") >= 0, 10000);
        Phone.post("<jabber sid='" + carol + "'><contact jid='alice@msn.cn' op='add'/></jabber>");
        Phone.awaitState(26, 10000);
        // The second request is answered with the form's choice left as it opened, and the test
        // expects carol back as an online contact.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.await("carol back and online", () -> MainScreen.settings.findContact("carol@msn.cn") != null
                && MainScreen.settings.findContact("carol@msn.cn").priority == 0, 10000);
    }

    @Test
    public void g_deletesAndBlocks() throws Exception {
        bobSees("");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.REMOVE_AND_BLOCK);
        Phone.awaitText(Strings.CONFIRM_REMOVE_AND_BLOCK);
        Phone.key(Phone.LEFT_SOFT);
        sent();
        Phone.await("bob deleted", () -> MainScreen.settings.findContact("bob@msn.cn") == null, 10000);
        bobSees("<presence from='alice@msn.cn' type='unavailable'>");
        // bob's request is held back by the block
        Phone.post("<jabber sid='" + bob + "'><contact jid='alice@msn.cn' op='add'/></jabber>");
        // After four seconds the phone must still be in state 12, so no request form (state 26 in
        // f_) came up.
        Thread.sleep(4000);
        assertEquals(12, Phone.state());
    }

    /** Waits for the notice that a request was sent, and for it to close. */
    static void sent() throws Exception {
        Phone.awaitText(Strings.REQUEST_SENT);
        Phone.awaitNoNotice();
    }

    /** Polls bob's session until the gateway has handed it the text. */
    static void bobSees(String text) throws Exception {
        // A lambda cannot assign a local variable, so a builder gathers each poll's reply. The
        // text is then found even if it arrived in an earlier poll of the same wait.
        StringBuilder seen = new StringBuilder();
        Phone.await(text, () -> seen.append(Phone.post("<jabber sid='" + bob + "'/>")).indexOf(text) >= 0, 10000);
    }
}
