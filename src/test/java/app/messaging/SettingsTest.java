/*
 * Runs four steps in name order on one phone and gateway, each relying on what the step before
 * left behind. Alice signs in with both remember-password and auto sign-in, then changes her
 * preferences and traffic settings. She exits, and a restart must sign her in again with those
 * settings still applied.
 */
package app.messaging;

import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * Alice signs in with remember password and auto sign-in, changes the system and traffic
 * settings, and exits; on the next start she is signed in again with those settings in force.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Holds Bob's gateway session id across steps; it is set in c_exits and used there to poll for
     * Alice's unavailable presence.
     */
    static String bob;

    @Test
    public void a_signsInRememberingThePassword() throws Exception {
        Phone.openLogin();
        Phone.menu(Strings.connectionSettingTitle);
        Phone.awaitState(61, 5000);
        Phone.focus("connectionsetting", Strings.proxyLabel);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5000);
        // Waits until no notice is left showing before the login form is driven.
        Phone.awaitNoNotice();
        Phone.choose("login", Strings.domainLabel, "@msn.cn");
        Phone.focus("login", Strings.accountLabel);
        Phone.key(Phone.FIRE);
        Phone.type("alice");
        Phone.focus("login", Strings.passwordLabel);
        Phone.key(Phone.FIRE);
        Phone.type("alice123");
        Phone.focus("login", Strings.rememberPassword);
        // Ticking remember password brings up state 5, which must be dismissed with RIGHT_SOFT
        // before the form is used again.
        Phone.key(Phone.FIRE);
        Phone.awaitState(5, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5000);
        Phone.focus("login", Strings.autoLogin);
        // Ticking auto sign-in does the same with state 57.
        Phone.key(Phone.FIRE);
        Phone.awaitState(57, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5000);
        // Signing in passes through states 8 and 75, and each is dismissed with RIGHT_SOFT before
        // state 12 is reached.
        Phone.menu(Strings.loginItem);
        Phone.awaitState(8, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(75, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 20000);
    }

    @Test
    public void b_changesTheSettings() throws Exception {
        // Starts from state 12, where the previous step left the client.
        Phone.submenu(Strings.SETTINGS_MENU, Strings.PREFERENCES);
        Phone.awaitState(29, 5000);
        Phone.focus("systemsetting", Strings.showOnlineLabel);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.submenu(Strings.SETTINGS_MENU, Strings.ACCOUNT_SERVICES);
        Phone.awaitState(54, 5000);
        Phone.focus("flowsetting", Strings.flowSavingLabel);
        // Toggles traffic saving, which changes the group count to include offline contacts, as in
        // "Work(0/1)".
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
        Phone.awaitText("Work(0/1)");
    }

    @Test
    public void c_exits() throws Exception {
        // Bob coming online triggers a presence for Alice; with the online setting turned off in
        // b, no playSound trace may appear in the output.
        bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1/");
        // the online sound is off: nothing is tried
        assertFalse(Phone.printed("at app.messaging.Msn.playSound"));
        Phone.awaitNoNotice();
        Phone.menu(Strings.EXIT);
        Phone.awaitText(Strings.EXIT_CONFIRM);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(18, 5000);
        Phone.awaitDestroyed();
        StringBuilder seen = new StringBuilder();
        // Polls as Bob until Alice's unavailable presence arrives, which shows that exiting signed
        // her out at the gateway.
        Phone.await("alice gone for bob", () -> seen.append(Phone.post("<jabber sid='" + bob + "'/>"))
                .indexOf("<presence from='alice@msn.cn' type='unavailable'>") >= 0, 10000);
    }

    @Test
    public void d_signsInByItselfOnTheNextStart() throws Exception {
        // Settings and the remembered password stored in the earlier steps must survive the
        // restart.
        Phone.restart();
        // the connection notice shows on the first three starts
        Phone.awaitState(53, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        // signed in with the remembered password, no key pressed
        Phone.awaitState(12, 30000);
        assertFalse(MainScreen.settings.isProxyEnabled());
        assertFalse(MainScreen.settings.showOnline);
        // traffic saving off: offline carol is listed too
        Phone.awaitText("Work(0/1)");
    }
}
