package pica;

import static org.junit.Assert.assertTrue;
import static pica.PicaRoomsTest.key;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.command;
import static pica.PicaStartTest.current;

import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * The channels the gateway sends at sign-in (and not to a refused login) fill the channel list, a
 * tab right of the contact list; a channel's WAP link opens through platformRequest with the
 * account filled in.
 */
public class PicaChannelsTest {
    @Test
    public void aChannelsWapLinkOpensThroughThePhonesBrowser() throws Exception {
        final java.util.List<String> requests = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
        PicaSignInTest.start();
        // a refused login gets no channels
        String nobody = PicaRoomsTest.post("<pica><open ver=''/></pica>");
        nobody = nobody.substring(nobody.indexOf("<sid>") + 5, nobody.indexOf("</sid>"));
        String refused = PicaRoomsTest.post("<pica sid='" + nobody + "'><login account='nobody@msn.cn' password='x' show='online' ver=''/></pica>")
                + PicaRoomsTest.post("<pica sid='" + nobody + "'/>");
        assertTrue(refused, refused.contains("code='401'") && !refused.contains("pica:channel"));
        PicaSignInTest.signIn("alice", "alice123");
        await(() -> current() == Pica.statusBar && Pica.groupList != null, 15000);

        key(-4);   // right: the channel list
        assertTrue(MainCanvas.currentScreen == Pica.groupList);
        assertTrue(canvasText(), canvasText().contains("Channels(2)|"));
        key(-5);   // opens the group
        assertTrue(canvasText(), canvasText().contains("Channels(2)|News|Games|"));
        key(-2);
        canvasText();
        key(-5);
        await(() -> current() instanceof WapLinkList, 3000);
        List links = (List) current();
        assertTrue(links.size() == 2 && links.getString(1).equals("Weather"));
        links.setSelectedIndex(1, true);
        Thread.sleep(400);
        command("OK");
        command("OK");   // "Open this link? ..."
        await(() -> requests.toString().contains("http://wap.example/weather?MSNUSERNAME=alice@msn.cn"), 5000);
        assertTrue(current() == Pica.statusBar);
    }
}
