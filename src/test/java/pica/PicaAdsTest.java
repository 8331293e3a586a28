package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The gateway's adverts reach pica with the sign-in: a chat header advert opens its target through
 * platformRequest and is reported with <advisit/>, the ids seen are kept with the account, and an
 * SMS advert sends the gateway's text to its number through WMA (SMS activation).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaAdsTest {
    static final List<String> requests = new Vector<String>();

    @Test
    public void a_chatHeaderAdvertOpensItsTargetAndIsReported() throws Exception {
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
        PicaSignInTest.start();
        String bob = PicaSignInTest.post("<jabber><session/></jabber>");
        bob = bob.substring(bob.indexOf("<sid>") + 5, bob.indexOf("</sid>"));
        PicaSignInTest.post("<jabber sid='" + bob + "'><login account='bob@msn.cn' password='bob123' show='online'/></jabber>");
        PicaSignInTest.signIn("alice", "alice123");
        await(() -> current() == Pica.statusBar && Pica.history.size() == 2, 15000);

        openBobsChat();
        assertTrue(canvasText(), canvasText().contains("Spring offer"));
        display().keyPressed(-1);   // up from the top of the chat marks the advert
        display().keyPressed(-5);
        await(() -> requests.toString().contains("http://ads.example/offer?user=alice@msn.cn"), 5000);
        await(() -> gatewayLog().contains("advisit alice@msn.cn d7 s1"), 10000);
        assertTrue(MainCanvas.currentScreen == Pica.historyStack);
    }

    @Test
    public void b_theAdvertIdsSeenAreKeptWithTheAccount() throws Exception {
        assertEquals(8, Pica.idleCount);
        Pica.idleCount = Pica.busyCount = Pica.tickCount = 0;
        new AccountForm("Sign in", 8);   // reads the account's record, as the next start does
        assertEquals("8,3,5", Pica.idleCount + "," + Pica.busyCount + "," + Pica.tickCount);
    }

    @Test
    public void c_smsAdvertSendsTheGatewaysTextToItsNumber() throws Exception {
        openBobsChat();
        assertTrue(canvasText(), canvasText().contains("Activate by SMS"));
        display().keyPressed(-1);
        display().keyPressed(-5);
        await(() -> !org.microemu.cldc.sms.Connection.sent.isEmpty(), 5000);
        assertEquals("sms://10658000 ACTIVATE alice@msn.cn", org.microemu.cldc.sms.Connection.sent.get(0));
        await(() -> gatewayLog().contains("advisit alice@msn.cn d8 s1"), 10000);
    }

    /** Opens the chat with Bob from the contact list: all groups open, down to Bob, fire. */
    static void openBobsChat() throws Exception {
        display().keyPressed('9');
        await(() -> canvasText().contains("Online(1)|Bob|"), 5000);
        Pica.historyStack.selected = 0;
        display().keyPressed(-2);
        display().keyPressed(-2);
        display().keyPressed(-5);
        await(() -> MainCanvas.currentScreen == Pica.chatView, 3000);
    }

    /** What the gateway printed (the newest gateway log). */
    static String gatewayLog() throws Exception {
        File newest = null;
        for (File f : new File("target").listFiles()) {
            if (f.getName().startsWith("gateway-") && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return new String(Files.readAllBytes(newest.toPath()), "UTF-8");
    }
}
