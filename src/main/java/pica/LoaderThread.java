package pica;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import core.MarkupTokenizer;
import utils.NetworkUtils;

/**
 * The G4 network thread (Pica.session; ServiceThread and LoaderThread in the G4 calls). It posts
 * the queued requests as XML to AccountForm.dispatchHost (path /pica) and hands each reply to
 * StanzaHandler, which drives rosterStore (the ContactController it is made with). With nothing
 * queued it polls: every Pica.pageSize seconds (8 while connecting, 10/20/60 chosen with key 0),
 * or, in the automatic mode, stepping through Pica.retryDelays while no key is pressed. The
 * request format is written at the top of stubs/Gateway.java. The advert service (reload,
 * startService) sends nothing yet.
 */
public final class LoaderThread extends Thread {
	/** The path the requests are posted to on AccountForm.dispatchHost. */
	public static final String PATH = "/pica";

	/** The path the portal's binary requests are posted to on AccountForm.dispatchHost. */
	public static final String PAGE_PATH = "/zwp";

	/** Request elements waiting for the next post; a new session takes over an old one's. */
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

	private StanzaHandler handler;

	/** The step of Pica.retryDelays the automatic mode waits. */
	private int delayIndex = 0;

	public LoaderThread(ContactController store) {
		rosterStore = store;
		handler = new StanzaHandler(this);
	}

	/**
	 * Shows the progress screen, opens a session (its reply starts the sign-in through
	 * ContactController.goOnline), then posts and polls until the session ends. A failure is shown
	 * by rosterStore.showError, unless the session was ended on purpose.
	 */
	public void run() {
		try {
			rosterStore.reset();
			exchange("<open ver='" + NetworkUtils.escapeXml(AccountForm.clientVersion) + "'/>", 0);
			// the session id is the token saved with the account (AccountForm.saveAccountRecord), which
			// spares the notice on the next sign-in
			if (sessionId != null) {
				AccountForm.sessionToken = sessionId;
			}
			while (running()) {
				if (queue.isEmpty()) {
					pause();
					if (!running()) {
						break;
					}
				}
				int count = queue.size();
				StringBuffer elements = new StringBuffer();
				for (int i = 0; i < count; i++) {
					elements.append((String) queue.elementAt(i));
				}
				exchange(elements.toString(), count);
			}
		} catch (Exception e) {
			if (running()) {
				rosterStore.showError(failed ? errorText : Pica.strings[70]);
			}
		}
		finished = true;
	}

	private boolean running() {
		return !stopped && !closed && !shutdown && !busy;
	}

	/**
	 * Posts one request with the given elements, drops the first count queued ones once it is
	 * through, and hands the reply to StanzaHandler.
	 */
	private void exchange(String elements, int count) throws Exception {
		StringBuffer body = new StringBuffer("<pica");
		if (sessionId != null) {
			body.append(" sid='").append(NetworkUtils.escapeXml(sessionId)).append("'");
		}
		body.append(">").append(elements).append("</pica>");
		String reply = NetworkUtils.sendRequest(AccountForm.dispatchHost, PATH, body.toString(), Pica.loginScreen.stateGroup.isSelected(0));
		for (int i = 0; i < count; i++) {
			queue.removeElementAt(0);
		}
		if (reply != null && sessionId == null) {
			readDispatch(reply);
		}
		readServices(reply);
		if (reply != null && running()) {
			handler.handleStream(new MarkupTokenizer(reply), "http");
		}
	}

	/**
	 * Waits for the next poll: Pica.pageSize seconds, read again while waiting, so a key that
	 * resets it counts at once; a queued request or the session's end cuts the wait short.
	 */
	private void pause() throws Exception {
		if (!Pica.isConnecting) {
			if (Pica.isReady) {
				Pica.isReady = false;
				delayIndex = 0;
			} else if (delayIndex < Pica.retryDelays.length - 1) {
				delayIndex++;
			}
			Pica.pageSize = Pica.retryDelays[delayIndex];
		}
		long start = System.currentTimeMillis();
		synchronized (this) {
			while (queue.isEmpty() && running() && System.currentTimeMillis() - start < Pica.pageSize * 1000L) {
				wait(250);
			}
		}
	}

	/**
	 * Queues a request element. The waiting thread takes it at its next look (every 250 ms), so the
	 * progress screen a caller shows after queueing is up before the answer comes.
	 */
	private void send(String element) {
		queue.addElement(element);
	}

	private void wake() {
		synchronized (this) {
			notify();
		}
	}

	private static String attribute(String name, String value) {
		return " " + name + "='" + NetworkUtils.escapeXml(value == null ? "" : value) + "'";
	}

	public static void startService(boolean restart) {
	}

	/** Ends the session: the thread stops and the handlers ignore what still comes. */
	public final void cancel() {
		stopped = true;
		wake();
	}

	/** Ends the thread after signing out. */
	public final void flush() {
		closed = true;
		wake();
	}

	/** Signs out (Pica.viewMode 7) or quits (16); the gateway's unavailable presence ends it. */
	public final void reconnect() {
		Pica.isBusy = true;
		send("<logout/>");
	}

	/** Asks for the room list (StanzaHandler.handleRoomList fills the room group). */
	public final void refresh() {
		send("<rooms/>");
	}

	public final void reload() {
	}

	/** The gateway ended the session: no more posts. */
	public final void hideNotice() {
		closed = true;
		wake();
	}

	/** Posts a ready-made element (advert visits). */
	public final void submit(String data) {
		send(data);
	}

	/**
	 * Posts a portal request (ProjectFile.writeRecord) to PAGE_PATH on a thread of its own; the
	 * page shown is kept for Previous page and NetworkUtils.sendAndProcess shows the reply.
	 */
	public final void sendRecord(String path, ByteArrayOutputStream data) {
		Pica.contentView.reset();
		Pica.contentView.currentUrl = Pica.browser.caption;
		final String target = PAGE_PATH + path;
		final ByteArrayOutputStream record = data;
		new Thread() {
			public void run() {
				NetworkUtils.sendAndProcess(AccountForm.dispatchHost, target, record);
			}
		}.start();
	}

	/**
	 * Reads what the first reply holds besides the stanzas: the portal's start page (<portal
	 * home=''>, opened once signed in, StanzaHandler.finishLogin) and a newer version (<upgrade
	 * url=''>), which is offered (AccountForm mode 11) before the sign-in goes on: OK opens the
	 * address and quits, Back wakes this thread again.
	 */
	private void readDispatch(String reply) throws Exception {
		MarkupTokenizer p = new MarkupTokenizer(reply);
		for (int ev = p.next(); ev != 1; ev = p.next()) {
			if (ev == 2 && "portal".equals(p.getTagName())) {
				Settings.loginName = p.getAttribute("home");
				Pica.loginDone = true;
			} else if (ev == 2 && "upgrade".equals(p.getTagName())) {
				userAddress = p.getAttribute("url");
				synchronized (this) {
					new AccountForm(Pica.strings[44], 11);
					wait();
				}
			}
		}
	}

	/** Signs in; sent before anything a previous session left queued. */
	public final void sendPresence(String account, String password, String show) {
		queue.insertElementAt("<login" + attribute("account", account) + attribute("password", password) + attribute("show", show)
				+ attribute("ver", AccountForm.clientVersion) + attribute("ads", Pica.idleCount + "," + Pica.busyCount + "," + Pica.tickCount) + "/>", 0);
		wake();
	}

	/** The presence sent once the gateway's configuration arrived ("available"). */
	public final void setPresence(String type) {
		send("<presence" + attribute("type", type) + "/>");
	}

	/** The status chosen on the status form: show "" (online), busy, away or iv, with the nickname. */
	public final void setPresence(String nick, String show) {
		send("<presence" + attribute("show", show) + attribute("status", nick) + "/>");
	}

	public final void setStatus(String jid, String operation) {
		setBlockState(jid, operation);
	}

	/** A contact operation: block, unblock, remove, rmblk. */
	public final void setBlockState(String jid, String operation) {
		send("<contact" + attribute("jid", jid) + attribute("op", operation) + "/>");
	}

	/** Answers the gateway's own subscription request. */
	public final void sendSubscription(String type) {
		send("<presence" + attribute("to", "msn.pica") + attribute("type", type) + "/>");
	}

	/** Answers a contact request: accept or deny. */
	public final void respond(String action, String account) {
		send("<contact" + attribute("jid", account) + attribute("op", action) + "/>");
	}

	public final void setNick(String nick) {
		send("<vcard" + attribute("nickname", nick) + "/>");
	}

	public final void addContact(String jid) {
		send("<contact" + attribute("jid", jid) + attribute("op", "add") + "/>");
	}

	/** The room owner removes (kind 0) or bans (kind 1) a member (nick%room@cluster.pica), with a reason. */
	public final void setGroup(String room, String text, int kind) {
		send("<kick" + attribute("jid", room) + attribute("reason", text) + attribute("ban", kind == 1 ? "1" : "0") + "/>");
	}

	/** The room's owner adds the address typed in (text) to the room entered as a member. */
	public final void addMember(String room, String nick, String text) {
		send("<addmember" + attribute("room", Pica.lastError) + attribute("jid", text) + "/>");
	}

	/** A chat message. */
	public final void deliver(String to, String text, String type) {
		send("<message" + attribute("to", to) + attribute("type", type) + ">" + NetworkUtils.escapeXml(text) + "</message>");
	}

	/** A message to the room entered (subject "groupchat"). */
	public final void saveDraft(String to, String subject, String text) {
		send("<groupchat" + attribute("to", to) + ">" + NetworkUtils.escapeXml(text) + "</groupchat>");
	}

	/** Enters a room; its answer is the room's presences (ContactController.handleRoomUpdate). */
	public final void joinRoom(String room) {
		send("<join" + attribute("room", room) + "/>");
	}

	/** Leaves the room; the own unavailable presence that answers it closes the room (updateRoomState). */
	public final void leaveRoom(String room) {
		send("<leave" + attribute("room", room) + "/>");
	}

	/** The services the gateway offers this session, named in the reply to open: rooms. */
	private static void readServices(String reply) {
		if (reply != null && reply.indexOf("<services") >= 0) {
			Pica.needsRefresh = reply.indexOf("rooms='yes'") > 0;
		}
	}
}
