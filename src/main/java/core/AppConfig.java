/*
 * Central table of static settings: storage keys, small numeric codes, fonts measured once at
 * class load, service addresses, version strings and display arrays built from fields of
 * AppContext.strings. Several fields here read AppContext.strings during static initialisation, so
 * that object must be non-null before AppConfig is first used, or initialisation throws. The
 * arrays keep the string references they had at that moment, so later changes to
 * AppContext.strings do not reach them.
 */
package core;

import javax.microedition.lcdui.Font;

public final class AppConfig {
    public static String zipwapPageKey = "zipwapPage";
    public static String contactListKey = "contactXList";
    public static String sessionListKey = "sessionXList";
    public static String chatroomFriendListKey = "chatroomFriendXList";
    public static byte typeOne = 1;
    public static byte typeTwo = 2;
    public static byte typeThree = 3;
    public static byte stateOne = 1;
    public static byte stateTwo = 2;
    public static byte stateThree = 3;
    public static byte stateFour = 4;
    public static byte stateFive = 5;
    public static byte stateSix = 6;
    public static byte stateSeven = 7;
    public static byte stateNine = 9;
    public static Font defaultFont = Font.getDefaultFont();
    public static int defaultFontHeight = AppConfig.defaultFont.getHeight();
    /**
     * Font.getFont takes face, style and size: style 4 is STYLE_UNDERLINED and size 0 is
     * SIZE_MEDIUM, so this is the default face, underlined, at medium size.
     */
    public static Font smallFont = Font.getFont(AppConfig.defaultFont.getFace(), 4, 0);
    public static int smallFontHeight = AppConfig.smallFont.getHeight();
    public static int digitWidth = AppConfig.defaultFont.charWidth('1');
    public static String defaultDomain = "msn.example";
    public static String clusterDomainSuffix = "@cluster.example";
    public static String cnDomainSuffix = "@msn.cn";
    public static final String[] domainSuffixes = {"@hotmail.com", "@msn.com", "@live.com", "@live.hk", AppContext.strings.otherEmails};
    /**
     * Holds the quitting, signing-out and please-wait texts, not domain names.
     */
    public static final String[] loginDomainList = {AppContext.strings.quitting, AppContext.strings.signingOut, AppContext.strings.pleaseWait};
    public static String loginServerAddress = "dispatch1.chat-service.example:22246";
    public static String httpServerAddress = "dispatch1.chat-service.example:80";
    public static String emptyString = "";
    public static String clientVersion = "5.100.1120.en";
    public static String protocolVersion = "5.1.0";
    public static String supportEmailAddress = "messenger@chat-service.example";
    public static String serviceName = "msn";
    public static final String thirtyTwoString = Integer.toString(32);
    public static final String thirtyTwoStringCopy = Integer.toString(32);
    /**
     * Eight values that never decrease, from 10 up to 180.
     */
    public static final int[] reconnectIntervals = {10, 10, 20, 20, 40, 60, 120, 180};
    public static final String[] statusNamesFirst = {AppContext.strings.fastMode, AppContext.strings.normalMode, AppContext.strings.economicalMode, AppContext.strings.autoMode};
    /**
     * Seven entries in the same order as statusLabels, so index 0 pairs Online with online and
     * index 6 pairs Appear offline with offline.
     */
    public static final String[] statusNamesSecond = {AppContext.strings.online, AppContext.strings.busy, AppContext.strings.away, AppContext.strings.beRightBack, AppContext.strings.inCall, AppContext.strings.outToLunch, AppContext.strings.appearOffline};
    public static final String[] statusLabels = {"online", "busy", "away", "berightback", "onthephone", "outtolunch", "offline"};
    public static String zeroString = "0";
    public static String mainDomainName = AppContext.strings.reservedGroupId;
    public static String mainDomainPrefix = AppContext.strings.otherContacts;
    public static String httpPrefix = "http://";
    public static int httpPrefixLength = AppConfig.httpPrefix.length();
    public static String httpsPrefix = "https://";
    public static int httpsPrefixLength = AppConfig.httpsPrefix.length();
}
