package app.messaging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Strings;

/**
 * Coupons of a signed-in account: synced into the list, a card with its downloaded picture and the
 * expired note for a past date, a coupon deleted. Signed out: another added from the coupon page.
 * After a restart, signed out: the list synced with the one another session added meanwhile, a sync.
 */
public class CouponsTest {
    @Test
    public void listsShowsDeletesAndAddsCoupons() throws Exception {
        Phone.openGrid();
        Phone.signInFromGrid("alice", "alice123");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Coupons");
        Phone.awaitState(72, 10000);
        Phone.awaitText("Coffee for two");
        Phone.awaitText("Cinema night");
        // the expired coupon's row says so
        Phone.awaitText("(" + Strings.expiredNote + ")");

        Phone.key(Phone.DOWN);
        Phone.popup(Strings.viewCoupon);
        Phone.awaitState(73, 5000);
        Phone.awaitText("(" + Strings.expiredNote + ")");
        Phone.await("the coupon picture", () -> MainScreen.settings.getCouponList().items.size() == 2
                && ((ui.Contact) MainScreen.settings.getCouponList().items.elementAt(1)).icon != null, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(72, 5000);

        Phone.popup(Strings.delete);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(72, 10000);
        Phone.await("Cinema night deleted", () -> !Phone.screenText().contains("Cinema night"), 10000);

        // signed out: the page's link adds a coupon all the same
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Messenger");
        Phone.awaitState(12, 5000);
        Phone.menu(Strings.SIGN_OUT);
        Phone.awaitText(Strings.SIGN_OUT_CONFIRM);
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(59, 20000);
        Phone.awaitNoNotice();
        Phone.openCell("Coupons");
        Phone.awaitState(72, 5000);
        Phone.menu(Strings.getCoupons);
        Phone.awaitState(77, 5000);
        Phone.press("Book shop");
        Phone.awaitState(72, 10000);
        Phone.awaitText("Book shop");

        // after a restart, signed out: the cell syncs, with the coupon another session of alice took meanwhile
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitDestroyed();
        Phone.post("<jabber><coupon action='add' imid='alice@msn.cn' id='c2' puid='" + MainScreen.settings.puid + "'/></jabber>");
        Phone.restartToGrid();
        Phone.openCell("Coupons");
        Phone.awaitState(72, 10000);
        Phone.awaitText("Cinema night");
        assertTrue(Phone.screenText().contains("(" + Strings.expiredNote + ")"));
        Phone.menu(Strings.syncCoupons);
        Phone.awaitState(72, 10000);
        Phone.awaitText("Coffee for two");
        assertTrue(Phone.screenText().contains("Book shop"));
    }
}
