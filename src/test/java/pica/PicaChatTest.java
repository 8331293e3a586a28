package pica;

import static org.junit.Assert.assertEquals;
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
 * Alice chats with Bob from pica's contact list: she opens the chat, writes with a smiley and a
 * phrase, and Bob (signed in by raw posts as program 1 sends them) gets it; his answers show in
 * the open chat, and in the chat opened again later.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaChatTest {
    static String bob;

    @Test
    public void a_aChatOpenedFromTheListSendsWithASmileyAndAPhrase() throws Exception {
        PicaSignInTest.start();
        bob = signInElsewhere("bob@msn.cn", "bob123");
        PicaSignInTest.signIn("alice", "alice123");
        await(() -> current() == Pica.statusBar, 15000);
        display().keyPressed('9');
        await(() -> canvasText().contains("Online(1)|Bob|"), 5000);
        focus("Bob");
        display().keyPressed(-5);
        await(() -> MainCanvas.currentScreen instanceof ChatListScreen && canvasText().contains("No messages yet"), 3000);

        press("Chat");
        await(() -> current() instanceof TextBox, 3000);
        TextBox box = (TextBox) current();
        Thread.sleep(400);   // the box ignores commands in its first 300 ms
        box.setString("Hi ");
        press("Smileys");
        await(() -> current() instanceof SmileyPicker, 3000);
        display().keyPressed(-5);   // the first smiley
        await(() -> current() == box, 3000);
        press("Phrases");
        await(() -> current() instanceof InsertMenu, 3000);
        InsertMenu phrases = (InsertMenu) current();
        phrases.setSelectedIndex(1, true);
        display().commandAction(phrases.insertCommand, phrases);
        await(() -> current() == box, 3000);
        assertEquals("Hi :)How are you?", box.getString());
        press("Send");
        await(() -> current() == Pica.statusBar && canvasText().contains("How are you?"), 3000);

        StringBuilder got = new StringBuilder();
        await(() -> got.append(post("<jabber sid='" + bob + "'></jabber>")).indexOf("<body>Hi :)How are you?</body>") >= 0, 10000);
        assertTrue(got.toString(), got.indexOf("from='alice@msn.cn'") >= 0);
    }

    @Test
    public void b_theAnswerShowsInTheOpenChat() throws Exception {
        post("<jabber sid='" + bob + "'><message to='alice@msn.cn'>Fine, and you?</message></jabber>");
        display().keyPressed('5');   // a key: the next poll within 10 s
        await(() -> canvasText().contains("and you?"), 15000);
    }

    @Test
    public void c_aMessageWhileTheChatIsClosedMovesTheSenderToRecentAndOpensWithTheChat() throws Exception {
        press("Close");
        await(() -> MainCanvas.currentScreen == Pica.historyStack, 3000);
        post("<jabber sid='" + bob + "'><message to='alice@msn.cn'>Are you there?</message></jabber>");
        display().keyPressed('5');
        await(() -> Pica.messageCache.getItemCount() == 3, 15000);
        // the sender stands in the recent group only
        assertTrue(canvasText(), canvasText().contains("Recent(1)|Bob|Online(0)|"));
        focus("Bob");
        display().keyPressed(-5);
        // the chat holds the three messages (each row with a spacer), the newest in view
        await(() -> MainCanvas.currentScreen instanceof ChatListScreen && canvasText().contains("Are you there?"), 3000);
        assertEquals(6, Pica.chatView.getItemCount());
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
