/*
 * MIDlet entry point and shared state: its static fields hold the display, screens, images, fonts,
 * string table, caches and flags that the other classes read and write directly. The constructor
 * picks a language file from the locale and decodes it into strings, measures fonts, builds the
 * login and splash screens and loads images. startApp shows the splash, or only resumes after a
 * pause. Static helpers show alerts, draw sprite cells, check names, resolve and open portal
 * links, release lists on reset, and read small record stores for the login advert, the last user
 * and saved users.
 */
package pica;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class Pica extends MIDlet {
	public static int screenWidth;

	public static int screenHeight;

	public static EntryCache messageCache;

	public static ChatListScreen chatView;

		public static SmileyPicker charPicker;

		public static ContactController sender;

	public static LoaderThread session;

	public static String pendingText = null;

	public static Display display;

	public static AccountForm loginScreen;

	public static LoadingScreen worker;

	public static SplashCanvas startScreen;

	public static MainCanvas statusBar;

	public static BookmarkList contactList;

	public static ContactList groupList;

	public static int rowHeight;

	public static Font font;

	public static int fontHeight;

	public static Image[] icons = new Image[8];

	public static Image logoImage;

	public static Image stateImage;

	public static Image emotionImage;

	public static Image titleImage;

	public static Image signImage;

	public static Image upImage;

	public static Image downImage;

	public static Image channelImage;
	public static byte viewMode = 4;

	public static boolean isBusy = false;

	public static boolean isLoaded = false;

	public static Pica instance;

	private static boolean paused = false;

	public static String lastInput = "";

	public static String lastSender = "";

	public static String lastCommand = "";

	public static boolean needsRefresh = false;

	public static Vector pendingEvents;

	public static byte maxRetries = 4;

	public static int pageSize = 10;

	public static int[] retryDelays = { 10, 10, 20, 20, 40, 60, 120, 180 };

	public static boolean isConnecting = false;

	public static boolean isReady = false;

	public static boolean isActive = false;

	public static boolean isOnline = false;

	public static String resourcePath = "";

	public static int languageIndex = 0;

	public static String[] strings = null;

	public static boolean isSending = false;

	public static boolean isLocked = false;

	public static boolean smsSupported = true;

	public static Player player = null;

	public static BaseRow selectedItem = null;

	public static Timer timer = null;

	// members the G4 screens read that the G2 MIDlet lacked
	public static int PAGE_FORM = 1;

	public static int PAGE_PLAIN = 1;

	public static int status = 0;

	public static int spacing;

	public static Font smallFont;

	public static int smallFontHeight;

	public static Image channelIcon;

	public static Image dropdownArrow;

	public static Image numberIcon1;

	public static Image numberIcon2;

	public static Image numberIcon3;

	public static Image tabLeftIcon;

	public static Image tabRightIcon;

	public static Image loginAd;

	public static ContactListScreen historyStack;

	public static ChatListScreen popupTwo;

	public static EntryCache sessionPage;

	public static PagedListScreen contentView;

	public static ProjectFile browser;

	public static BaseRow networkTask;

	public static Displayable previousScreen;

	public static Timer idleTimer;

	public static Timer refreshTimer;

	public static Vector history = new Vector();

	public static Vector savedUsers = new Vector();

	public static String appSource = "";

	public static String hostName = null;

	public static String confirmFlag = "NO";

	public static String sessionId = null;

	public static String savedTitle = "";

	public static String savedUrl = "";

	public static String lastError = null;

	public static String presenceShow = "";

	public static String currentTitle = null;

	public static String searchText = "";

	public static String channelName = "";

	public static String emailAddress = "";

	public static String phoneNumber = "";

	public static String displayName = "";

	public static String statusText = "";

	public static int pageType = 1;

	public static int retryLimit;

	public static int idleCount;

	public static int busyCount;

	public static int tickCount;

	public static long lastSyncTime = 0;

	public static boolean roomConfirmed = false;

	public static boolean usePhoneNumber = false;

	public static boolean smsDisabled = false;

	public static boolean adShown = false;

	public static boolean busy = false;

	public static boolean connected = false;

	public static boolean dirty = false;

	public static boolean exitRequested = false;

	public static boolean forceReload = false;

	public static boolean hasNetwork = true;

	public static boolean loggedIn = false;

	public static boolean loginDone = false;

	public static boolean newContactFlag = false;

	public static boolean userLoaded = false;

	public static boolean wantsSound = false;

	public static boolean wasPaused = false;

	/**
	 * Order matters: instance and display are set first, the string table is loaded before
	 * AccountForm reads strings[22], and images are loaded before the sign strip is cut.
	 */
	public Pica() {
		this.instance = this;

		// set display
		this.display = Display.getDisplay(this);

		// SMS counts as supported only when the SMSC property exists; a missing property or an
		// exception while reading it turns support off.
		try {
			String value;
			if ((value = System
					.getProperty("wireless.messaging.sms.smsc")) == null) {
				this.smsSupported = false;
			}
		} catch (Exception e) {
			smsSupported = false;
		}

		String display1;
		if ((display1 = System.getProperty("microedition.locale")) != null
				&& display1.length() != 0) {
			// Both sides are lowercased, so "ZH-cn" matches too. languageIndex is 0 for china.txt,
			// 1 for hongkong.txt and 2 for english.txt, which is also used for any other or absent
			// locale.
			if (display1.toLowerCase().equals("zh-CN".toLowerCase())) {
				resourcePath = "/ziyuan/nokia-res/china.txt";
				languageIndex = 0;
			} else if (display1.toLowerCase().startsWith("en")) {
				resourcePath = "/ziyuan/nokia-res/english.txt";
				languageIndex = 2;
			} else if (display1.toLowerCase().equals("zh-HK".toLowerCase())) {
				resourcePath = "/ziyuan/nokia-res/hongkong.txt";
				languageIndex = 1;
			} else {
				resourcePath = "/ziyuan/nokia-res/english.txt";
				languageIndex = 2;
			}
		} else {
			resourcePath = "/ziyuan/nokia-res/english.txt";
			languageIndex = 2;
		}

		// load text from resourse file
		try {
			InputStream localInputStream = null;

			String srcTxt = null;

			try {
				int pos = 0;
				StringBuffer dst = new StringBuffer("");

				localInputStream = instance.getClass().getResourceAsStream(
						resourcePath);

				// skip start two bytes, 2个字节长度，字符串信息
				localInputStream.skip(2);

				// The rest of the resource is read in one call sized by available(), and buflen is
				// the count actually read.
				byte[] srcBuf = new byte[localInputStream.available()];
				int buflen = localInputStream.read(srcBuf);
				localInputStream.close();

				// get data, little-endian UTF-16
				while (pos < buflen) {
					// The low byte comes first and the masks undo byte sign extension: bytes 0x2D,
					// 0x4E give char 0x4E2D. An odd byte count reads past the end, the outer catch
					// absorbs it and strings stays null.
					char c = (char) (0x00FF & srcBuf[pos++] | 0xFF00 & (srcBuf[pos++] << 8));

					dst.append(c);
				}
				// The text is then split on '*'. Later code reads entries by fixed index, so their
				// order in the file must match those indexes.
				srcTxt = dst.toString();
			} catch (IOException e) {
			} finally {
			}

			// split strings
			strings = utils.NetworkUtils.splitString(srcTxt, '*');
		} catch (Exception e) {
		}

		// init model, should be painted later
		try {
			font = Font.getDefaultFont();
			fontHeight = font.getHeight();
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			smallFontHeight = smallFont.getHeight();

			// row height is at least 28, otherwise font height plus padding
			if (fontHeight < 24) {
				// e.g. a 16 px font gives 28 and a 26 px font gives 30.
				rowHeight = 28;
			} else {
				rowHeight = fontHeight + 4;
			}

		} catch (Exception e) {
			rowHeight = 24;
		}

		loginScreen = new AccountForm(strings[22], 8);
		startScreen = new SplashCanvas();

		loadIcons();
		Image[] miniIcons = new Image[8];

		// cut the sign strip into eight 42x42 icons
		for (int i = 0; i < 8; i++) {
			// Each pass draws the strip shifted left by i*42 into a mutable 42x42 image, so i = 3
			// keeps strip x 126..167. An immutable copy of it is then kept in icons[i].
			miniIcons[i] = Image.createImage(42, 42);
			Graphics g = miniIcons[i].getGraphics();
			g.drawImage(signImage, -i * 42, 0, Graphics.TOP | Graphics.LEFT);
			icons[i] = Image.createImage(miniIcons[i]);
			miniIcons[i] = null;
		}
	}

	/**
	 * Returns null instead of throwing when the image is missing or unreadable, so any image field
	 * may be null.
	 */
	public static Image loadImage(String image) {
		Image t = null;
		try {
			t = Image.createImage(image);
		} catch (Exception e) {
		}
		return t;
	}

	private void loadIcons() {
		signImage = loadImage("/icon/big-icon/sign.png");
		// MSN logo
		logoImage = loadImage("/icon/big-icon/MSNlogo.png");
		stateImage = loadImage("/icon/big-icon/state.png");
		emotionImage = loadImage("/icon/big-icon/emotion.png");
		titleImage = loadImage("/icon/big-icon/title.png");
		upImage = loadImage("/icon/big-icon/up.png");
		downImage = loadImage("/icon/big-icon/down.png");
		tabLeftIcon = loadImage("/icon/big-icon/left.png");
		channelImage = loadImage("/icon/big-icon/channel.png");
		tabRightIcon = loadImage("/icon/big-icon/right.png");
		// the 16 px sheets of the G4 screens
		channelIcon = loadImage("/icon/big-icon/link.png");
		numberIcon1 = loadImage("/icon/big-icon/arrows.png");
		numberIcon2 = loadImage("/icon/big-icon/tab.png");
		numberIcon3 = loadImage("/icon/big-icon/room.png");
		dropdownArrow = loadImage("/icon/big-icon/dropdown.png");
	}

	/**
	 * After pauseApp, the next startApp only clears the flag and keeps the current screen;
	 * otherwise the splash is shown and started.
	 */
	public final void startApp() throws MIDletStateChangeException {
		// started from paused
		if (paused) {
			paused = false;
			return;
		}

		display.setCurrent(startScreen);
		startScreen.start2();
	}

	public static void waitForWorker() {
		try {
			// Polls at most 300 times, 30 ms apart (about 9 s), and stops early once sender is
			// null or its state is -1; session.stopped is set in finally either way.
			for (int repeat = 0; sender != null && repeat < 300; repeat++) {
				if (sender.state != -1) {
					Thread.yield();
					Thread.sleep(30);
				} else {
					break;
				}
			}

		} catch (Exception e) {
		} finally {
			// finished
			session.stopped = true;
		}
	}

	/**
	 * The worker is marked refreshing and the session is cancelled before the MIDlet reports
	 * itself destroyed; the wait runs only when session.finished is already true. Errors in the
	 * first block are swallowed, so notifyDestroyed is still reached.
	 */
	public static void exitApp() {
		try {
			if (worker != null) {
				worker.refreshing = true;
			}

			if (session != null) {
				// cancel session thread
				session.cancel();

				// wait for thread exit
				if (session.finished) {
					waitForWorker();
				}
			}
		} catch (Exception e) {
		}

		try {
			((MIDlet) instance).notifyDestroyed();
		} catch (Exception _e) {}

	}

	public static void showLoginScreen() {
		display.setCurrent(loginScreen);
		// The login form is made current before submit is called, and the splash reference is
		// dropped afterwards.
		loginScreen.submit();
		if (startScreen != null) {
			startScreen = null;
		}
	}

	/**
	 * deepReset is stored in worker.refreshing before the session is cancelled and the shared
	 * lists are released.
	 */
	public static void resetSession(boolean deepReset) {
		try {
			pendingText = null;

			worker.refreshing = deepReset;
			if (session != null) {
				session.cancel();
			}

			releaseResources();
		} catch (Exception e) {
		}
	}

	/**
	 * Each list first clears every item's children, then its own items, and then its static field
	 * is set to null.
	 */
	public static void releaseResources() {
		// discard all contacts
		if (historyStack != null) {
			for (int i = 0; i < historyStack.getItemCount(); i++) {
				ItemView tie = (ItemView) historyStack
						.getItem(i);
				tie.children.clearItems();
			}
			historyStack.clearItems();
			historyStack = null;
		}

		if (messageCache != null) {
			messageCache.clearItems();
			messageCache = null;
		}

		// discard all chats
		if (groupList != null) {
			for (int i = 0; i < groupList.getItemCount(); i++) {
				ItemView tie = (ItemView) groupList.getItem(i);
				tie.children.clearItems();
			}
			groupList.clearItems();
			groupList = null;
		}

		if (pendingEvents != null) {
			pendingEvents.removeAllElements();
			pendingEvents = null;
		}
	}

	public final void pauseApp() {
		// Read by startApp to tell a resume from a first start.
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {
	}

	public static void waitForAlert() {
		// Blocks the calling thread, polling every 100 ms, while an Alert is current; an interrupt
		// ends the wait early.
		while (display.getCurrent() instanceof Alert) {
			try {
				// wait for it destroy
				Thread.sleep(100);
			} catch (Exception e) {
				break;
			}
		}
	}

	public static void showDialog(String str1, String str2,
			Displayable parent) {
		try {
			// The new form is not kept here, and any exception from building it is ignored.
			new AccountForm(str1, str2, parent);
		} catch (Exception e) {
		}
	}

	public static void showInfoAlert(String str, int delay, Displayable parent) {
		Alert a = new Alert(Pica.strings[35], str, null, AlertType.INFO);
		a.setTimeout(delay);
		// setCurrent(alert, parent) shows parent again once the alert times out after delay ms or
		// is dismissed.
		display.setCurrent(a, parent);
	}

	public static void showErrorAlert(String str, Displayable parent) {
		Alert a = new Alert(Pica.strings[98], str, null, AlertType.ERROR);
		// Error alerts always use a 3000 ms timeout and the same title string.
		a.setTimeout(3000);
		display.setCurrent(a, parent);
	}

	// draws the width x height part of img starting at (srcX, srcY) at (x, y)
	public static void drawClippedImage(Graphics g, int x, int y, Image img,
			int srcX, int srcY, int width, int height) {
		int oldx = g.getClipX();
		int oldy = g.getClipY();
		int oldw = g.getClipWidth();
		int oldh = g.getClipHeight();

		// clipRect intersects with the current clip, so the cell never draws outside it. The image
		// is shifted so (srcX, srcY) lands on (x, y); e.g. srcX 48 draws the sheet at x - 48. The
		// old clip is then restored.
		g.clipRect(x, y, width, height);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(oldx, oldy, oldw, oldh);
	}

	public static boolean isValidUserName(String name) {
		boolean ok = false;
		for (int i = 0; i < name.length(); i++) {
			char c;
			if (!((c = name.charAt(i)) >= '0' && c <= '9')
					&& (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
					&& c != '_' && c != '@' && c != '.'
					&& c != '-') {
				ok = false;
				break;
			} else {
				ok = true;
			}
		}

		return ok;
	}

	/**
	 * 是否可显示的字符串。
	 * 
	 * @param str
	 *            String
	 * @return boolean
	 */
	public static boolean isPrintable(String str) {
		// Accepts only '!' through '~', so a space or any non-ASCII char fails; an empty string
		// returns true.
		boolean printable = true;
		for (int i = 0; i < str.length(); i++) {
			char ch;
			if ((ch = str.charAt(i)) < '!' || ch > '~') {
				printable = false;
				break;
			}
		}
		return printable;
	}

	/**
	 * 打开浏览器
	 * 
	 * @param url
	 *            String
	 */
	public final void openUrl(String url) {
		try {
			// Errors from platformRequest are ignored here, unlike in dialPhone, which passes them
			// to its caller.
			platformRequest(url);
		} catch (Exception e) {
		}
	}

	public final void dialPhone(String number) throws Exception {
		platformRequest("tel:" + number);
	}

	// fills the user name into a link, as the channel links do (WapLinkList)
	public static String resolveUrl(String url) {
		int start = url.indexOf("MSNUSERNAME=");
		if (start == -1) {
			return url;
		}
		// Skips the 12-character marker and inserts the login name right after it, with any text
		// already there kept behind the name; e.g. "...=&x=1" becomes "...=bob&x=1" for login name
		// bob.
		start += 12;
		return url.substring(0, start) + AccountForm.loginName + url.substring(start);
	}

	// opens a portal page: a relative link is read against the folder of the page shown
	// (browser.description), the page before is kept (browser.name, and after the start page in
	// browser.items), and the browser writes the request; the network thread shows the reply
	public static void openLink(byte type, String url, byte kind, String data) {
		try {
			if (contentView == null) {
				contentView = new PagedListScreen();
			}
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				String base = browser.description;
				if (url.startsWith("/")) {
					url = base.substring(0, base.indexOf('/', 8)) + url;
				} else {
					url = base + (url.startsWith("./") ? url.substring(2) : url);
				}
			}
			// The caption shown so far becomes the previous page before the new url replaces it.
			browser.name = browser.caption;
			browser.caption = url;
			String host = url.substring(url.indexOf("//") + 2);
			browser.description = host.indexOf('/') > 0 ? url.substring(0, url.lastIndexOf('/') + 1) : url + "/";
			if (browser.items.size() > 0) {
				// Index 0 keeps its place, so the new url becomes the second entry and older ones
				// move down; nothing is added while the list is empty.
				browser.items.insertElementAt(url, 1);
			}
			browser.writeRecord(type, url, kind, data);
		} catch (Exception e) {
		}
	}

	// the login advert kept from the last session, shown while signing in
	public static void loadLoginAd() {
		try {
			// Opening with false never creates the store, so a missing store or record leaves
			// loginAd null.
			RecordStore rs = RecordStore.openRecordStore("loginad", false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			loginAd = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			loginAd = null;
		}
	}

	public static void deleteLoginAd() {
		try {
			RecordStore.deleteRecordStore("loginad");
		} catch (Exception e) {
		}
	}

	// the user whose saved lines are read after sign in: the last account signed in
	public static String loadUser() {
		try {
			// Record 1 holds the name as one UTF string read by readUTF; a missing store or record
			// returns null.
			RecordStore rs = RecordStore.openRecordStore("loginaccount", false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (Exception e) {
			return null;
		}
	}

	// reads the saved users of a store into savedUsers, one UTF line a record
	public static void loadStoreLines(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			// Reads record IDs 3 up to the next free ID and skips deleted ones. Lines are appended
			// without clearing savedUsers, so a second call adds them again.
			for (int i = 3; i < rs.getNextRecordID(); i++) {
				byte[] data;
				try {
					data = rs.getRecord(i);
				} catch (InvalidRecordIDException e) {
					continue;
				}
				savedUsers.addElement(new DataInputStream(new ByteArrayInputStream(data)).readUTF());
			}
		} catch (Exception e) {
		} finally {
			// The store is closed in finally, even when a record fails to decode.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public static Pica getInstance() {
		return instance;
	}

	public static boolean isAsciiLetter(char ch) {
		// Only ASCII A-Z and a-z count; digits and any other letters return false.
		if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
			return true;
		}
		return false;
	}
}
