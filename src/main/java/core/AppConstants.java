package core;

import javax.microedition.lcdui.Font;

/**
 * Every field here is static, and most can be reassigned. The dispatcher compares the type codes
 * with ==, so changing one changes how tasks are routed.
 */
public final class AppConstants {

    public static String defaultLimit = "100";
    public static String contactListKey = "contactXList";

    // type of operation

    public static byte typeNone = 0;

    /**
     * Shares 0 with typeNone, which is also the kind a data Task gets by default.
     */
    public static byte typeDefault = 0;

    public static byte typeNormal = 1;

    public static byte typeGroup = 3;

    public static byte typeBuddy = 4;

    public static byte typeTitle = 5;

    public static byte typeFooter = 9;

    public static byte typeDeleted = 10;

    /**
     * In Font.getFont, face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN, and size 8 is SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static int smallFontHeight = smallFont.getHeight();

    /**
     * Style 4 is Font.STYLE_UNDERLINED.
     */
    public static Font boldSmallFont = Font.getFont(smallFont.getFace(), 4, 8);

    public static int boldSmallFontHeight = boldSmallFont.getHeight();

    public static Font baseFont = Font.getFont(0, 0, 8);

    public static Font baseBoldFont = Font.getFont(baseFont.getFace(), 4, 8);

    /**
     * Size 0 is Font.SIZE_MEDIUM.
     */
    public static Font plainFont = Font.getFont(0, 0, 0);

    public static Font plainBoldFont = Font.getFont(plainFont.getFace(), 4, 0);

    /**
     * Measured once, when the class loads.
     */
    public static int charWidthOne = smallFont.charWidth('1');

    /**
     * Server host.
     */
    public static String serverHost = "chat.example";

    /** Default domain for passport. */
    public static String defaultDomain = "@msn.cn";

    /**
     * Accepted domains.
     */
    public static final String[] domainSuffixes = {"@hotmail.com", "@msn.com",
            defaultDomain, "@live.com", "@live.cn", Strings.extraDomainSuffix};

    /**
     * Wait screen texts, read by stage (WaitingPanel).
     */
    public static final String[] domainLabels = {Strings.hotmailLabel,
            Strings.msnLabel, Strings.msnCnLabel, Strings.liveLabel,
            Strings.liveLabel};

    /**
     * Dispatch server and port.
     */
    public static String dispatchServer = "disp1.chat.example:22246";

    /** Registration server and port. */
    public static String registerServer = "reg1.chat.example:8082";

    /**
     * Protocol version.
     */
    public static String protocolVersion = "6.1.0";

    /**
     * Client version.
     */
    public static String clientVersion = "6.100.1021.cn";

    public static String licenseKey = "help@vendor.example";

    /** Support phone. */
    public static String supportPhone = "0000-00000000";

    /**
     * Product name.
     */
    public static String productName = "msn";

    /** String code to represent one space char. */
    public static final String spaceCode = Integer.toString(32);
    /**
     * Integer.toString(32) is the text "32", the decimal code of a space, not the space itself.
     */
    public static final String spaceCodeAlt = Integer.toString(32);

    /**
     * Eight entries, each 6.
     */
    public static final int[] cellSizes = {6, 6, 6, 6, 6, 6, 6, 6};

    /**
     * Favorites.
     */
    public static String favoritesKey = "abcdefg";

    public static String encodedKeyA = "e585b6e3";

    /**
     * Default theme.
     */
    public static String defaultTheme = Strings.defaultTheme;

    /**
     * Texts statuses.
     */
    public static final String[] statusTexts = {Strings.statusOnline,
            Strings.statusBusy, Strings.statusAway,
            Strings.statusBeRightBack, Strings.statusOnThePhone,
            Strings.statusOutToLunch, Strings.statusOffline};

    /**
     * Status names.
     */
    public static final String[] statusNames = {"online",
            "busy",
            "away",
            "berightback",
            "onthephone",
            "outtolunch",
            "offline"};

    /**
     * Same order as statusTexts and statusNames. Only the last entry differs, using
     * statusOfflineKey.
     */
    public static final String[] statusKeys = {Strings.statusOnline,
            Strings.statusBusy, Strings.statusAway,
            Strings.statusBeRightBack, Strings.statusOnThePhone,
            Strings.statusOutToLunch, Strings.statusOfflineKey};

    /**
     * Id of the ungrouped group.
     */
    public static String emptyPlaceholder = "0";

    /**
     * Passed with emptyPlaceholder when ContactTree recreates the ungrouped header.
     */
    public static String encodedKeyB = "e585b6e4";

    public static String defaultGroupName = Strings.defaultGroupName;

    /**
     * Seven characters long, the value held in httpPrefixLength; keep the two in step.
     */
    public static String httpPrefix = "http://";

    /** Length of httpPrefix. */
    public static int httpPrefixLength = 7;

    /**
     * Eight characters long, the value held in maxFieldLength; keep the two in step.
     */
    public static String httpsPrefix = "https://";

    /** Length of httpsPrefix. */
    public static int maxFieldLength = 8;

    /**
     * These counts are decimal strings; callers that need a number must parse them.
     */
    public static String countOne = "1";
    public static String defaultPageSize = "50";

    public static String countTwo = "2";

    public static String countFour = "4";

    public static String timeoutSeconds = "30";

    public static String maxNameLength = "32";

    public static String countFive = "5";

    /** Login and presence tokens, indexed by the presence index; the same tokens as statusNames. */
    public static final String[] presenceStates = statusNames;

    /** Client type, locale and charset sent with the login. */
    public static String clientType = "j2me";
    public static String clientLocale = "en";
    public static String clientCharset = "UTF-8";

    /** Prefix stripped from the page host given at login; hostPrefixLength is its length. */
    public static String hostPrefix = httpPrefix;
    public static int hostPrefixLength = httpPrefixLength;

    /** Address the server's own presence and system messages come from. */
    public static String serviceJid = "service@chat.example";

    /** Group id of the assistant entry; nick and status are replaced by the server's. */
    public static String assistantId = "assistantgroupid";
    public static String assistantNick = "00000000";
    public static String assistantStatus = "Assistant";

    /** Roster id of the official entry. */
    public static String officialId = "official@chat.example";
    public static String officialNick = "00000000";
    public static String officialStatus = "Official";

    /** A requester id holding this text gets its profile details shown. */
    public static String flaggedIdMarker = "@mobile.";

    /** Id of the ad shown under the roster. */
    public static String rosterFooterAdId = "rosterfooterad";

    /** Widget name of the contact list. */
    public static String contactListName = contactListKey;

    /** Left label of a page opened from a link: the menu label, so no command is sent. */
    public static String browserLeftLabel = Strings.menu;

    /**
     * Keys of the grid items the gateway hands out; the page keys also name the page forms. The
     * coupon and 64 page keys are the two keys the grid registers by key alone (ItemEntry.addItem),
     * whose cells carry the coupon page and the zwpCode page.
     */
    public static String screenLinkKey = "messenger";
    public static String externalLinkKey = "extlink";
    public static String couponsPageKey = timeoutSeconds;
    public static String servicePageKey = "service";
    public static String browserPageKey = "browser";
    public static String pageKey62 = "page62";
    public static String pageKey64 = maxNameLength;
    public static String pageKey78 = "page78";

    /** Shown after the account box of the register form: the domain a new account gets. */
    public static String registerNotice = defaultDomain;

    /**
     * Every member is static, so instances carry no state.
     */
    public AppConstants() {
    }
}
