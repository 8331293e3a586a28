package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.PicaSignInTest.press;
import static pica.PicaStartTest.await;
import static pica.PicaStartTest.canvasText;
import static pica.PicaStartTest.current;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new user registers from the login form (Register, the account form, the notice): pica asks
 * /regdisp for the addresses, then posts the registration, and the gateway creates the account,
 * which then signs in. A name that is taken is refused with the gateway's text.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicaRegistrationTest {
    @Test
    public void a_aTakenNameIsRefused() throws Exception {
        PicaSignInTest.start();
        register("alice", "secret1");
        await(() -> current() instanceof Alert, 10000);
        assertEquals("Account alice@msn.cn already exists", ((Alert) current()).getString());
        await(() -> current() == Pica.loginScreen, 5000);
    }

    @Test
    public void b_theNewAccountIsCreatedAndSignsIn() throws Exception {
        register("newbie", "newbie1");
        await(() -> current() instanceof AccountForm && "Info".equals(((AccountForm) current()).getTitle()), 10000);
        assertEquals("Account newbie@msn.cn registered", ((StringItem) ((AccountForm) current()).get(0)).getText());
        press("OK");
        await(() -> current() == Pica.statusBar, 15000);
        assertEquals("newbie@msn.cn", Pica.loginScreen.accountName);
        await(() -> canvasText().contains("Online(0)"), 5000);
        assertTrue(canvasText(), canvasText().contains("Recent(0)|Online(0)|Offline(0)|Blocked(0)"));
    }

    /** Register on the login form, the name and password, OK, then Accept on the notice. */
    static void register(String name, String password) throws Exception {
        press("Register");
        await(() -> current() instanceof AccountForm && current() != Pica.loginScreen, 3000);
        AccountForm form = (AccountForm) current();
        form.accountField.setString(name);
        form.passwordField.setString(password);
        press("OK");
        await(() -> current() != form, 3000);
        press("Accept");
    }
}
