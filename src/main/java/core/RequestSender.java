package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.messaging.MainScreen;

/**
 * Carries the IM traffic: HTTP POST polling of the dispatch gateway ("http://" + dispatchServer).
 * Each POST sends the queued requests as <jabber sid='..'>request elements</jabber>; the reply is
 * a <jabber> of stanzas, parsed with MarkupParser, whose callbacks run on this thread. The
 * request elements and stanzas are listed at the top of stubs/Gateway.java (coupons: class Coupons).
 * It is a Runnable with its own thread rather than a Thread subclass, because Thread.stop() is
 * final on Java SE and callers call stop(). Callers wait and notify on this object (commands 19,
 * 20 and the notice queue), so the poll loop waits on its own lock instead.
 */
public final class RequestSender implements Runnable {

	/** Request elements not yet posted; exit waits until it is empty and idle is set. */
	public Vector queue = new Vector();
	/** True while no POST is in flight. */
	public boolean idle = true;
	/** Set by reset() once the session is over; sign-out waits for it. */
	public boolean finished;
	/** Set once the grid items from the gateway have been handed over. */
	public boolean hasPending;
	/** Set by the UI to stop the loop. */
	public boolean closed;
	/** True for a login sender, so the notice queue returns to the login wait (3), not to 57. */
	public boolean resumeLogin;
	/** Set by the UI when a login is cancelled; later replies are not dispatched. */
	public boolean paused;
	/** Set once the gateway has answered. */
	public boolean connected;
	/** Set by the controller when the server ends the session; the loop then ends. */
	public boolean ready;
	/** Page host from the server configuration. */
	public String host;
	/** Name given by the server configuration. */
	public String nickname;
	/** Set once the page host has been contacted. */
	public boolean started;
	/** Base URL of the gateway; ad requests are posted to it too. */
	public String serverUrl = "http://" + AppConstants.dispatchServer;

	private MessengerController mc;
	private String sid;
	private boolean connecting;
	private boolean registering;
	/** Set for a loop that only posts the queue, with no session (coupon requests while signed out). */
	private boolean sessionless;
	private Object lock = new Object();

	public RequestSender(MessengerController mc) {
		this.mc = mc;
	}

	/** Starts the loop for a login: it opens a session, and the controller then sends the login. */
	public final void start() {
		new Thread(this).start();
	}

	/** Starts the loop for the start-up connect, which fetches the grid items. */
	public final void connect() {
		connecting = true;
		start();
	}

	/** Registers the account entered on the register form (commands 1, 0 or 2 follow). */
	public final void open() {
		registering = true;
		new Thread(this).start();
	}

	public final void run() {
		if (registering) {
			registering = false;
			register();
			return;
		}
		resumeLogin = !connecting;
		if (!sessionless) {
			send(connecting ? "<connect ver='" + MainScreen.settings.gridData.label + "'/>" : "<session/>");
		}
		int failures = 0;
		while (!closed && !ready && mc.sender == this) {
			waitFor(sid != null ? 3000 : 1000, false);
			if (closed || ready || (sid == null && queue.isEmpty())) {
				continue;
			}
			int n = queue.size();
			StringBuffer b = new StringBuffer(sid == null ? "<jabber>" : "<jabber sid='" + sid + "'>");
			for (int i = 0; i < n; i++) {
				b.append((String) queue.elementAt(i));
			}
			String reply;
			idle = false;
			try {
				reply = new String(http(serverUrl, b.append("</jabber>").toString()), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				idle = true;
				// Retries at the intervals in AppConstants.cellSizes (seconds), then at the last
				// one; command 50 reports the lost connection once all have failed.
				int[] delays = AppConstants.cellSizes;
				if (++failures == delays.length && connected) {
					mc.sendMessage((byte) 50, null);
				}
				waitFor(1000 * delays[Math.min(failures, delays.length) - 1], true);
				continue;
			}
			for (int i = 0; i < n; i++) {
				queue.removeElementAt(0);
			}
			idle = true;
			failures = 0;
			connected = true;
			try {
				if (!paused) {
					parse(reply);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A session the loop leaves without a logout is closed on the gateway.
		if (sid != null && !ready) {
			try {
				http(serverUrl, "<jabber sid='" + sid + "'><logout/></jabber>");
			} catch (Exception e) {
			}
		}
	}

	/** Waits ms, or until a request is queued; unless always is set, only while none is. */
	private void waitFor(int ms, boolean always) {
		synchronized (lock) {
			try {
				if (always || queue.isEmpty()) {
					lock.wait(ms);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private void wake() {
		synchronized (lock) {
			lock.notify();
		}
	}

	/** Queues one request element and wakes the loop. */
	public final void send(String xml) {
		queue.addElement(xml);
		wake();
	}

	/**
	 * Queues a request that names its account itself (the coupon requests). With no loop running,
	 * as while signed out, a loop without a session is started to post it.
	 */
	public final void sendXml(String xml) {
		if (closed || ready) {
			RequestSender loop = mc.sender = new RequestSender(mc);
			loop.sessionless = true;
			loop.send(xml);
			loop.start();
			return;
		}
		send(xml);
	}

	/** Builds <name k='v' ...>text</name>, leaving out null values; text null gives <name .../>. */
	private static String tag(String name, String[] kv, String text) {
		StringBuffer b = new StringBuffer("<").append(name);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				b.append(' ').append(kv[i]).append("='").append(TextUtils.escapeXml(kv[i + 1])).append('\'');
			}
		}
		if (text == null) {
			return b.append("/>").toString();
		}
		return b.append('>').append(TextUtils.escapeXml(text)).append("</").append(name).append('>').toString();
	}

	public final void sendLogin(String account, String password, String show, String ua, String version, String type, String roster,
			String subtitle, String mask, String locale, String charset, String device, String info, String client, String expiry) {
		send(tag("login", new String[] {"account", account, "password", password, "show", show, "ua", ua, "version", version,
				"type", type, "roster", roster, "subtitle", subtitle, "mask", mask, "locale", locale, "charset", charset,
				"device", device, "info", info, "client", client, "expiry", expiry}, null));
	}

	/** Own status: one of AppConstants.statusNames. */
	public final void sendCmd(String show) {
		send(tag("status", new String[] {"show", show}, null));
	}

	public final void setOnline(boolean online) {
		sendCmd(AppConstants.statusNames[online ? 0 : 6]);
	}

	/** Own nickname and personal message; only the changed ones are sent. */
	public final void startWith(String nick, String impresa, boolean nickChanged, boolean impresaChanged) {
		send(tag("vcard", new String[] {"nickname", nickChanged ? nick : null, "impresa", impresaChanged ? impresa : null}, null));
	}

	/** Contact operation on a roster id: delete, rmblk, block or unblock. */
	public final void setPresence(String id, String op) {
		send(tag("contact", new String[] {"jid", id, "op", op}, null));
	}

	/** Adds the contact with this address. */
	public final void sendRequest(String address, String info) {
		send(tag("contact", new String[] {"jid", address, "op", "add", "info", info}, null));
	}

	/** Answers a contact request: "accept" or "deny". */
	public final void processReply(String answer, String id) {
		send(tag("contact", new String[] {"jid", id, "op", answer}, null));
	}

	/** Sets the local name of a roster contact. */
	public final void sendStatus(String localName, String id, String info) {
		send(tag("contact", new String[] {"jid", id, "op", "modify", "localname", localName, "info", info}, null));
	}

	public final void sendChatMessage(String to, String text, String token, boolean known) {
		send(tag("message", new String[] {"to", to, "token", token}, text));
	}

	/** The "hi" of the chat menu, delivered as a message of type hi. */
	public final void sendFile(String to, String size, String name) {
		send(tag("message", new String[] {"to", to, "type", "hi", "size", size}, name));
	}

	public final void sendGroupText(String text, String token) {
		send(tag("message", new String[] {"token", token, "type", "groupchat"}, text));
	}

	public final void sendGroupMessage(String id, String address, String token, String[] invitees) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; invitees != null && i < invitees.length; i++) {
			b.append(i > 0 ? "," : "").append(invitees[i]);
		}
		send(tag("invite", new String[] {"token", token, "jid", id == null ? address : id, "with", b.toString()}, null));
	}

	/** Marks a contact on the gateway (the "mark contact" menu). */
	public final void select(String address) {
		send(tag("mark", new String[] {"jid", address}, null));
	}

	/** Leaves a multi-party conversation whose conversation entry is deleted. */
	public final void closeChat(String token) {
		send(tag("leave", new String[] {"token", token}, null));
	}

	public final void requestUpdate(String type) {
		send(tag("update", new String[] {"type", type}, null));
	}

	public final void queryDetails(String id) {
		send(tag("details", new String[] {"jid", id}, null));
	}

	public final void syncAll() {
		send("<sync/>");
	}

	public final void prepare() {
		send("<buy/>");
	}

	public final void setFlag(String account, String value) {
		send(tag("flag", new String[] {"account", account, "value", value}, null));
	}

	public final void refreshAll() {
		send("<refresh/>");
	}

	public final void loadAll() {
		send("<reload/>");
	}

	public final void postAd(String id) {
		send(tag("ad", new String[] {"id", id}, null));
	}

	public final void addAd(String kind, String id, String action, String target, String param, String media, String extra, String dbid, String sale) {
		send(tag("ad", new String[] {"type", kind, "id", id, "action", action, "target", target, "param0", param, "src", media, "dbid", dbid, "sale", sale}, null));
	}

	/** Contacts the page host given by the server configuration. */
	public final void connectHost(boolean first, boolean retry, int width, int height) {
		started = true;
		send(tag("host", new String[] {"name", host, "width", Integer.toString(width), "height", Integer.toString(height)}, null));
	}

	/** Posts everything queued now (called last after the login). */
	public final void flush2(byte mode) {
		wake();
	}

	/** A key was pressed: anything queued goes out now. */
	public final void close() {
		if (!queue.isEmpty()) {
			wake();
		}
	}

	/** Signs out: the gateway answers with the service's unavailable presence. */
	public final void pause() {
		send("<logout/>");
	}

	/** Gives up a login in progress (paused is set by the caller). */
	public final void refresh() {
		closed = true;
		wake();
	}

	/** Ends the loop after a sign-out. */
	public final void stop() {
		closed = true;
		wake();
	}

	/** The session is over: nothing more is sent, and sign-out may finish. */
	public final void reset() {
		sid = null;
		queue.removeAllElements();
		finished = true;
		wake();
	}

	public final byte[] download(String url) throws IOException {
		return http(url, null);
	}

	public final byte[] fetchImage(String url) throws IOException {
		return http(url, null);
	}

	public final void post(String url, String path, String text) throws IOException {
		http(url + path, text);
	}

	/** GET (body null) or POST of a UTF-8 body; returns the reply of a 200 answer. */
	private static byte[] http(String url, String body) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		InputStream in = null;
		try {
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				c.setRequestProperty("Content-Length", Integer.toString(data.length));
				OutputStream out = c.openOutputStream();
				out.write(data);
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			in = c.openInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			return buf.toByteArray();
		} finally {
			if (in != null) {
				in.close();
			}
			c.close();
		}
	}

	private void register() {
		try {
			String reply = new String(http("http://" + AppConstants.registerServer, "<jabber>" + tag("register", new String[] {"account",
					MainScreen.settings.displayName, "password", MainScreen.settings.portraitHash}, null) + "</jabber>"), "UTF-8");
			String error = find(reply, "error");
			if (error != null) {
				mc.sendMessage((byte) 0, error);
			} else {
				// The new account (of the default domain) fills the login form, whose sign-in OK on
				// the success screen (9) starts.
				MessengerStore settings = MainScreen.settings;
				for (int i = 0; i < AppConstants.domainSuffixes.length; i++) {
					if (AppConstants.domainSuffixes[i].equals(AppConstants.defaultDomain)) {
						settings.setServerIndex(i);
					}
				}
				settings.account = settings.displayName;
				settings.extraData = settings.portraitHash;
				mc.sendMessage((byte) 1, find(reply, "status"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mc.sendMessage((byte) 2, null);
		}
	}

	/** On a start tag: returns its text and leaves the parser on its end tag. */
	private static String text(MarkupParser p) throws Exception {
		String name = p.getTagName();
		String t = "";
		int ev;
		while ((ev = p.nextToken()) != 1 && !(ev == 3 && name.equals(p.getTagName()))) {
			if (ev == 4) {
				t = p.getText();
			}
		}
		return t;
	}

	/** Text of the first element with this name, or null. */
	private static String find(String xml, String name) throws Exception {
		MarkupParser p = new MarkupParser(xml);
		int ev;
		while ((ev = p.nextToken()) != 1) {
			if (ev == 2 && name.equals(p.getTagName())) {
				return text(p);
			}
		}
		return null;
	}

	/**
	 * On a start tag: puts the text of every element inside it under the element's name (and a
	 * delay stamp under "stamp"), up to its end tag.
	 */
	private static Hashtable fields(MarkupParser p, Hashtable h) throws Exception {
		String name = p.getTagName();
		int ev;
		while ((ev = p.nextToken()) != 1 && !(ev == 3 && name.equals(p.getTagName()))) {
			if (ev == 2) {
				String child = p.getTagName();
				if (p.getAttribute("stamp") != null) {
					h.put("stamp", p.getAttribute("stamp"));
				}
				h.put(child, text(p));
			}
		}
		return h;
	}

	/** Roster attribute names and the field names the controller's change lists use. */
	private static final String[] ITEM_FIELDS = {"jid", "imid", "name", "nickname", "gbcode", "gbcode", "localname", "localname",
			"localgbcode", "localgbcode", "block", "block", "group", "group", "impresa", "impresa", "portraithash", "portraithash",
			"phone", "phone", "gleam", "gleam", "spaces", "spaces"};

	/** Presence children and the same field names; "status" is the personal message. */
	private static final String[] PRESENCE_FIELDS = {"show", "show", "name", "nickname", "gbcode", "gbcode", "status", "impresa",
			"portraithash", "portraithash", "gleam", "gleam", "spaces", "spaces", "phone", "phone"};

	/** Dispatches the stanzas of one reply to the controller, in order. */
	private void parse(String xml) throws Exception {
		MarkupParser p = new MarkupParser(xml);
		boolean grid = false, coupons = false;
		String couponError = null;
		int ev;
		while ((ev = p.nextToken()) != 1 && !closed) {
			if (ev != 2) {
				continue;
			}
			String n = p.getTagName();
			String from = p.getAttribute("from");
			String type = p.getAttribute("type");
			if (n.equals("sid")) {
				sid = text(p);
			} else if (n.equals("error")) {
				// Only the codes command 11 treats specially are passed on; any other is a plain
				// failure shown with the server's text.
				String code = p.getAttribute("code");
				String msg = text(p);
				mc.notifyEvent(msg, code != null && code.length() == 4 && "1402 1403 1600 1601".indexOf(code) != -1 ? code : null);
			} else if (n.equals("cell")) {
				MainScreen.settings.addGridItem(p.getAttribute("key"), Integer.parseInt(p.getAttribute("pos")), p.getAttribute("name"),
						p.getAttribute("extra"), p.getAttribute("state"), p.getAttribute("title"), p.getAttribute("alt"), p.getAttribute("order"));
			} else if (n.equals("grid")) {
				// The grid's count and version are kept; the cells come only when the version is new.
				mc.handleContactUpdate(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, p.getAttribute("count"), p.getAttribute("ver"), null, null);
				grid = true;
			} else if (n.equals("coupons")) {
				// The coupons a coupon request changed follow; the stamp is the next sync's start.
				coupons = true;
				couponError = p.getAttribute("error");
				mc.handleContactUpdate(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null, p.getAttribute("stamp"));
			} else if (n.equals("coupon")) {
				mc.handleCouponList(p.getAttribute("action"), p.getAttribute("id"), p.getAttribute("name"), p.getAttribute("details"),
						p.getAttribute("img"), p.getAttribute("expiry"));
			} else if (n.equals("ad")) {
				mc.handleAd(type, p.getAttribute("id"), p.getAttribute("link"), p.getAttribute("target"), p.getAttribute("text2"),
						p.getAttribute("dbid"), p.getAttribute("sale"), text(p), p.getAttribute("id"));
			} else if (n.equals("pages")) {
				// The page server that core.CommandDispatcher posts to.
				MainScreen.settings.setZwpServer(p.getAttribute("zwp"));
			} else if (n.equals("x") && "jabber:x:config".equals(p.getAttribute("xmlns"))) {
				Hashtable h = fields(p, new Hashtable());
				mc.handleContactUpdate(null, null, null, null, null, (String) h.get("pica"), null, null, null, null, null, null, (String) h.get("puid"), null,
						null, null, null, null, null, (String) h.get("mask"), null, null, null, null, null, null, null);
				// The page addresses of the contact list menus (space link, information, home page).
				if (h.get("space") != null) {
					MainScreen.settings.spaceUrlTemplate = (String) h.get("space");
				}
				if (h.get("info") != null) {
					MainScreen.settings.infoUrl = (String) h.get("info");
				}
				if (h.get("home") != null) {
					MainScreen.settings.homeUrl = (String) h.get("home");
				}
			} else if (n.equals("query") && "vcard-temp".equals(p.getAttribute("xmlns"))) {
				// The own vcard: login result, and again after every change of it.
				String version = p.getAttribute("ver");
				Hashtable h = fields(p, new Hashtable());
				Vector changed = new Vector();
				String[] names = {"NICKNAME", "nickname", "IMPRESA", "impresa", "PHOTO", "data"};
				for (int i = 0; i < names.length; i += 2) {
					if (h.get(names[i]) != null) {
						changed.addElement(names[i + 1]);
					}
				}
				mc.handleLoginResult((String) h.get("NICKNAME"), (String) h.get("IMPRESA"), (String) h.get("PHOTO"), version, changed);
			} else if (n.equals("group")) {
				String action = p.getAttribute("action");
				mc.updateContact(p.getAttribute("name"), p.getAttribute("id"), p.getAttribute("gbcode"), action == null ? "new" : action);
			} else if (n.equals("item")) {
				String[] v = new String[ITEM_FIELDS.length / 2];
				Vector changed = new Vector();
				for (int i = 0; i < v.length; i++) {
					if ((v[i] = p.getAttribute(ITEM_FIELDS[2 * i])) != null) {
						changed.addElement(ITEM_FIELDS[2 * i + 1]);
					}
				}
				String action = p.getAttribute("action");
				mc.handleStoredItem(p.getAttribute("op"), v[0], v[0], v[1], v[2], v[3], v[4], v[5], action == null ? "new" : action, v[6],
						v[7], v[8], v[9], v[10], v[11], changed, p.getAttribute("device"), null);
			} else if (n.equals("presence")) {
				Hashtable h = fields(p, new Hashtable());
				if ("subscribe".equals(type)) {
					mc.addPendingRequest(from, null, (String) h.get("name"), from, null, null, null);
					continue;
				}
				String[] v = new String[PRESENCE_FIELDS.length / 2];
				Vector changed = new Vector();
				for (int i = 0; i < v.length; i++) {
					if ((v[i] = (String) h.get(PRESENCE_FIELDS[2 * i])) != null || i == 0) {
						changed.addElement(PRESENCE_FIELDS[2 * i + 1]);
					}
				}
				mc.handleMessageEvent(type == null ? "available" : type, from, null, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], changed);
			} else if (n.equals("room")) {
				// Members entering or leaving a conversation: roster contacts first, by id; then the
				// others by address, each of which becomes a temporary contact.
				String token = p.getAttribute("token");
				Vector known = new Vector();
				Vector others = new Vector();
				while ((ev = p.nextToken()) != 1 && !(ev == 3 && n.equals(p.getTagName()))) {
					if (ev == 2) {
						String jid = p.getAttribute("jid");
						if (MainScreen.settings.findContact(jid) != null) {
							known.addElement(new String[] {jid, null});
						} else {
							others.addElement(new String[] {jid, jid});
						}
					}
				}
				String[][] members = new String[known.size() + others.size()][];
				known.copyInto(members);
				for (int i = 0; i < others.size(); i++) {
					members[known.size() + i] = (String[]) others.elementAt(i);
				}
				mc.handleGroupMembers(token, type, members);
			} else if (n.equals("message")) {
				String token = p.getAttribute("token");
				Hashtable h = fields(p, new Hashtable());
				String stamp = (String) h.get("stamp");
				String time = stamp == null ? null : stamp.substring(9, 14);
				// A sender missing from the roster gets a temporary contact made from the address.
				boolean known = MainScreen.settings.findContact(from) != null;
				if ("hi".equals(type)) {
					mc.updateContactStatus2(from, (String) h.get("body"));
				} else if ("groupchat".equals(type)) {
					mc.openGroupChat(from, known ? from : null, known ? null : from, token, (String) h.get("body"), time, false, null, null);
				} else {
					mc.openChat(known ? from : null, from, token, (String) h.get("body"), time, false, "error".equals(type) ? "fail" : null,
							(String) h.get("error"));
				}
			}
		}
		// The grid items are all handed over before the wait screen may move on.
		if (grid) {
			hasPending = true;
		}
		if (coupons) {
			mc.sendCouponIfPresent(couponError);
		}
	}
}
