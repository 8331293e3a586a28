package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.command;
import static pica.PicaStartTest.current;
import static pica.PicaStartTest.display;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat rooms against the gateway: Alice (pica) sees the room list, enters the room Bob (raw posts
 * in pica's format) is in, sees its members, exchanges room messages with Bob, adds Dave and removes
 * Bob as the room's owner, and leaves by closing the room.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaRoomsTest {
    static String bob, carol;

    @Test
    public void a_theRoomListThenEnteringARoomShowsItsMembers() throws Exception {
        PicaSignInTest.start();
        bob = post("<pica><open ver=''/></pica>");
        bob = bob.substring(bob.indexOf("<sid>") + 5, bob.indexOf("</sid>"));
        post("<pica sid='" + bob + "'><login account='bob@msn.cn' password='bob123' show='online' ver=''/></pica>");
        post("<pica sid='" + bob + "'><join room='lobby@cluster.pica'/></pica>");

        PicaSignInTest.signIn("alice", "alice123");
        await(() -> current() == Pica.statusBar && canvasText().contains("Rooms(2)"), 15000);
        // down to the room group, open it, down to its first room
        for (int i = 0; i < 12 && Pica.historyStack.focused != Pica.historyStack.currentItem; i++) {
            key(-2);
        }
        key(-5);
        key(-2);
        assertTrue(canvasText(), canvasText().contains("Rooms(2)|Lobby|"));
        display().keyPressed(-5);
        await(() -> current() == Pica.statusBar && MainCanvas.currentScreen == Pica.popupTwo, 10000);
        assertTrue(canvasText(), canvasText().contains("Lobby"));

        command("Members");
        assertTrue(MainCanvas.currentScreen == Pica.contactList);
        assertTrue(canvasText(), canvasText().contains("Alice|Bob|"));
    }

    @Test
    public void b_roomMessagesGoBothWays() throws Exception {
        post("<pica sid='" + bob + "'><groupchat to='lobby@cluster.pica'>Hello room</groupchat></pica>");
        command("Close");   // the member list back to the room
        await(() -> MainCanvas.currentScreen == Pica.popupTwo && canvasText().contains("Hello room"), 15000);

        command("Chat");
        ((TextBox) current()).setString("Hi all");
        command("Send");
        awaitBob("Hi all");
    }

    @Test
    public void c_theOwnerAddsThenRemovesAMember() throws Exception {
        String dave = post("<pica><open ver=''/></pica>");
        String daveSid = dave.substring(dave.indexOf("<sid>") + 5, dave.indexOf("</sid>"));
        post("<pica sid='" + daveSid + "'><login account='dave@msn.cn' password='dave123' show='online' ver=''/></pica>");
        command("Members");
        key(-2);   // Bob's row
        // Edit: the address typed in becomes a member, and that account is told
        command("Edit");
        ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(0)).setString("dave@msn.cn");
        command("OK");
        awaitAlert("Saved");
        StringBuilder told = new StringBuilder();
        await(() -> told.append(post("<pica sid='" + daveSid + "'/>")).indexOf("<query xmlns='pica:cluster:join'><item jid='lobby@cluster.pica' name='Lobby' subscription='member'>") >= 0, 10000);
        await(() -> current() == Pica.statusBar, 5000);

        // the owner's entries and their questions read as the member list's
        command(" Ban");
        assertEquals("Member Bob Ban?", ((javax.microedition.lcdui.StringItem) ((AccountForm) current()).get(0)).getText());
        command("Back");
        command("Remove");
        assertEquals("Remove Bob?", ((javax.microedition.lcdui.StringItem) ((AccountForm) current()).get(0)).getText());
        command("OK");
        ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(0)).setString("spam");
        command("OK");
        String kicked = awaitBob("pica:cluster:role");
        assertTrue(kicked, kicked.contains("from='bob%lobby@cluster.pica' type='unavailable'") && kicked.contains("role='none' reason='spam'"));
        display().keyPressed('5');
        await(() -> current() == Pica.statusBar && !canvasText().contains("Bob|"), 15000);
        assertEquals(1, Pica.contactList.getItemCount());
    }

    @Test
    public void d_closingTheRoomLeavesIt() throws Exception {
        command("Close");
        command("Close");
        await(() -> current() == Pica.statusBar && MainCanvas.currentScreen == Pica.historyStack && Pica.lastError == null, 10000);
        assertTrue(Pica.popupTwo == null && Pica.contactList == null);
        assertTrue(PicaAdsTest.gatewayLog().contains("<leave room='lobby@cluster.pica'/>"));
    }

    @Test
    public void e_aMemberTheOwnerRemovesIsToldWhy() throws Exception {
        carol = post("<pica><open ver=''/></pica>");
        carol = carol.substring(carol.indexOf("<sid>") + 5, carol.indexOf("</sid>"));
        post("<pica sid='" + carol + "'><login account='carol@msn.cn' password='carol123' show='online' ver=''/></pica>");
        post("<pica sid='" + carol + "'><join room='music@cluster.pica'/></pica>");
        enter("music@cluster.pica");
        // a plain member opens the member list (no owner's entries) and goes back to the room
        command("Members");
        assertTrue(MainCanvas.currentScreen == Pica.contactList);
        command("Close");
        await(() -> MainCanvas.currentScreen == Pica.popupTwo, 5000);

        post("<pica sid='" + carol + "'><kick jid='alice%music@cluster.pica' reason='quiet please' ban='0'/></pica>");
        key('5');   // a key: the next poll comes within 10 s
        awaitAlert("You were removed from the room: quiet please");
        assertTrue(Pica.lastError == null && Pica.popupTwo == null);
    }

    @Test
    public void f_aBannedMemberCannotEnterAgain() throws Exception {
        await(() -> current() == Pica.statusBar, 10000);   // the last notice gone
        enter("music@cluster.pica");
        post("<pica sid='" + carol + "'><kick jid='alice%music@cluster.pica' reason='spam' ban='1'/></pica>");
        key('5');
        awaitAlert("You were banned from the room: spam");
        await(() -> current() == Pica.statusBar, 10000);

        selectRoom("music@cluster.pica");
        key(-5);
        awaitAlert("  You are banned from this room ");
        assertTrue(Pica.lastError == null);
    }

    static void enter(String room) throws Exception {
        selectRoom(room);
        key(-5);
        await(() -> current() == Pica.statusBar && MainCanvas.currentScreen == Pica.popupTwo, 10000);
    }

    /** Moves the contact list's cursor down to the row of that room. */
    static void selectRoom(String room) throws Exception {
        for (int i = 0; i < 12 && !(Pica.historyStack.focused instanceof NamedItem && ((NamedItem) Pica.historyStack.focused).title.equals(room)); i++) {
            key(-2);
        }
    }

    static void awaitAlert(String text) throws Exception {
        await(() -> current() instanceof javax.microedition.lcdui.Alert
                && ((javax.microedition.lcdui.Alert) current()).getString().equals(text), 15000);
    }

    /** Presses a key and lets the canvas take it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
    }

    /** Polls as Bob until a reply holds the text; returns that reply. */
    static String awaitBob(String text) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String reply = post("<pica sid='" + bob + "'></pica>");
            if (reply.contains(text)) {
                return reply;
            }
            Thread.sleep(300);
        }
        throw new AssertionError("Bob never got " + text);
    }

    /** Posts one request in pica's format to the gateway, and returns its reply. */
    static String post(String body) throws Exception {
        return PicaSignInTest.post("http://dispatch.example:22246/pica", body);
    }
}
