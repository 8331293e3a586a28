package pica;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The G4 network thread (Pica.session; ServiceThread and LoaderThread in the G4 calls). Nothing in
 * the tree holds it: this class has only the members the G4 files call, without the network
 * logic, to be filled by issue 15. Replies go to StanzaHandler, contacts and messages to
 * rosterStore (the ContactController it is made with).
 */
public final class LoaderThread extends Thread {
	public Vector queue = new Vector();

	public Vector adItems = new Vector();

	public ContactController rosterStore;

	public boolean stopped = false;

	public boolean finished = false;

	public boolean closed = false;

	public boolean shutdown = false;

	public boolean cached = false;

	public boolean loggedIn = false;

	public boolean failed = false;

	public boolean busy = false;

	public String sessionId = null;

	public String errorText = null;

	public String userAddress = "";

	public String noticeOne = "";

	public String noticeTwo = "";

	public String noticeThree = "";

	public LoaderThread(ContactController store) {
		rosterStore = store;
	}

	public void run() {
		finished = true;
	}

	public static void startService(boolean restart) {
	}

	public final void cancel() {
		stopped = true;
	}

	public final void flush() {
	}

	public final void reconnect() {
	}

	public final void refresh() {
	}

	public final void reload() {
	}

	public final void hideNotice() {
	}

	public final void submit(String data) {
	}

	public final void sendRecord(String path, ByteArrayOutputStream data) {
	}

	public final void sendPresence(String account, String password, String show) {
	}

	public final void setPresence(String show) {
	}

	public final void setPresence(String show, String status) {
	}

	public final void setStatus(String jid, String operation) {
	}

	public final void setBlockState(String jid, String operation) {
	}

	public final void sendSubscription(String type) {
	}

	public final void respond(String action, String account) {
	}

	public final void setNick(String nick) {
	}

	public final void addContact(String jid) {
	}

	public final void setGroup(String room, String text, int kind) {
	}

	public final void addMember(String room, String nick, String text) {
	}

	public final void deliver(String to, String text, String type) {
	}

	public final void saveDraft(String to, String subject, String text) {
	}
}
