package app.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Strings;

/** A new user registers from the login menu (2, 6, 7, 17, 9) and the new account signs in. */
public class RegistrationTest {
    @Test
    public void registersAndSignsIn() throws Exception {
        Phone.openLogin();
        Phone.menu(Strings.registerTitle);
        Phone.awaitState(6, 5000);
        Phone.focus("register", Strings.registerAccountLabel);
        Phone.key(Phone.FIRE);
        Phone.type("erin");
        Phone.focus("register", Strings.registerPasswordLabel);
        Phone.key(Phone.FIRE);
        Phone.type("erin123");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(7, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(9, 20000);
        Phone.awaitText("erin@msn.cn");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(8, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(75, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 20000);
        // the account is in the gateway's data: a second client signs in with it
        String reply = Phone.post("<jabber><session/><login account='erin@msn.cn' password='erin123' show='online'/></jabber>");
        assertTrue(reply, reply.contains("<NICKNAME>erin</NICKNAME>"));
    }
}
