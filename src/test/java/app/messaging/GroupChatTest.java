package app.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest {
    static String bob, carol;

    static String poll(String sid) throws Exception {
        return Phone.post("<jabber sid='" + sid + "'></jabber>");
    }

    @Test
    public void a_invites() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        carol = Phone.signInElsewhere("carol@msn.cn", "carol123");
        Phone.awaitText("Friends(1)");
        Phone.awaitText("Work(1)");
        Phone.key(Phone.FIRE);
        Phone.focusContact("Bob");
        Phone.key(Phone.FIRE);
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.type("hello bob");
        Phone.awaitState(35, 5000);
        Phone.menu(Strings.ACCEPT);
        Phone.awaitState(36, 5000);
        System.out.println("INVITE " + Phone.screenText());
        Phone.focus("addsessionmember", "Carol (office)");
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(35, 5000);
        Thread.sleep(2000);
        System.out.println("BOB " + poll(bob));
        System.out.println("CAROL " + poll(carol));
        System.out.println("SCREEN " + Phone.screenText());
        Phone.await("the notice to close", () -> !Phone.screenText().contains(Strings.msgMembersAdded), 6000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.type("hello all");
        Thread.sleep(2000);
        System.out.println("BOB " + poll(bob));
        System.out.println("CAROL " + poll(carol));
        String log = Phone.gatewayLog();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("room token='(g\\d+)'").matcher(log);
        m.find();
        String g = m.group(1);
        Phone.post("<jabber sid='" + carol + "'><message token='" + g + "' type='groupchat'>hi from carol</message></jabber>");
        Phone.awaitText("hi from carol");
        System.out.println("SCREEN " + Phone.screenText());
        Phone.menu(Strings.DECLINE);
        Phone.awaitState(37, 5000);
        System.out.println("MEMBERS " + Phone.screenText());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(35, 5000);
        Phone.post("<jabber sid='" + carol + "'><leave token='" + g + "'/></jabber>");
        Phone.awaitText("left the session");
        System.out.println("SCREEN " + Phone.screenText());
        System.out.println("BOB " + poll(bob));
        Phone.menu(Strings.BACK);
        Phone.awaitState(12, 5000);
        System.out.println("LIST " + Phone.screenText());
    }
}
