/*
 * Drives both ad paths in one test. From the grid, the banner opens the ad page and the gateway
 * log must show the visit. After signing in, the chat with Bob shows the SMS offer, and its send
 * is looked for in the SMS connection's sent log.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import core.Strings;

/**
 * Ads: choosing the grid's ad banner opens the ad's page and reports the visit to /advjava; the
 * chat window's ad, an SMS offer, opens the SMS form filled in, and sending it sends the SMS.
 */
public class AdsTest {
    @Test
    public void opensTheGridAdAndTheChatAd() throws Exception {
        // Set before anything opens, so the SMS sent at the end finds this property in place.
        System.setProperty("wireless.messaging.sms.smsc", "+8613800000000");
        Phone.openGrid();
        Phone.await("the grid ad", () -> MainScreen.screen.adBanner != null
                && "Spring offer: two games for one".equals(MainScreen.screen.adBanner.source), 5000);
        // Presses UP at most five times and stops once the banner has focus. The loop itself never
        // fails, so a banner that is never reached only shows up in the waits after FIRE.
        for (int i = 0; i < 5 && !MainScreen.screen.bannerActive; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        Phone.awaitState(65, 5000);
        Phone.awaitText("Two games for the price of one");
        // The from attribute is empty because no account has signed in yet; sign-in only comes
        // after the grid is shown again.
        Phone.await("the visit report", () -> Phone.gatewayLog().contains("<< <advisit from='' dbid='d1' sale='s1'/>"), 5000);
        assertEquals("", Phone.exceptions("PROXY_RMS_"));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.signInFromGrid("alice", "alice123");
        Phone.signInElsewhere("bob@msn.cn", "bob123");
        Phone.awaitText("Friends(1)");
        Phone.key(Phone.FIRE);
        Phone.awaitText("Bob");
        Phone.key(Phone.DOWN);
        Phone.popup(Strings.SEND_MESSAGE);
        Phone.type("hello");
        Phone.awaitState(35, 5000);
        Phone.awaitText("Text OFFER for a free ringtone");
        // The same bounded hunt for the banner, which is now the chat window's SMS offer.
        for (int i = 0; i < 5 && !MainScreen.screen.bannerActive; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        Phone.awaitState(52, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        // The emulated SMS connection records each send as address and text together.
        Phone.await("the offer's SMS", () -> org.microemu.cldc.sms.Connection.sent.contains("sms://10086 OFFER"), 5000);
    }
}
