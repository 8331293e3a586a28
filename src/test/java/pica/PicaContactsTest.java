package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.PicaChatTest.focus;
import static pica.PicaChatTest.signInElsewhere;
import static pica.PicaSignInTest.post;
import static pica.PicaSignInTest.key;
import static pica.PicaSignInTest.press;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Alice manages her contacts from pica's contact list; the other accounts are signed in by raw
 * posts as program 1 sends them, and see the result through the gateway.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaContactsTest {
    static String bob;

    @Test
    public void a_blockThenUnblock() throws Exception {
        PicaSignInTest.start();
        bob = signInElsewhere("bob@msn.cn", "bob123");
        PicaSignInTest.signIn("alice", "alice123");
        await(() -> current() == Pica.statusBar, 15000);
        display().keyPressed('9');
        await(() -> listText().contains("Online(1)|Bob|"), 5000);

        // each contact stands in one group only
        focus("Bob");
        press("Block");
        confirm("Block this contact?", "Contact blocked");
        await(() -> groups().equals("Recent(0)|Online(0)|Offline(1)|Carol|Blocked(1)|Bob|"), 5000);
        awaitPoll(bob, "<presence from='alice@msn.cn' type='unavailable'>");

        focus("Bob");
        press("Unblock");
        confirm("Unblock this contact?", "Contact unblocked");
        await(() -> listText().contains("Online(1)|Bob|"), 5000);
        assertEquals("Recent(0)|Online(1)|Bob|Offline(1)|Carol|Blocked(0)|", groups());
        awaitPoll(bob, "<presence from='alice@msn.cn'><name>Alice</name>");

        // an offline contact, unblocked, goes back to the offline group
        focus("Carol");
        press("Block");
        confirm("Block this contact?", "Contact blocked");
        assertEquals("Recent(0)|Online(1)|Bob|Offline(0)|Blocked(1)|Carol|", groups());
        focus("Carol");
        press("Unblock");
        confirm("Unblock this contact?", "Contact unblocked");
        assertEquals("Recent(0)|Online(1)|Bob|Offline(1)|Carol|Blocked(0)|", groups());
    }

    @Test
    public void b_removeWithAlsoBlockTicked() throws Exception {
        focus("Bob");
        press("Remove contact");
        await(() -> current() instanceof AccountForm, 3000);
        ((AccountForm) current()).savePasswordGroup.setSelectedIndex(0, true);   // "Also block"
        confirm("Remove this contact?", "Contact removed and blocked");
        await(() -> groups().equals("Recent(0)|Online(0)|Offline(1)|Carol|Blocked(0)|"), 5000);
        awaitPoll(bob, "<presence from='alice@msn.cn' type='unavailable'>");
        // a blocked account's messages no longer reach Alice
        assertEquals("<jabber></jabber>", post("<jabber sid='" + bob + "'><message to='alice@msn.cn'>Hello?</message></jabber>"));
    }

    @Test
    public void c_removeWithoutTheTick() throws Exception {
        focus("Carol");
        press("Remove contact");
        confirm("Remove this contact?", "Contact removed");
        await(() -> groups().equals("Recent(0)|Online(0)|Offline(0)|Blocked(0)|"), 5000);
        // Carol, signing in, no longer finds Alice among those who share their status with her
        String reply = post("<jabber sid='" + signInElsewhere("carol@msn.cn", "carol123") + "'></jabber>");
        assertTrue(reply, reply.indexOf("<presence from='alice@msn.cn'><name>") < 0);
    }

    @Test
    public void d_addAContact() throws Exception {
        press("Add contact");
        await(() -> current() instanceof AccountForm, 3000);
        key(-2);   // a key on the form: it takes keys
        ((AccountForm) current()).accountField.setString("carol@msn.cn");
        press("OK");
        await(() -> current() instanceof Alert, 10000);
        assertEquals("Contact added", ((Alert) current()).getString());
        // Carol has Alice in her list, so each now sees the other online
        await(() -> groups().contains("Online(1)|Carol|"), 15000);
    }

    @Test
    public void e_answerContactRequests() throws Exception {
        dave = signInElsewhere("dave@msn.cn", "dave123");
        post("<jabber sid='" + dave + "'><contact jid='alice@msn.cn' op='add'/></jabber>");
        answer("Decline");
        await(() -> current() == Pica.statusBar, 3000);
        assertEquals("Recent(0)|Online(1)|Carol|Offline(0)|Blocked(0)|", groups());

        post("<jabber sid='" + dave + "'><contact jid='alice@msn.cn' op='add'/></jabber>");
        answer("Accept");
        await(() -> groups().contains("Online(2)|Carol|Dave|"), 15000);
        awaitPoll(dave, "<presence from='alice@msn.cn'><name>Alice</name>");
    }

    @Test
    public void f_messageAnAddress() throws Exception {
        // a group's row offers it
        for (int i = 0; i < 10 && !(Pica.historyStack.focused instanceof ItemView); i++) {
            key(-1);
            canvasText();   // painting sets the focused row
        }
        press("Message an address");
        await(() -> current() instanceof AccountForm, 3000);
        key(-2);
        ((AccountForm) current()).accountField.setString("dave@msn.cn");
        press("OK");
        await(() -> current() instanceof ChatTextBox, 3000);
        ((ChatTextBox) current()).setString("Hello by address");
        Thread.sleep(400);   // the text box takes no command in its first 300 ms
        press("Send");
        awaitPoll(dave, "<body>Hello by address</body>");
    }

    static String dave;

    /** Waits for the request form the next poll brings and answers it. */
    static void answer(String choice) throws Exception {
        display().keyPressed('5');   // a key: the next poll within 10 s
        await(() -> current() instanceof AccountForm && "Contact request".equals(((AccountForm) current()).getTitle()), 15000);
        AccountForm form = (AccountForm) current();
        assertTrue(form.savePasswordGroup.getLabel(), form.savePasswordGroup.getLabel().startsWith("dave@msn.cn(Dave) wants to add you"));
        form.savePasswordGroup.setSelectedIndex(choice.equals("Accept") ? 0 : 1, true);
        press("OK");
    }

    /** Confirms the question on screen, then waits for the notice the gateway's answer brings. */
    static void confirm(String question, String notice) throws Exception {
        await(() -> current() instanceof AccountForm, 3000);
        assertTrue(((javax.microedition.lcdui.StringItem) ((AccountForm) current()).get(0)).getText().startsWith(question));
        press("OK");
        await(() -> current() instanceof Alert, 10000);
        assertEquals(notice, ((Alert) current()).getString());
        display().commandAction(Alert.DISMISS_COMMAND, current());
        await(() -> current() == Pica.statusBar, 3000);
    }

    /** Polls the gateway as the other account until the reply holds the text. */
    static void awaitPoll(String sid, String text) throws Exception {
        StringBuilder got = new StringBuilder();
        await(() -> got.append(post("<jabber sid='" + sid + "'></jabber>")).indexOf(text) >= 0, 5000);
    }

    /** The contact groups as they hold their contacts (the screen shows a few rows of it): name(count)|labels|... */
    static String groups() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Pica.historyStack.getItemCount(); i++) {
            ItemView group = (ItemView) Pica.historyStack.getItem(i);
            if (group.children.getItemCount() > 0 && !(group.children.getItem(0) instanceof ListItem)) {
                continue; // the gateway's chat rooms
            }
            text.append(group.name).append('(').append(group.children.getItemCount()).append(")|");
            for (int j = 0; j < group.children.getItemCount(); j++) {
                text.append(((ListItem) group.children.getItem(j)).label).append('|');
            }
        }
        return text.toString();
    }

    /** The contact list's texts, or "" while another screen is shown. */
    static String listText() {
        return current() == Pica.statusBar ? canvasText() : "";
    }
}
