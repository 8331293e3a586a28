package app.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * Alice, in a chat with Bob, invites Carol; Bob and Carol are signed in elsewhere. The gateway
 * makes the chat a multi-party session, passes its messages to every member, and tells the
 * others when Alice leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
    /**
     * Session ids from signInElsewhere, and the room token the gateway gave Carol; Bob's token is
     * asserted as the fixed c-1, while Carol's is only matched by pattern and so must be read from
     * replies.
     */
    static String bob, carol, carolToken;

    static String poll(String sid) throws Exception {
        // The pause lets the gateway queue what Alice's last action produced; the empty request
        // for that session then returns its pending traffic as text for the steps to search.
        Thread.sleep(1500);
        return Phone.post("<jabber sid='" + sid + "'></jabber>");
    }

    @Test
    public void a_invitesAContactIntoTheChat() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        carol = Phone.signInElsewhere("carol@msn.cn", "carol123");
        Phone.awaitText("Work(1)");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.type("hello bob");
        Phone.awaitState(35, 5000);
        Phone.menu(Strings.ACCEPT);
        Phone.awaitState(36, 5000);
        Phone.focus("addsessionmember", "Carol (office)");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(35, 5000);
        Phone.awaitText(Strings.msgMembersAdded);
        String toCarol = poll(carol);
        assertTrue(toCarol, toCarol.matches(".*<room token='g\\d+' type='enter'><member jid='alice@msn.cn'></member>"
                + "<member jid='bob@msn.cn'></member></room>.*"));
        // The pattern spans the whole reply, so replaceAll keeps just the captured token: a reply
        // holding token='g17' gives g17. Without a match the whole reply would be kept, which the
        // assertion above rules out.
        carolToken = toCarol.replaceAll(".*<room token='(g\\d+)'.*", "$1");
        assertTrue(poll(bob).contains("<room token='c-1' type='enter'><member jid='carol@msn.cn'></member></room>"));
        // The next step presses keys at once, so this one ends only after the members-added notice
        // has gone.
        Phone.await("the notice to close", () -> !Phone.screenText().contains(Strings.msgMembersAdded), 6000);
    }

    @Test
    public void b_listsTheMembers() throws Exception {
        Phone.menu(Strings.DECLINE);
        Phone.awaitState(37, 5000);
        Phone.awaitText("Bob");
        Phone.awaitText("Carol (office)");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(35, 5000);
        Phone.awaitText(Strings.groupChatPrefix + "Bob,Carol (office)");
    }

    @Test
    public void c_aGroupMessageReachesEveryMember() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.type("hello all");
        Phone.awaitText("hello all");
        String toBob = poll(bob);
        assertTrue(toBob, toBob.contains("<message from='alice@msn.cn' token='c-1' type='groupchat'><body>hello all</body>"));
        assertTrue(poll(carol).contains("<message from='alice@msn.cn' token='" + carolToken + "' type='groupchat'><body>hello all</body>"));
        // Carol writes under her own token, Alice's screen shows it and Bob receives it under c-1,
        // so one room is reached through a different token per member.
        Phone.post("<jabber sid='" + carol + "'><message token='" + carolToken + "' type='groupchat'>hi from carol</message></jabber>");
        Phone.awaitText("hi from carol");
        assertTrue(poll(bob).contains("<message from='carol@msn.cn' token='c-1' type='groupchat'><body>hi from carol</body>"));
    }

    @Test
    public void d_aMemberLeavesAndIsInvitedAgain() throws Exception {
        Phone.post("<jabber sid='" + carol + "'><leave token='" + carolToken + "'/></jabber>");
        Phone.awaitText("Carol (office)" + Strings.leftSuffix);
        Phone.awaitText(Strings.chatPrefix + "Bob");
        assertTrue(poll(bob).contains("<room token='c-1' type='leave'><member jid='carol@msn.cn'></member></room>"));
        Phone.menu(Strings.ACCEPT);
        Phone.awaitState(36, 5000);
        Phone.focus("addsessionmember", "Carol (office)");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(35, 5000);
        // Carol's token is read again from her new enter event because e_ asserts against it.
        carolToken = poll(carol).replaceAll(".*<room token='(g\\d+)' type='enter'>.*", "$1");
        Phone.await("the notice to close", () -> !Phone.screenText().contains(Strings.msgMembersAdded), 6000);
    }

    @Test
    public void e_closingTheSessionLeavesIt() throws Exception {
        Phone.menu(Strings.BACK);
        Phone.awaitState(12, 5000);
        // The session is listed as emptyNameList followed by each member's name and a trailing
        // comma.
        Phone.focusConversation(Strings.emptyNameList + "Bob,Carol (office),");
        Phone.popup(Strings.DELETE_GROUP);
        String leave = "type='leave'><member jid='alice@msn.cn'></member></room>";
        assertTrue(poll(bob).contains("<room token='c-1' " + leave));
        // Each remaining member gets Alice's leave under the token that member knows.
        assertTrue(poll(carol).contains("<room token='" + carolToken + "' " + leave));
        Phone.await("the session gone", () -> !Phone.screenText().contains("Bob,Carol"), 5000);
        // the other two go on without Alice
        Phone.post("<jabber sid='" + carol + "'><message token='" + carolToken + "' type='groupchat'>still here</message></jabber>");
        assertTrue(poll(bob).contains("<body>still here</body>"));
    }

    @Test
    public void f_beingInvitedOpensOneSessionWithEveryMember() throws Exception {
        // Bob asks the gateway to invite Carol into a session with Alice; Alice's list must then
        // hold one conversation naming both, each shown as joined.
        Phone.post("<jabber sid='" + bob + "'><invite token='b-9' jid='carol@msn.cn' with='alice@msn.cn'/></jabber>");
        Phone.focusConversation(Strings.emptyNameList + "Bob,Carol (office),");
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.awaitState(35, 5000);
        Phone.awaitText(Strings.groupChatPrefix + "Bob,Carol (office)");
        Phone.awaitText("Bob" + Strings.joinedSuffix);
        Phone.awaitText("Carol (office)" + Strings.joinedSuffix);
    }
}
