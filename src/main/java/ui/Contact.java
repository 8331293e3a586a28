/*
 * Holds one list entry as public mutable fields with no behaviour, which callers read and write
 * directly. GridView draws each cell from displayName, altText, iconKey and statusCode.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Contact
{
    public byte type;
	public String email;
    public byte state;
	public String nick;
    public byte priority = 6;
	public String phone;
	public String status;
	public String location;
    public byte retries;
    public boolean online;
	public short groupId;
    public String statusText;
	public String avatarUrl;
    public String extra;
    public String extra2;
    public String userState;
    public byte rank;
    public String sender;
    public String recipient;
    public String body;
    public String label;
    public String timestamp;
    public byte category;
    public String key;
    public byte[] data;
    public boolean read = false;
    public boolean sent = false;
    public String token;
    public String code;
    public String quote;
    public String host;
    public byte level;
    public String port;
    public String path;
    public String country;
    public String lang;
	public boolean locked = false;
    public String region;
    public String build;
    public byte flags;
    public Vector children;
    public String greeting;
    public Vector history;
    public Contact linked;
    public String link;
    public Vector members;
    public boolean hasUnread;
    public String deviceName;
    public String mood;
	public String source;
	public String note2;
	public String device;
	public String version;
	public String owner;
	public String wrapper;
    public String[][] table;
    public boolean muted;
    public boolean invited;
	public String signature;
	public String agent;
    public byte encoding;
	public boolean secure;
	public boolean compressed;
	public boolean favorite;
	public boolean verified;
	public String cert;
	public String mimeType;
	public String tint;
	public String badge;
	public String reminder;
	public String tooltip;
	public boolean pinned;
	public boolean blocked;
	public byte protocol;
	public byte kind;
    public boolean enabled = true;
	public byte mode;
	public String schedule;
	public String alarm;
	public Image avatar;
	public String expiry;
	public String note;
	public String suffix;
	/**
	 * GridView.paint calls equals on this when no shared grid icon is set, so it must be non-null
	 * then; a match with AppConstants.countOne selects icon variant 1.
	 */
	public String iconKey;
	public String subtitle;
	/**
	 * Defaults to empty so GridView can measure it with stringWidth before any name is assigned.
	 */
	public String displayName = "";
	/**
	 * Null or empty means no alternative; GridView uses it in place of an over-wide displayName
	 * and ellipsizes it too if it still does not fit.
	 */
	public String altText = "";
	public String prefix;
	public String zone;
	/**
	 * When iconKey does not match, GridView picks icon variant 0 for "0" and 2 for any other
	 * value, so it must be non-null in that path.
	 */
	public String statusCode;
	public String dateText;
	public String subject;
	public String parentName;
	public Image icon;
	public String summary;
	public boolean selected;
	public String text;
	public String fileName;
	public String target;
	public String alias;
	public String title;
}
