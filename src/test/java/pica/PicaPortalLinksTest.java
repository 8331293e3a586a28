package pica;

import static org.junit.Assert.assertEquals;
import static pica.PicaPortalTest.awaitText;
import static pica.PicaPortalTest.follow;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.current;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * A portal page's SMS link, on a phone that cannot send SMS, tells the user what to send where;
 * its call and web links go to the platform (the services page of stubs/pages).
 */
public class PicaPortalLinksTest {
    @Test
    public void anSmsLinkIsShownCallsAndWebLinksGoToThePlatform() throws Exception {
        PicaUpgradeTest.capture();
        PicaSignInTest.withData("portal|http://zwp.chat.example/services");
        PicaSignInTest.start();
        PicaSignInTest.signIn("alice", "alice123");
        awaitText("Call the help desk");
        follow("10086;JOKE");
        await(() -> current() instanceof AccountForm && "SMS".equals(((AccountForm) current()).getTitle()), 5000);
        assertEquals("Send JOKE to 10086!", ((StringItem) ((AccountForm) current()).get(0)).getText());
        PicaSignInTest.press("Back");
        follow("10086");
        await(() -> PicaUpgradeTest.printed().contains("handle the following URL: tel:10086"), 5000);
        follow("http://www.example.com/");
        await(() -> PicaUpgradeTest.printed().contains("handle the following URL: http://www.example.com/"), 5000);
    }
}
