package pica;

import static org.junit.Assert.assertTrue;
import static pica.PicaSignInTest.post;
import static pica.PicaSignInTest.press;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Alice chats with Bob from pica's contact list: Bob (signed in by raw posts as program 1 sends
 * them) writes first, Alice opens the chat, answers with a smiley and a phrase, and Bob gets it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaChatTest {
    static String bob;

    @Test
    public void a_aMessageArrivesAndTheChatShowsIt() throws Exception {
        PicaSignInTest.start();
        bob = signInElsewhere("bob@msn.cn", "bob123");
        PicaSignInTest.signIn("alice", "alice123");
        await(() -> current() == Pica.statusBar, 15000);
        display().keyPressed('9');
        await(() -> canvasText().contains("Online(1)|Bob|"), 5000);

        post("<jabber sid='" + bob + "'><message to='alice@msn.cn'>Are you there?</message></jabber>");
        display().keyPressed('5');   // a key: the next poll within 10 s
        // the sender moves to the recent group, where its chat is opened
        await(() -> canvasText().contains("Recent(1)|Bob|Online(0)|"), 15000);
        focus("Bob");
        display().keyPressed(-5);
        await(() -> MainCanvas.currentScreen instanceof ChatListScreen, 3000);
        await(() -> canvasText().contains("Are you there?"), 3000);
    }

    @Test
    public void b_aReplyWithASmileyAndAPhraseReachesTheOtherAccount() throws Exception {
        press("Chat");
        await(() -> current() instanceof TextBox, 3000);
        TextBox box = (TextBox) current();
        Thread.sleep(400);   // the box ignores commands in its first 300 ms
        box.setString("Yes ");
        press("Smileys");
        await(() -> current() instanceof SmileyPicker, 3000);
        display().keyPressed(-5);   // the first smiley
        await(() -> current() == box, 3000);
        press("Phrases");
        await(() -> current() instanceof InsertMenu, 3000);
        InsertMenu phrases = (InsertMenu) current();
        phrases.setSelectedIndex(0, true);
        display().commandAction(phrases.insertCommand, phrases);
        await(() -> current() == box, 3000);
        assertTrue(box.getString(), box.getString().equals("Yes :)Hello!"));
        press("Send");
        await(() -> current() == Pica.statusBar, 3000);
        await(() -> canvasText().contains("Hello!"), 3000);

        StringBuilder got = new StringBuilder();
        await(() -> got.append(post("<jabber sid='" + bob + "'></jabber>")).indexOf("<body>Yes :)Hello!</body>") >= 0, 10000);
        assertTrue(got.toString(), got.indexOf("from='alice@msn.cn'") >= 0);
    }

    @Test
    public void c_aMessageWhileTheChatIsOpenShowsAtOnce() throws Exception {
        post("<jabber sid='" + bob + "'><message to='alice@msn.cn'>Good, see you</message></jabber>");
        display().keyPressed('5');
        await(() -> canvasText().contains("see you"), 15000);
    }

    /** Moves the contact list's cursor down to the row drawn with that text. */
    static void focus(String label) throws Exception {
        for (int i = 0; i < 12; i++) {
            canvasText();   // painting sets the focused row
            Object row = Pica.historyStack.focused;
            if (row instanceof ListItem && ((ListItem) row).label.equals(label)) {
                return;
            }
            display().keyPressed(-2);
            Thread.sleep(200);   // keys are handled on the phone's own thread
        }
        throw new AssertionError("no row " + label + ": " + canvasText());
    }

    /** Signs an account in on the gateway as program 1 does; returns its session id. */
    static String signInElsewhere(String account, String password) throws Exception {
        String reply = post("<jabber><session/></jabber>");
        String sid = reply.substring(reply.indexOf("<sid>") + 5, reply.indexOf("</sid>"));
        post("<jabber sid='" + sid + "'><login account='" + account + "' password='" + password + "' show='online'/></jabber>");
        return sid;
    }
}
