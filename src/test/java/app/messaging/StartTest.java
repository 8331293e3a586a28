package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import core.Strings;

/** A new user starts Msn: the proxy notice, the welcome screen, then the wait screen. */
public class StartTest {
    @Test
    public void startsThroughNoticeAndWelcomeToTheWaitScreen() throws Exception {
        Phone.start();
        Phone.awaitState(53, 10000);
        Phone.awaitText(Strings.proxyNotice);

        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(1, 5000);
        Phone.awaitText(Strings.flashCaption);

        Phone.awaitState(74, 10000);
        Phone.awaitText(Strings.searchingText);
        Phone.awaitText(Strings.liveLabel);
        // no gateway runs here, so the sender's connection is refused
        assertEquals("", Phone.exceptions("java.net.ConnectException"));
    }
}
