/*
 * Five tests run in name order and carry one signed-in session of alice from step to step; each
 * starts on the screen the one before left. Bob, the gateway session opened in the first test, is
 * read back through bobPolls. The chat log saved in the fourth test must hold messages sent in the
 * first two.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * Alice chats with Bob, who is signed in elsewhere: a message arriving while the contact list is
 * open, emoticons and templates, "say hi", the chat log saved, opened and deleted, and blocking from the chat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static String bob;

    static String bobPolls() throws Exception {
        // Waits 1.5 seconds so the app's sends can reach the gateway, then returns what one poll
        // of bob's session hands back.
        Thread.sleep(1500);
        return Phone.post("<jabber sid='" + bob + "'></jabber>");
    }

    static void awaitNoticeGone(String notice) throws Exception {
        Phone.await("the notice to close", () -> !Phone.screenText().contains(notice), 6000);
    }

    @Test
    public void a_anIncomingMessageShowsTheIndicatorThenOpens() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        bob = Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        Phone.post("<jabber sid='" + bob + "'><message to='alice@msn.cn' token='b-1'>are you there</message></jabber>");
        // blinkIndex is private to ui.MenuPanel, so it is read by reflection from the screen. The
        // test expects 2 while the message is unread and -1 once the chat is open.
        java.lang.reflect.Field blink = ui.MenuPanel.class.getDeclaredField("blinkIndex");
        blink.setAccessible(true);
        Phone.awaitText(Strings.sessionsGroupLabel + "(1)");
        Phone.await("the indicator", () -> ((Number) blink.get(MainScreen.screen)).intValue() == 2, 5000);
        Phone.focusConversation("Bob");
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.awaitState(35, 5000);
        Phone.awaitText("are you there");
        assertEquals(-1, ((Number) blink.get(MainScreen.screen)).intValue());
    }

    @Test
    public void b_anEmoticonIsPickedIntoTheTextAndShownInTheChat() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.await("a text box", () -> Phone.current() instanceof TextBox, 5000);
        ((TextBox) Phone.current()).setString("smile ");
        // Because the text was set directly rather than typed, the picker's code is appended after
        // a known string.
        Phone.command(Strings.textOption);
        Phone.awaitState(38, 5000);
        // RIGHT moves the picker's selection from index 0 to 1, whose code in Emoticons.iconCodes
        // is ":D"; FIRE then appends it at the end of the text.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.await("the text box", () -> Phone.current() instanceof TextBox, 5000);
        assertEquals("smile :D", ((TextBox) Phone.current()).getString());
        // a template through the soft-key menu as well
        Phone.command(Strings.phrases);
        Phone.pick(Strings.phrase1);
        Phone.await("the text box", () -> Phone.current() instanceof TextBox, 5000);
        assertEquals("smile :D" + Strings.phrase1, ((TextBox) Phone.current()).getString());
        Phone.command(Strings.ok);
        Phone.awaitText("smile");
        // Bob receives the code as typed; only the chat window turns it into an icon.
        assertTrue(bobPolls().contains("<body>smile :D" + Strings.phrase1 + "</body>"));
        // the code is drawn as its icon (index 1) after the text
        ui.FormCanvas chat = (ui.FormCanvas) MainScreen.findWidget("chatwindow");
        // The chat items hold the line as a text run, then the Integer icon index 1, then the
        // template text. The dump doubles as the failure message.
        assertTrue(java.util.Arrays.deepToString(chat.items.toArray()), java.util.Arrays.deepToString(chat.items.toArray()).contains("[smile , 1, " + Strings.phrase1));
    }

    @Test
    public void c_saysHi() throws Exception {
        Phone.menu(Strings.QUICK_MESSAGE);
        Phone.awaitText(Strings.textInvite);
        // The quick message goes out with type hi and carries the invite text.
        assertTrue(bobPolls().contains("type='hi'><body>" + Strings.textInvite + "</body>"));
    }

    @Test
    public void d_savesTheChatLogThenOpensAndDeletesIt() throws Exception {
        Phone.menu(Strings.IGNORE);
        Phone.awaitState(50, 5000);
        Phone.awaitText("Bob(");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(35, 5000);
        Phone.awaitText(Strings.msgRecordSaved);
        // Waits for the saved notice to close so the menu keys that follow are not pressed while
        // it shows.
        awaitNoticeGone(Strings.msgRecordSaved);
        Phone.menu(Strings.BACK);
        Phone.awaitState(12, 5000);
        Phone.submenu(Strings.CONTACTS_MENU, Strings.CONTACT_REQUESTS);
        Phone.awaitState(49, 5000);
        Phone.awaitText("Bob(");
        Phone.key(Phone.FIRE);
        Phone.awaitState(51, 5000);
        // The saved log holds the messages of the first two tests.
        Phone.awaitText("are you there");
        Phone.awaitText("smile");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(49, 5000);
        Phone.key(Phone.LEFT_SOFT);
        // LEFT_SOFT deletes the open record, and the wait checks the settings' record list
        // directly rather than the screen.
        Phone.await("the record deleted", () -> MainScreen.settings.getRecordList().size() == 0, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(12, 5000);
    }

    @Test
    public void e_blocksTheContactFromTheChat() throws Exception {
        Phone.focusConversation("Bob");
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.awaitState(35, 5000);
        Phone.menu(Strings.BLOCK_CONTACT);
        Phone.awaitText("block 'Bob'");
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitText(Strings.msgDone);
        // Blocking from the chat sends bob an unavailable presence, as blocking from the contact
        // list does in ContactsTest.
        assertTrue(bobPolls().contains("<presence from='alice@msn.cn' type='unavailable'>"));
        awaitNoticeGone(Strings.msgDone);
        Phone.menu(Strings.UNBLOCK_CONTACT);
    }
}
