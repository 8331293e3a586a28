package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.Strings;

/**
 * A new user starts Msn: the proxy notice, the welcome screen, then the wait screen; once the
 * gateway answers, the sender's next try reaches the grid home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startsThroughNoticeAndWelcomeToTheWaitScreen() throws Exception {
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

    @Test
    public void b_retriesUntilTheGatewayAnswers() throws Exception {
        Phone.startGateway();
        Phone.awaitState(59, 20000);
        Phone.awaitText("News");
    }
}
