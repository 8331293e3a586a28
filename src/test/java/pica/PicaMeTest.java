package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.PicaChatTest.signInElsewhere;
import static pica.PicaContactsTest.awaitPoll;
import static pica.PicaSignInTest.post;
import static pica.PicaSignInTest.key;
import static pica.PicaSignInTest.press;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Alice's own settings in pica, by keys: status, nickname and the two options, the refresh mode, then
 * signing out, signing in again automatically with the remembered password, and quitting. Bob,
 * signed in by raw posts as program 1 sends them, sees each change through the gateway.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaMeTest {
    static String bob;

    @Test
    public void a_statusFromTheStarKey() throws Exception {
        PicaSignInTest.start();
        bob = signInElsewhere("bob@msn.cn", "bob123");
        AccountForm login = Pica.loginScreen;
        PicaSignInTest.pickDomain(2);
        login.accountField.setString("alice");
        login.passwordField.setString("alice123");
        login.savePasswordGroup.setSelectedIndex(0, true);   // remember password
        login.autoLoginGroup.setSelectedIndex(0, true);   // sign in automatically
        press("Sign in");
        await(() -> current() != login, 3000);
        press("Accept");   // the notice a new account is shown
        awaitSignedIn();

        display().keyPressed('*');
        await(() -> current() instanceof AccountForm, 3000);
        assertEquals("Status", current().getTitle());
        ((AccountForm) current()).savePasswordGroup.setSelectedIndex(1, true);   // Busy
        press("OK");
        awaitNotice("Your status has changed.");
        assertEquals(5, Pica.viewMode);
        awaitPoll(bob, "<presence from='alice@msn.cn'><show>busy</show>");

        // online again through the menu's Status form, by keys
        press("Status");
        await(() -> current() instanceof AccountForm && "Status".equals(current().getTitle()), 3000);
        AccountForm status = (AccountForm) current();
        for (int i = 0; i < 4 && status.savePasswordGroup.getSelectedIndex() != 0; i++) {
            key(-1);
            key(-5);
        }
        press("OK");
        awaitNotice("Your status has changed.");
        assertEquals(4, Pica.viewMode);
        awaitPoll(bob, "<presence from='alice@msn.cn'><name>");
    }

    @Test
    public void b_settingsSavedAndReadOnTheNextStart() throws Exception {
        press("Settings");
        await(() -> current() instanceof AccountForm, 3000);
        AccountForm settings = (AccountForm) current();
        assertEquals("Alice", settings.accountField.getString());
        settings.accountField.setString("Ally");
        key(-2);
        key(-5);   // sound for new messages off
        key(-2);
        key(-5);   // alert for new contacts off
        assertTrue(!settings.savePasswordGroup.isSelected(0) && !settings.domainGroup.isSelected(0));
        press("OK");
        awaitNotice("Nickname changed");
        awaitPoll(bob, "<name>Ally</name>");
        AccountForm next = new AccountForm("Sign in", 8);
        assertTrue(!next.savePassword && !next.autoSignIn);

        // the hash key turns the sound on again, and that is saved as well
        display().keyPressed('#');
        awaitNotice("Sound on");
        assertTrue(new AccountForm("Sign in", 8).savePassword);
    }

    @Test
    public void c_refreshMode() throws Exception {
        assertEquals("Refresh mode: fast\nRefresh every 10 seconds", refreshMode());
        assertEquals("Refresh mode: normal\nRefresh every 20 seconds", refreshMode());
        assertEquals("Refresh mode: economy\nRefresh every 60 seconds", refreshMode());
        // every 60 s: keys no longer bring the next poll forward
        post("<jabber sid='" + bob + "'><message to='alice@msn.cn'>Still there?</message></jabber>");
        for (int i = 0; i < 6; i++) {
            display().keyPressed('5');
            Thread.sleep(2000);
        }
        assertTrue(Pica.messageCache.getItemCount() == 0);
        // the automatic mode: a key brings it at once
        assertEquals("Refresh mode: auto", refreshMode());
        display().keyPressed('5');
        await(() -> Pica.messageCache.getItemCount() == 1, 5000);
    }

    @Test
    public void d_signOutThenSignInAutomatically() throws Exception {
        press("Sign out");
        await(() -> current() instanceof AccountForm, 3000);   // Bob's message put him in the recent group
        assertEquals("Sign out now?", ((StringItem) ((AccountForm) current()).get(0)).getText());
        press("OK");
        await(() -> current() instanceof Alert, 10000);
        assertEquals("You are signed out.", ((Alert) current()).getString());
        awaitPoll(bob, "<presence from='alice@msn.cn' type='unavailable'>");

        // the next start: the login form holds the remembered password and signs in by itself
        Pica.loginScreen = new AccountForm("Sign in", 8);
        assertEquals("alice123", Pica.loginScreen.passwordField.getString());
        Pica.showLoginScreen();
        awaitSignedIn();
        // the nickname and the two options of the settings hold in the new session
        assertEquals("Ally", Pica.lastInput);
        assertTrue(Pica.loginScreen.savePassword && !Pica.loginScreen.autoSignIn);
        awaitPoll(bob, "<presence from='alice@msn.cn'><name>Ally</name>");
    }

    @Test
    public void e_quit() throws Exception {
        press("Exit");
        await(() -> current() instanceof AccountForm, 3000);
        assertEquals("Exit the program?", ((StringItem) ((AccountForm) current()).get(0)).getText());
        press("OK");
        await(() -> MIDletBridge.getCurrentMIDlet() != Pica.instance, 10000);
        awaitPoll(bob, "<presence from='alice@msn.cn' type='unavailable'>");
    }

    /** Waits for the contact list, then for the answer to the presence pica sends once signed in. */
    static void awaitSignedIn() throws Exception {
        await(() -> current() == Pica.statusBar, 15000);
        Thread.sleep(500);
        await(() -> Pica.session.queue.isEmpty(), 5000);
        Thread.sleep(500);
    }

    /** Presses 0 and returns the text of the dialog it shows, closing it. */
    static String refreshMode() throws Exception {
        display().keyPressed('0');
        await(() -> current() instanceof AccountForm, 3000);
        String text = ((StringItem) ((AccountForm) current()).get(0)).getText();
        press("OK");
        await(() -> current() == Pica.statusBar, 3000);
        return text;
    }

    /** Waits for the timed notice with that text over the contact list, and dismisses it. */
    static void awaitNotice(String text) throws Exception {
        await(() -> current() instanceof Alert, 10000);
        assertEquals(text, ((Alert) current()).getString());
        display().commandAction(Alert.DISMISS_COMMAND, current());
        await(() -> current() == Pica.statusBar, 3000);
    }
}
