package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The grid's ad banner: choosing it opens the ad's page and reports the visit to /advjava. */
public class AdsTest {
    @Test
    public void opensTheGridAdAndReportsTheVisit() throws Exception {
        Phone.openGrid();
        Phone.await("the grid ad", () -> MainScreen.screen.adBanner != null
                && "Spring offer: two games for one".equals(MainScreen.screen.adBanner.source), 5000);
        for (int i = 0; i < 5 && !MainScreen.screen.bannerActive; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        Phone.awaitState(65, 5000);
        Phone.awaitText("Two games for the price of one");
        Phone.await("the visit report", () -> Phone.gatewayLog().contains("<< <advisit from='' dbid='d1' sale='s1'/>"), 5000);
        assertEquals("", Phone.exceptions("PROXY_RMS_"));
    }
}
