package app.messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A wrong password is refused by the gateway: the login screen shows the error. */
public class WrongPasswordTest {
    @Test
    public void showsTheErrorForAWrongPassword() throws Exception {
        Phone.openLogin();
        Phone.signIn("alice", "wrong");
        Phone.awaitState(2, 20000);
        Phone.awaitText("Wrong account or password");
        // a new account has no stored profile yet
        assertEquals("", Phone.exceptions("RecordStoreNotFoundException"));
    }
}
