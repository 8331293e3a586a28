/*
 * Runs pica.Pica on headless MicroEmulator and drives it through its screens, with test methods
 * taken in name order. The MIDlet started by the first test keeps running, so each later test
 * begins on the screen the previous one left, and the last test ends it. The static helpers wait
 * for conditions, reach the emulator's display, pick soft-key commands and read the text a canvas
 * draws. canvasText gets that text by painting the current screen into an off-screen image through
 * a Graphics that records each drawString call.
 */
package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A new user starts program 3 (pica.Pica) on MicroEmulator headless, as app.messaging.Phone does
 * for program 1: the splash, a key, then the login form, its checks, About and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaStartTest {
    /**
     * First by name, this test starts the emulator that every later test in the class relies on.
     */
    @Test
    public void a_splashThenLoginFormOnAKey() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "pica.Pica" });
        await(() -> Pica.instance != null && current() instanceof SplashCanvas, 20000);
        assertTrue(canvasText(), canvasText().contains("Starting..."));

        // Any of the later tests would fail if this key press did not move past the splash to the
        // login form.
        display().keyPressed(-5);
        await(() -> current() == Pica.loginScreen, 2500);
        Form login = (Form) current();
        assertEquals("Sign in", login.getTitle());
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < login.size(); i++) {
            labels.append(login.get(i).getLabel()).append('|');
        }
        // The labels are joined with '|', so an empty label gives "||" and a null one gives
        // "null". Seven items are expected, and the last three have no label.
        assertEquals("Domain|Account name||Password|null|null|null|", labels.toString());
        // Items 4 and 6 are choice groups whose first entries carry the option texts.
        assertEquals("Remember password", ((javax.microedition.lcdui.ChoiceGroup) login.get(4)).getString(0));
        assertEquals("Connect through the operator proxy", ((javax.microedition.lcdui.ChoiceGroup) login.get(6)).getString(0));
        // the proxy setting is off for a new user
        assertTrue(!Pica.loginScreen.stateGroup.isSelected(0));
    }

    @Test
    public void b_wrongAccountNameIsRefused() throws Exception {
        Pica.loginScreen.accountField.setString("bad name!");
        Pica.loginScreen.passwordField.setString("secret1");
        command("Sign in");
        await(() -> current() instanceof Alert, 3000);
        assertEquals("Invalid account name or address", ((Alert) current()).getString());
        // Dismissing the alert must return to the login form, because the next test types into it
        // again.
        display().commandAction(Alert.DISMISS_COMMAND, current());
        await(() -> current() == Pica.loginScreen, 3000);
    }

    @Test
    public void c_aboutShowsTheVersion() throws Exception {
        command("About");
        Form about = (Form) current();
        assertEquals("About", about.getTitle());
        Item text = about.get(0);
        assertTrue(((StringItem) text).getText(), ((StringItem) text).getText().contains("Version 4.000.1047.cn"));
        command("OK");
        assertTrue(current() == Pica.loginScreen);
    }

    @Test
    public void d_rememberedPasswordReadsBackOnTheNextStart() throws Exception {
        Pica.loginScreen.accountField.setString("alice");
        Pica.loginScreen.passwordField.setString("secret1");
        // Selects the first entry of the group, "Remember password", so the sign-in stores the
        // password as well.
        Pica.loginScreen.savePasswordGroup.setSelectedIndex(0, true);
        command("Sign in");
        // a new account is asked to accept the notice first; once signed in (the network thread
        // hands out the session token), StanzaHandler.finishLogin saves the account as below
        await(() -> current() instanceof AccountForm && current() != Pica.loginScreen, 3000);
        AccountForm.sessionToken = "token";
        Pica.loginScreen.saveLoginAccount();
        Pica.loginScreen.saveAccountRecord();
        Pica.display.setCurrent(Pica.loginScreen);
        await(() -> current() == Pica.loginScreen, 3000);

        // A second form built here should show the account and password read back from the stored
        // record.
        AccountForm next = new AccountForm("Sign in", 8);
        assertEquals("alice", next.accountField.getString());
        assertEquals("secret1", next.passwordField.getString());
    }

    @Test
    public void e_exitQuits() throws Exception {
        command("Exit");
        // Exit counts as done once the emulator's current MIDlet is no longer Pica.instance.
        await(() -> MIDletBridge.getCurrentMIDlet() != Pica.instance, 5000);
    }

    /**
     * Unlike Supplier, this interface lets a check throw checked exceptions such as socket errors.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms until the condition holds. Past the deadline it fails, naming the current
     * screen and, for a canvas, its drawn texts.
     */
    static void await(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + current() + (current() instanceof Canvas ? " " + canvasText() : ""));
            }
            Thread.sleep(50);
        }
    }

    static DisplayAccess display() {
        // This needs Pica.instance, so it may be called only after the MIDlet has started.
        return MIDletBridge.getMIDletAccess(Pica.instance).getDisplayAccess();
    }

    static Displayable current() {
        // Returns null before the MIDlet exists, so an await condition can call it safely during
        // start-up.
        return Pica.instance == null ? null : display().getCurrent();
    }

    /** Chooses the command with that label on the current screen through the soft keys, then waits a little. */
    static void command(String label) throws Exception {
        PicaSignInTest.press(label);
        // press does not wait, so this pause gives the emulator time to switch screens before the
        // caller looks at them.
        Thread.sleep(300);
    }

    /** The texts the canvas on screen draws, joined by '|'. */
    static String canvasText() {
        // Callers reach this only while a canvas is shown; any other screen makes the cast throw.
        Canvas canvas = (Canvas) current();
        final StringBuilder texts = new StringBuilder();
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        javax.microedition.lcdui.Graphics g = new J2SEDisplayGraphics(awt, image) {
            // Each string is recorded in paint order before it is drawn, so "Online(1)|Bob|" means
            // Bob is drawn right after his group's heading.
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
                super.drawString(s, x, y, anchor);
            }
        };
        display().paint(g);
        return texts.toString();
    }
}
