package app.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static String bob;

    @Test
    public void a_incoming() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        System.out.println("LIST " + Phone.screenText());
        Phone.post("<jabber sid='" + bob + "'><message to='alice@msn.cn' token='b-1'>are you there</message></jabber>");
        Thread.sleep(4000);
        System.out.println("LIST " + Phone.screenText() + " blink " + field(MainScreen.screen, "blinkIndex") + " player " + Msn.instance.player);
        Phone.awaitText("Chat sessions(1)");
        Phone.focusContact("Chat sessions");
        Phone.key(Phone.FIRE);
        System.out.println("LIST " + Phone.screenText());
        Phone.focusContact("Bob");
        Phone.key(Phone.FIRE);
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.awaitState(35, 5000);
        System.out.println("CHAT " + Phone.screenText() + " blink " + field(MainScreen.screen, "blinkIndex"));
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
