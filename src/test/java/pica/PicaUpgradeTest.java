package pica;

import static org.junit.Assert.assertEquals;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.current;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The gateway announces a newer version to a client below it (data line upgrade): signing in
 * shows the download notice before anything else; OK hands the download address to the platform
 * and quits.
 */
public class PicaUpgradeTest {
    /** MicroEmulator logs the platform requests to the standard output. */
    static final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();

    @Test
    public void anOlderClientIsOfferedTheDownloadThenQuits() throws Exception {
        capture();
        PicaSignInTest.withData("upgrade|4.001.0000.cn|http://download.example/pica.jad");
        PicaSignInTest.start();
        PicaSignInTest.signIn("alice", "alice123");
        await(() -> {
            Object shown = current();   // read once: the screen may change between two reads
            return shown instanceof AccountForm && ((AccountForm) shown).get(0) instanceof StringItem
                    && "A new version is available. Download it now?".equals(((StringItem) ((AccountForm) shown).get(0)).getText());
        }, 10000);
        assertEquals("Notice", ((AccountForm) current()).getTitle());
        // the sign-in waits for the answer
        assertEquals(null, Pica.historyStack.findContact("bob%msn.cn@msn.pica"));
        PicaSignInTest.press("OK");
        await(() -> printed().contains("handle the following URL: http://download.example/pica.jad"), 5000);
        await(() -> MIDletBridge.getCurrentMIDlet() != Pica.instance, 5000);
    }

    /** Keeps a copy of the standard output. */
    static void capture() {
        final java.io.PrintStream stdout = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                stdout.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }
}
