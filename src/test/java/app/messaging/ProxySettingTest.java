/*
 * Checks that the proxy flag starts enabled on a fresh login screen, and that turning it off on
 * the connection settings screen and confirming clears the saved flag.
 */
package app.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Strings;

/** The connection settings screen switches the operator proxy off and saves the setting. */
public class ProxySettingTest {
    @Test
    public void switchesTheProxyOff() throws Exception {
        Phone.openLogin();
        assertTrue(MainScreen.settings.isProxyEnabled());
        Phone.menu(Strings.connectionSettingTitle);
        Phone.awaitState(61, 5000);
        Phone.focus("connectionsetting", Strings.proxyLabel);
        // FIRE on the focused proxy field switches it off. RIGHT_SOFT then confirms, which leads
        // back to state 2 and a changed-connection notice.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(2, 5000);
        Phone.awaitText(Strings.connectionChanged);
        assertFalse(MainScreen.settings.isProxyEnabled());
    }
}
