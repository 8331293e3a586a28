package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * The contact menu's pages: marking a contact tells the gateway and opens the zwp page (the grid's
 * item "32"); the space link is made from the template the gateway hands out at sign-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactPagesTest {
    @Test
    public void a_marksAContactOnTheGatewayAndOpensTheZwpPage() throws Exception {
        Phone.openGrid();
        Phone.key(Phone.FIRE);
        Phone.awaitState(2, 5000);
        Phone.signIn("alice", "alice123");
        Phone.awaitState(12, 20000);
        Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.MARK_CONTACT);
        Phone.awaitState(64, 5000);
        assertEquals("http://zwp.chat.example/community", MainScreen.findForm(MainScreen.formNameFor((byte) 64)).caption);
        Phone.await("the mark on the gateway", () -> Phone.gatewayLog().contains("<mark jid='bob@msn.cn'/>"), 5000);
    }

    @Test
    public void b_opensAContactsSpaceFromTheTemplateGivenAtSignIn() throws Exception {
        Phone.menu(Strings.SEND_NOW);
        Phone.awaitState(12, 5000);
        Phone.focusContact("bob@msn.cn");
        Phone.popup(Strings.VIEW_SPACE);
        Phone.awaitState(65, 5000);
        assertEquals("http://zwp.chat.example/space?u=bob@msn.cn", MainScreen.findForm(MainScreen.formNameFor((byte) 65)).caption);
        // the information and home pages of the list's menu come the same way
        assertEquals("http://zwp.chat.example/info", MainScreen.settings.infoUrl);
        assertEquals("http://zwp.chat.example/home", MainScreen.settings.homeUrl);
    }
}
