/*
 * Captures standard output and the emulator's list of sent SMS, then drives the Services page
 * through each kind of action. After every action it waits for the matching SMS, or for a platform
 * request in the output. The steps run in a fixed order, and each one starts from the page state
 * the previous one left.
 */
package app.messaging;

import java.util.List;

import org.junit.Test;

import core.Strings;

/**
 * SMS actions on a page go out through WMA after the confirmation, a paid (ismspay) link sends its
 * SMS and opens its follow-up page, one without a number opens the SMS form (52); calls and web
 * links (also the grid's link cell) are handed to the platform.
 */
public class SmsTest {
    /**
     * Entries read as the SMS URL, a space, then the text, as the awaited values show.
     */
    static final List<String> sent = org.microemu.cldc.sms.Connection.sent;
    /** MicroEmulator logs the platform requests to the standard output. */
    static final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();

    @Test
    public void sendsSmsAndHandsCallsToThePlatform() throws Exception {
        // Sets the service centre number as a system property before any message is sent.
        System.setProperty("wireless.messaging.sms.smsc", "+8613800000000");
        final java.io.PrintStream stdout = System.out;
        // Every byte still goes to the real output and is also copied into printed under its lock.
        // The lock is needed because the writer and printed(String) may run on different threads.
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                stdout.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        Phone.openGrid();
        Phone.signInFromGrid("alice", "alice123");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Services");
        Phone.awaitState(63, 5000);

        Phone.press("Order the daily joke");
        Phone.awaitText(Strings.msgConfirmSend);
        Phone.key(Phone.LEFT_SOFT);
        // A confirmed action sends its SMS with no further input.
        Phone.await("the SMS", () -> sent.contains("sms://10086 JOKE"), 5000);

        Phone.press("Text the help desk");
        Phone.type("HELP me");
        // No confirmation is awaited here; the typed text is what goes out, and Back then returns
        // to the page.
        Phone.await("the edited SMS", () -> sent.contains("sms://10086 HELP me"), 5000);
        Phone.command(Strings.labelBack);

        Phone.press("Daily horoscope (paid)");
        Phone.awaitText(Strings.msgPay);
        Phone.key(Phone.LEFT_SOFT);
        Phone.await("the paid SMS", () -> sent.contains("sms://10087 STAR alice@msn.cn"), 5000);
        Phone.awaitText("Your horoscope is on its way by SMS.");
        // Leaves the paid link's follow-up page, going back to the service list.
        Phone.menu(Strings.cmdPreviousPage);

        Phone.press("Send a greeting card");
        // A link without a number opens form 52. The number is typed there, RIGHT_SOFT sends, and
        // the page state 63 comes back.
        Phone.awaitState(52, 5000);
        Phone.focus("sendsms", Strings.labelSmsNumber);
        Phone.key(Phone.FIRE);
        Phone.type("10088");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.await("the card SMS", () -> sent.contains("sms://10088 CARD from alice@msn.cn"), 5000);
        Phone.awaitState(63, 5000);
        Phone.press("Call the help desk");
        // Calls and web links send no SMS; they only show up as the emulator's printed platform
        // requests.
        Phone.await("the call", () -> printed("handle the following URL: tel:10086"), 5000);
        Phone.press("Open the web site");
        Phone.await("the web link", () -> printed("handle the following URL: http://www.example.com/"), 5000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.awaitState(59, 5000);
        Phone.openCell("Links");
        Phone.await("the grid's link", () -> printed("handle the following URL: http://links.example.com/"), 5000);
    }

    /**
     * Searches the whole buffer on each call, so output printed before the wait started also
     * counts.
     */
    static boolean printed(String text) {
        synchronized (printed) {
            return printed.toString().contains(text);
        }
    }
}
