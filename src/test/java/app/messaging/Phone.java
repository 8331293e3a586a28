package app.messaging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs program 1 (app.messaging.Msn) on MicroEmulator headless inside the test JVM,
 * presses its keys and reads what its screen draws. Each test class runs in a JVM of its own
 * (pom.xml), so each starts the program as a new user does, with empty record stores.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Every address the program tried to reach, as host:port. */
    static final List<String> connects = new ArrayList<String>();

    private Phone() {
    }

    private static final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();

    @SuppressWarnings("removal")
    static void start() throws Exception {
        final java.io.PrintStream stderr = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                stderr.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {
            }

            public void checkConnect(String host, int port) {
                synchronized (connects) {
                    connects.add(host + ":" + port);
                }
                if (host.startsWith("10.")) {
                    throw new SecurityException("operator proxy reached: " + host);
                }
            }
        });
        Headless.main(new String[] { "--appclassloader", "system", "app.messaging.Msn" });
        await("the main screen", () -> Msn.instance != null && current() instanceof MainScreen, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Msn.instance).getDisplayAccess();
    }

    static Displayable current() {
        return Msn.instance == null ? null : display().getCurrent();
    }

    static int state() {
        return MainScreen.peekState();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state " + state() + ", screen "
                        + screenText());
            }
            Thread.sleep(100);
        }
    }

    /** Exceptions the program printed, less a first start's missing record stores and those named. */
    static String exceptions(String... expected) {
        StringBuilder found = new StringBuilder();
        synchronized (errors) {
            for (String line : errors.toString().split("\n")) {
                boolean known = line.contains("RecordStoreNotFoundException");
                for (String name : expected) {
                    known |= line.contains(name);
                }
                if (line.contains("Exception") && !known) {
                    found.append(line).append('\n');
                }
            }
        }
        return found.toString();
    }

    static void awaitText(String text) throws Exception {
        await("'" + text + "' on screen", () -> screenText().contains(text), 10000);
    }

    static void awaitState(int wanted, long millis) throws Exception {
        await("state " + wanted, () -> state() == wanted, millis);
    }

    /** The texts the current screen draws, in drawing order, joined by '|'. */
    static String screenText() {
        Displayable current = current();
        if (!(current instanceof Canvas)) {
            return String.valueOf(current);
        }
        final StringBuilder texts = new StringBuilder();
        J2SEMutableImage image = new J2SEMutableImage(MainScreen.screenWidth, MainScreen.screenHeight);
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
                super.drawString(s, x, y, anchor);
            }
        };
        synchronized (Phone.class) {
            display().paint(g);
        }
        return texts.toString();
    }
}
