package core;

import java.io.ByteArrayOutputStream;

/**
 * Outgoing or queued message record. Every constructor first sets the string fields to "", then
 * copies in its arguments, so fields a constructor does not take stay "". extraInfo is never
 * defaulted and stays null in the first four constructors.
 */
public final class Packet {
    public String sender;
    public String recipient;
    public String body;
    public ByteArrayOutputStream payload;
    public byte kind;
    String displayName;
    String personalMessage;
    String statusText;
    String email;
    String avatarUrl;
    String extraInfo;

    public static final byte KIND_TEXT = 1;
    public static final byte KIND_DATA = 2;
    public static final byte KIND_RECIPIENT = 3;
    /** An advert shown while signing in: its media source is the body. */
    public static final byte KIND_DETAILED = 4;
    /** An advert at the foot of the contact list, with all its attributes. */
    public static final byte KIND_CUSTOM = 5;

    /**
     * Kind KIND_TEXT: a text message carrying sender, recipient and body.
     */
    public Packet(final String sender, final String recipient, final String body) {
        this.sender = "";
        this.recipient = "";
        this.body = "";
        this.payload = null;
        this.displayName = "";
        this.personalMessage = "";
        this.statusText = "";
        this.email = "";
        this.avatarUrl = "";
        this.sender = sender;
        this.recipient = recipient;
        this.body = body;
        this.kind = KIND_TEXT;
    }

    /**
     * Kind KIND_DATA: a binary payload for a recipient. Other text fields stay empty.
     */
    public Packet(final String recipient, final ByteArrayOutputStream payload) {
        this.sender = "";
        this.recipient = "";
        this.body = "";
        this.payload = null;
        this.displayName = "";
        this.personalMessage = "";
        this.statusText = "";
        this.email = "";
        this.avatarUrl = "";
        this.recipient = recipient;
        this.payload = payload;
        this.kind = KIND_DATA;
    }

    /**
     * Kind KIND_RECIPIENT: only a recipient is set.
     */
    public Packet(final String recipient) {
        this.sender = "";
        this.recipient = "";
        this.body = "";
        this.payload = null;
        this.displayName = "";
        this.personalMessage = "";
        this.statusText = "";
        this.email = "";
        this.avatarUrl = "";
        this.recipient = recipient;
        this.kind = KIND_RECIPIENT;
    }

    /**
     * The caller picks the kind, and the recipient is fixed to "/advjava".
     */
    public Packet(final String body, final byte kind) {
        this.sender = "";
        this.recipient = "";
        this.body = "";
        this.payload = null;
        this.displayName = "";
        this.personalMessage = "";
        this.statusText = "";
        this.email = "";
        this.avatarUrl = "";
        this.recipient = "/advjava";
        this.body = body;
        this.kind = kind;
    }

    /**
     * An advert with its attributes, recipient "/advjava" as above: id, action, target and param0
     * go to displayName, personalMessage, statusText and email, alt to avatarUrl, dbid to
     * extraInfo and sale to sender. The media source is the body.
     */
    public Packet(final String body, final byte kind, final String id, final String action, final String target, final String param, final String src, final String alt, final String dbid, final String sale) {
        this(kind, "/advjava", id, action, target, param, src, alt, dbid);
        this.body = body;
        this.sender = sale;
    }

    // The seventh argument is accepted but not stored.
    public Packet(final byte kind, final String recipient, final String displayName, final String personalMessage, final String statusText, final String email, final String unused, final String avatarUrl, final String extraInfo) {
        this.sender = "";
        this.recipient = "";
        this.body = "";
        this.payload = null;
        this.displayName = "";
        this.personalMessage = "";
        this.statusText = "";
        this.email = "";
        this.avatarUrl = "";
        this.recipient = recipient;
        this.displayName = displayName;
        this.personalMessage = personalMessage;
        this.statusText = statusText;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.extraInfo = extraInfo;
        this.kind = kind;
    }
}
