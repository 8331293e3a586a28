package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Pica signs in against the stand-in gateway through its network thread (LoaderThread): a wrong
 * password, then the contact list grouped by status, then a contact's status change, which a
 * second account (bob, by raw posts as program 1 sends them) makes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaSignInTest {
    @Test
    public void a_wrongPasswordShowsTheError() throws Exception {
        start();
        signIn("alice", "wrong1");
        await(() -> current() instanceof Alert, 10000);
        assertEquals("Wrong account or password", ((Alert) current()).getString());
        display().commandAction(Alert.DISMISS_COMMAND, current());
        await(() -> current() == Pica.loginScreen, 10000);
    }

    @Test
    public void b_contactsGroupedByStatus() throws Exception {
        String bob = post("<jabber><session/></jabber>");
        bob = bob.substring(bob.indexOf("<sid>") + 5, bob.indexOf("</sid>"));
        post("<jabber sid='" + bob + "'><login account='bob@msn.cn' password='bob123' show='online'/></jabber>");
        bobSid = bob;

        signIn("alice", "alice123");
        // the progress screen runs while the thread signs in
        await(() -> current() instanceof LoadingScreen, 5000);
        await(() -> current() == Pica.statusBar, 10000);
        await(() -> canvasText().contains("Online(1)"), 5000);
        assertTrue(canvasText(), canvasText().contains("Recent(0)|Online(1)|Offline(1)|Blocked(0)"));
        display().keyPressed('9');   // opens every group
        await(() -> canvasText().contains("Online(1)|Bob|Offline(1)|Carol|"), 3000);
    }

    @Test
    public void c_aContactsStatusChangeShows() throws Exception {
        ListItem bob = Pica.historyStack.findContact("bob%msn.cn@msn.pica");
        assertEquals(4, bob.iconKind);
        post("<jabber sid='" + bobSid + "'><status show='busy'/></jabber>");
        // the next poll (10 s after the sign-in, as no key is pressed) brings it
        await(() -> Pica.historyStack.findContact("bob%msn.cn@msn.pica").iconKind == 5, 25000);
        post("<jabber sid='" + bobSid + "'><logout/></jabber>");
        display().keyPressed('5');   // a key: the next poll comes within 10 s
        await(() -> canvasText().contains("Online(0)|Offline(2)|"), 15000);
    }

    @Test
    public void d_aLostConnectionIsRetriedOnceThenTheLoginFormReturns() throws Exception {
        LoaderThread lost = Pica.session;
        gateway.destroy();
        gateway.waitFor();
        display().keyPressed('5');
        await(() -> current() instanceof Alert && "Connection lost. Reconnecting...".equals(((Alert) current()).getString()), 15000);
        // a new session finds no gateway either: its notice leads back to the login form
        await(() -> Pica.session != lost && current() == Pica.loginScreen, 15000);
    }

    static String bobSid;

    static Process gateway;

    /** The gateway's data file; a test may point it at one of its own (withData) before start(). */
    static String dataFile = "stubs/gateway-data.txt";

    /** Points the gateway at a copy of its data file with the given line added. */
    static void withData(String line) throws Exception {
        java.nio.file.Path copy = java.nio.file.Paths.get("target/gateway-data-" + System.currentTimeMillis() + ".txt");
        java.nio.file.Files.write(copy, (new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dataFile)), "UTF-8")
                + line + "\n").getBytes("UTF-8"));
        dataFile = copy.toString();
    }

    /** Starts the gateway and pica, which shows its login form; nothing may reach the operator proxy. */
    @SuppressWarnings("removal")
    static void start() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        gateway = new ProcessBuilder(java, "stubs/Gateway.java", "22246,8082", dataFile).redirectErrorStream(true)
                .redirectOutput(new java.io.File("target/gateway-" + System.currentTimeMillis() + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        await(() -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 22246)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 30000);
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {
            }

            public void checkConnect(String host, int port) {
                if (host.startsWith("10.")) {
                    throw new SecurityException("operator proxy reached: " + host);
                }
            }
        });
        Headless.main(new String[] { "--appclassloader", "system", "pica.Pica" });
        await(() -> Pica.instance != null && current() instanceof SplashCanvas, 20000);
        display().keyPressed(-5);
        await(() -> current() == Pica.loginScreen, 5000);
    }

    /** Signs in as name@msn.cn from the login form, accepting the notice a new account is shown. */
    static void signIn(String name, String password) throws Exception {
        AccountForm login = Pica.loginScreen;
        pickDomain(2);   // @msn.cn
        login.accountField.setString(name);
        login.passwordField.setString(password);
        press("Sign in");
        long end = System.currentTimeMillis() + 1000;
        while (current() == login && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        if (current() instanceof AccountForm && current() != login) {
            press("Accept");
        }
    }

    /** Picks a domain in the login form's popup by keys, as in the window: the popup is the form's first item. */
    static void pickDomain(int index) throws Exception {
        AccountForm login = Pica.loginScreen;
        key(-5);
        await(() -> current() instanceof javax.microedition.lcdui.List, 3000);
        javax.microedition.lcdui.List popup = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < 8 && popup.getSelectedIndex() != index; i++) {
            key(popup.getSelectedIndex() < index ? -2 : -1);
        }
        key(-5);
        await(() -> current() == login, 3000);
        assertEquals(index, login.domainGroup.getSelectedIndex());
    }

    /** Presses a key of the phone on the screen shown, as MicroEmulator's window does (its key thread handles it). */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Chooses a command of the screen shown through MicroEmulator's soft keys, without waiting after it. */
    static void press(String label) throws Exception {
        app.messaging.Phone.softCommand(label, PicaStartTest::current);
    }

    /** Posts one request to the gateway as program 1 does, and returns its reply. */
    static String post(String body) throws Exception {
        return post("http://disp1.chat.example:22246/", body);
    }

    /** Posts one request to that address of the gateway, and returns its reply. */
    static String post(String url, String body) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes("UTF-8"));
        java.io.InputStream in = http.getInputStream();
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            reply.write(b);
        }
        return reply.toString("UTF-8");
    }
}
