/*
 * Stand-in gateway: a small local substitute for the messaging server (dispatch, IM gateway and
 * registration), which cannot be had. It serves program 1's core.RequestSender, and speaks the
 * stanza vocabulary pica/StanzaHandler reads, over plain HTTP on loopback. JDK only.
 *
 *   java stubs/Gateway.java [ports] [datafile]      defaults: 22246,8082  stubs/gateway-data.txt
 *   client JVM: -Djdk.net.hosts.file=stubs/hosts    (maps the code's host names to 127.0.0.1)
 *
 * Every reply is computed from the data file and the requests; state lives in memory only.
 *
 * REQUEST: HTTP POST to / with a UTF-8 body  <jabber sid='S'>ELEMENTS</jabber>  (sid left out
 * before a session exists; no elements = a poll). Attributes single-quoted, XML-escaped.
 *   <connect ver=/>                    the grid of the start screen; its cells only when ver differs
 *   <session/>                         opens a session: <sid>, config iq, presence from S@pica/pica
 *   <login account= password= show= .../>   signs in (the other attributes are recorded, unused)
 *   <status show='online|busy|away|berightback|onthephone|outtolunch|offline|iv'/>
 *   <vcard nickname= impresa=/>        own nickname / personal message (either may be left out)
 *   <contact jid= op='add|accept|deny|delete|rmblk|block|unblock|modify' localname=/>
 *   <message to= token= type=>text</message>     type: none (chat) or 'hi'
 *   <logout/>                          signs out
 *   <register account= password=/>     creates an account ("domain" line added when no '@')
 *   <coupon action='sync|add|del' imid= puid= .../>   the coupons of account imid, signed in or not (class Coupons)
 *   <invite token= [jid=] with='a,b'/> multi-party chat: the conversation the sender calls token (with
 *                                      the peer jid of a one-to-one chat) gets the listed members
 *   <message token= type='groupchat'>text</message>   to every other member of that conversation
 *   <leave token=/>                    leaves it
 *   <mark jid=/>                       marks a contact (kept in the account's marks)
 *   anything else (sync, buy, flag, ad, host, update, details, refresh, reload) is ignored.
 * POST /advjava (ad visits, <advisit from dbid sale/>) is answered with an empty 200; the log keeps them.
 * Binary POSTs (application/octet-stream) and GET /img/ are the page channel: see class Pages below.
 *
 * REPLY: <jabber> followed by, in order, the answers and everything queued for the session:
 *   <sid>S</sid>
 *   <iq type='result' id=''><x xmlns='jabber:x:config'><pica>S@pica</pica><mask>M</mask></x></iq>
 *                                      M: the feature mask of the data file's "features" line
 *   <iq type='error' id=..><error code='401|1600'>text</error></iq>   401 wrong account/password,
 *                                      1600 signed in elsewhere (sent to the older session)
 *   <iq type='result' id='vcard'><query xmlns='vcard-temp' ver='N'><NICKNAME/><IMPRESA/></query></iq>
 *   <iq type='set'><query xmlns='jabber:iq:roster'><group id name gbcode action/>
 *       <item jid name subscription gbcode group block localname localgbcode impresa op action/>
 *       </query></iq>      action new|updated|deleted; op = the contact operation it answers
 *   <presence from [type='unavailable|subscribe|unsubscribed']><show/><name/><status/><gbcode/></presence>
 *       (status = personal message; no show = online; from the service jid: own status;
 *       unsubscribed: a contact request was denied)
 *   <message from token [type='hi|error']><body/><x xmlns='jabber:x:delay' stamp='yyyyMMddTHH:mm:ss'/>
 *       <error/></message>     (the delay stamp on messages stored while the recipient was away)
 *   <grid ver count><cell key pos name extra state title alt order/></grid>
 *   <pages zwp=/>                      with the grid: the page server's host:port
 *   <ad type id link target text2 dbid sale>text</ad>   ads (class Ads), with the grid and at sign-in
 *   <iq type='result' id=''><x xmlns='jabber:x:config'><puid/></x></iq>   at sign-in: the coupon id
 *   <coupons stamp error><coupon action id name details img expiry/></coupons>   (class Coupons)
 *   <room token type='enter|leave'><member jid/></room>   members joining / leaving a conversation,
 *       token being the receiver's name for it; a new member gets all the others as entering
 *   <message from token type='groupchat'><body/></message>   a message to a multi-party conversation
 *   <iq type='result' id='config'><x xmlns='jabber:x:config'><NAME>value</NAME>...</x></iq>
 *       after a login: the "config" lines of the data file
 * An unknown sid, or a logout, is answered with <presence from=SERVICE type='unavailable'/>.
 * A session not polled for 300 s is signed out.
 *
 * PROGRAM 3 (pica, pica/LoaderThread): HTTP POST to /pica with a UTF-8 body
 *   <pica sid='S'>ELEMENTS</pica>   (sid left out before <open/>; no elements = a poll)
 * Same accounts, rosters, presence and messages as above; pica names bob@msn.cn bob%msn.cn@msn.pica
 * (it writes some ids as bob%msn.cn@gateway.example, read the same), the gateway msn.pica.
 *   <open ver=/>                          opens a session: <sid>S</sid><iq type='result' from='dispatch@gateway.example'/>
 *       and, where the data file has them, <portal home=URL/> (the portal's start page) and
 *       <upgrade url=URL/> (a newer version, for a ver that sorts below the data line's)
 *       and <services rooms='yes'/>   (the services the session may use)
 *   <login account= password= show= ver= ads='chat,login,roster'/>   signs in (ads: the advert ids last seen)
 *   <presence type='available'/>          online again once the configuration came
 *   <presence show='|busy|away|iv' status=nickname/>   own status ("" = online)
 *   <presence to='msn.pica' type='subscribed'/>        answers the gateway's own request (nothing to do)
 *   <contact jid= op='add|accept|deny|remove|rmblk|block|unblock'/>
 *   <vcard nickname=/>                    own nickname
 *   <message to=jid type='chat'>text</message>
 *   <logout/>                             signs out
 *   <advisit from= dbid= sale=/>          a click on an advert
 *   <rooms/>                              the room list
 *   <join room=R/>  <leave room=R/>       enters / leaves room R (R = id@cluster.pica; the nickname is
 *                                         the account's local part, the member id nick%id@cluster.pica)
 *   <groupchat to=R>text</groupchat>      a message to the room
 *   <kick jid=member reason= ban='0|1'/>  the room's owner removes (bans) a member
 *   <addmember room=R jid=address/>      the room's owner adds an account to the room as a member
 *   anything else is ignored.
 * Pica's portal pages: binary POST /zwp (picaPage); its registration, form-encoded: /regdisp,
 * /regdisp/mobile, /regdisp/register (picaRegistration).
 * REPLY: <jabber> with pica's stanzas (pica/StanzaHandler; attributes single-quoted):
 *   <iq type='error'><error code='401'>Wrong account or password</error></iq>
 *   sign-in: <iq type='result' from=OWN@msn.pica to=OWN@gateway.example><query xmlns='vcard-temp'><NICKNAME/></query></iq>
 *     <message from='msn.pica'><x xmlns='jabber:x:roster'><item jid name gbcode [subscription='block']/></x></message>
 *     <iq type='result' id=''><x xmlns='jabber:x:config'/></iq>, then the contacts' presence
 *   <presence from [type='unavailable'] to><show>busy|away|iv</show><status>nickname</status><gbcode/></presence>
 *     (no show = online; from the own id: own status; from msn.pica, unavailable: the session ended)
 *   <iq type='get'><query xmlns='jabber:iq:msnauth'><item jid name subscription='ask'/></query></iq>   a contact request
 *   <iq type='set'><query xmlns='jabber:iq:roster'><item jid subscription='remove|rmblk|block|unblock|normal'/></query></iq>
 *     (normal: the contact just added, after its jabber:x:roster item)
 *   <iq type='set'><query xmlns='vcard-temp'><NICKNAME/></query></iq>   own nickname changed
 *   <message from type='chat|error' to><body/><x xmlns='jabber:x:delay' stamp/></message>
 *   with the sign-in: <iq type='set'><query xmlns='pica:channel'><channel jid name group icon>
 *       <link type='wap' name url/></channel></query></iq>   the channels (pica's channel list)
 *   rooms: <iq type='result' id='rooms'><query xmlns='pica:cluster:roomlist'><item jid name/></query></iq>
 *     <presence from=nick%R to=nick@gateway.example [type='unavailable|error']><role>owner|member</role>
 *       <speak>yes</speak><name/><imid>address</imid></presence>   (own entry first, then the others)
 *     <message from=nick%R type='groupchat' name><body/></message>
 *     <iq type='set'><query xmlns='pica:cluster:role'><item role='none|blacklist' reason/></query></iq>
 *     <iq type='set'><query xmlns='pica:cluster:join'><item jid=R name subscription='member'/></query></iq>
 *       (to an account the owner added to room R, then and at its later sign-ins)
 *   after </jabber>, once a session signed in: <ad><item type='chat-header-ad|login-prog-ad|roster-footer-ad'
 *       id action target param0 dbid sale><text/><media src alt/></item></ad>   (ids above those seen)
 *
 * DATA FILE: one record a line, fields separated by '|', '#' starts a comment.
 *   service|<jid>                                 the server's own address (AppConstants.serviceJid)
 *   domain|<@domain>                              domain a registered account without '@' gets
 *   features|<hex mask>                           features offered (bits 6-9, core.MessengerController)
 *   cell|<key>|<pos>|<state>|<title>|<extra>|<name>|<flags>   grid item (key: AppConstants *Key
 *                                                 values; flags: 1st '1' = the page keeps bookmarks)
 *   account|<address>|<password>|<nickname>|<personal message>
 *   group|<owner>|<id>|<name>
 *   contact|<owner>|<address>|<group id>|<blocked 0/1>|<local name>
 *   coupon|<id>|<name>|<details>|<expiry yyyyMMddTHHmmss>   a coupon that can be had (class Coupons)
 *   holds|<owner>|<coupon id>                     a coupon an account holds
 *   ad|<type>|<id>|<wap|zwp|tel|sms>|<target>|<sms text>|<dbid>|<sale>|<text>   an ad (class Ads)
 *   config|<name>|<value>                         session value handed out at login (space: page of a
 *                                                 contact's space, %s = address; info; home)
 *   portal|<url>                                  pica's portal start page, opened after sign-in
 *   upgrade|<version>|<url>                       pica clients below that version are offered url
 *   picaad|<type>|<id>|<action wap/zwp/tel/sms>|<target>|<param0>|<text>|<dbid>|<sale>|<media src>
 *                                                 a plain advert stand-in for pica (no targeting)
 *   room|<id>|<name>|<owner>                      a chat room for pica (id@cluster.pica)
 *   channel|<id>|<name>|<group>|<icon>|<link type>|<link name>|<url>   one link of a pica channel
 * Presence flows between two accounts when each has the other as a contact and neither blocks.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gateway {

    static class Entry {
        String group = "0", localName = "";
    }

    static class Account {
        String address, password, nick, impresa = "", show;
        int vcardVersion = 1;
        Map<String, Entry> roster = new LinkedHashMap<>();
        Map<String, String> groups = new LinkedHashMap<>();
        Set<String> blocked = new HashSet<>();
        Set<String> marks = new LinkedHashSet<>();
        Map<String, String> chatTokens = new HashMap<>();   // peer address -> this account's token for the chat
        List<String> inbox = new ArrayList<>();   // stanzas waiting for the next poll
        Session session;
        boolean online() { return session != null && show != null; }
    }

    static class Session {
        String sid;
        Account account;
        List<String> outbox = new ArrayList<>();
        long lastPoll = System.currentTimeMillis();
    }

    static String service = "service@chat.example", domain = "@msn.cn";
    static String features = "";
    static List<String> cells = new ArrayList<>();
    static Map<String, Account> accounts = new LinkedHashMap<>();
    static Map<String, Session> sessions = new HashMap<>();
    static int nextSid = 1;
    static Map<String, String> config = new LinkedHashMap<>();
    /** Multi-party conversations: each member and its own token for the conversation. */
    static List<Map<Account, String>> rooms = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String ports = args.length > 0 ? args[0] : "22246,8082";
        load(args.length > 1 ? args[1] : "stubs/gateway-data.txt");
        for (String port : ports.split(",")) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
            server.createContext("/", Gateway::handle);
            server.start();
            System.out.println("gateway listening on 127.0.0.1:" + port);
        }
    }

    static void load(String file) throws Exception {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = (line + "|||||").split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "service": service = f[1]; break;
                case "domain": domain = f[1]; break;
                case "features": features = f[1]; break;
                case "portal": picaPortal = f[1]; break;
                case "upgrade": picaUpgrade = new String[] {f[1], f[2]}; break;
                case "cell":
                    cells.add(tag("cell", "key", f[1], "pos", f[2], "name", f[6], "extra", f[5], "state", f[3],
                            "title", f[4], "alt", f[6], "order", f[7]) + "</cell>");
                    break;
                case "account": {
                    Account a = new Account();
                    a.address = f[1]; a.password = f[2]; a.nick = f[3]; a.impresa = f[4];
                    accounts.put(a.address, a);
                    break;
                }
                case "group": accounts.get(f[1]).groups.put(f[2], f[3]); break;
                case "coupon": case "holds": Coupons.load(f); break;
                case "ad": Ads.ads.add(f); break;
                case "picaad": ads.add(f); break;
                case "channel": channels.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
                case "room": picaRooms.put(f[1] + "@" + CLUSTER, new Room(f[2], f[3])); break;
                case "contact": {
                    Entry e = new Entry();
                    e.group = f[3].isEmpty() ? "0" : f[3];
                    e.localName = f[5];
                    accounts.get(f[1]).roster.put(f[2], e);
                    if (f[4].equals("1")) accounts.get(f[1]).blocked.add(f[2]);
                    break;
                }
                case "config": config.put(f[1], f[2]); break;
                default: throw new IllegalArgumentException("bad data line: " + line);
            }
        }
    }

    static void handle(HttpExchange x) {
        if (picaPage(x)) return;
        try {
            if (Pages.serve(x)) return;
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "";
            int status = 200;
            if (x.getRequestURI().getPath().equals("/advjava")) {
                reply = "";
            } else if (x.getRequestURI().getPath().equals("/pica")) {
                synchronized (Gateway.class) { reply = picaProcess(body); }
            } else if (x.getRequestURI().getPath().startsWith("/regdisp")) {
                synchronized (Gateway.class) { reply = picaRegistration(x.getRequestURI().getPath(), body); }
            } else if (x.getRequestMethod().equals("POST")) {
                synchronized (Gateway.class) {
                    reply = process(body);
                }
            } else {
                status = 404;
            }
            System.out.println("<< " + body + "\n>> " + reply);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
            x.close();
        }
    }

    static final Pattern ROOT = Pattern.compile("^\\s*<jabber(?:\\s+sid='([^']*)')?\\s*/?>");
    static final Pattern ELEMENT = Pattern.compile("<(\\w+)((?:\\s+[\\w:]+='[^']*')*)\\s*(?:/>|>([^<]*)</\\1>)");
    static final Pattern ATTR = Pattern.compile("([\\w:]+)='([^']*)'");

    /** Handles one POST: every element in order, then whatever is queued for the session. */
    static String process(String body) {
        expireSessions();
        Matcher root = ROOT.matcher(body);
        if (!root.find()) return "<jabber></jabber>";
        Session s = root.group(1) == null ? null : sessions.get(root.group(1));
        StringBuilder out = new StringBuilder("<jabber>");
        if (root.group(1) != null && s == null) {
            return out.append(presence(service, "unavailable", null)).append("</jabber>").toString();
        }
        if (s != null) s.lastPoll = System.currentTimeMillis();
        Matcher m = ELEMENT.matcher(body.substring(root.end()));
        while (m.find()) {
            Map<String, String> a = new HashMap<>();
            Matcher am = ATTR.matcher(m.group(2));
            while (am.find()) a.put(am.group(1), unescape(am.group(2)));
            String text = m.group(3) == null ? "" : unescape(m.group(3));
            s = request(m.group(1), a, text, s, out);
        }
        if (s != null) {
            for (String st : s.outbox) out.append(st);
            s.outbox.clear();
            if (s.account != null && s.account.session == s) {
                for (String st : s.account.inbox) out.append(st);
                s.account.inbox.clear();
            }
        }
        return out.append("</jabber>").toString();
    }

    // ---- Program 3 (pica): its network thread (pica/LoaderThread) posts to /pica; format at the top ----

    static final Pattern PICA_ROOT = Pattern.compile("^\\s*<pica(?:\\s+sid='([^']*)')?\\s*/?>");
    static final Pattern START = Pattern.compile("^<(\\w+)((?:\\s+[\\w:]+='[^']*')*)");
    static final Pattern ITEM = Pattern.compile("<item((?:\\s+[\\w:]+='[^']*')*)\\s*>");
    static final String PICA_HOST = "msn.pica", PICA_DOMAIN = "gateway.example";

    /** Handles one pica POST: every element in order, then whatever is queued, as pica's stanzas. */
    static String picaProcess(String body) {
        expireSessions();
        Matcher root = PICA_ROOT.matcher(body);
        StringBuilder out = new StringBuilder("<jabber>");
        if (!root.find()) return out.append("</jabber>").toString();
        Session s = root.group(1) == null ? null : sessions.get(root.group(1));
        if (root.group(1) != null && s == null) {
            return out.append(tag("presence", "from", PICA_HOST, "type", "unavailable", "to", PICA_DOMAIN)).append("</presence></jabber>").toString();
        }
        if (s != null) s.lastPoll = System.currentTimeMillis();
        Matcher m = ELEMENT.matcher(body.substring(root.end()));
        while (m.find()) {
            s = picaRequest(m.group(1), attributes(m.group(2)), m.group(3) == null ? "" : unescape(m.group(3)), s, out);
        }
        if (s != null) {
            List<String> queued = new ArrayList<>(s.outbox);
            s.outbox.clear();
            if (s.account != null && s.account.session == s) {
                queued.addAll(s.account.inbox);
                s.account.inbox.clear();
            }
            for (String st : queued) out.append(picaStanza(s.account, st));
            out.append(String.join("", roomOutbox.getOrDefault(s, new ArrayList<>()))); roomOutbox.remove(s);
        }
        return out.append("</jabber>").append(picaAds(s)).toString();
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> a = new HashMap<>();
        Matcher am = ATTR.matcher(text);
        while (am.find()) a.put(am.group(1), unescape(am.group(2)));
        return a;
    }

    /** One pica request element, carried out through program 1's requests where they match. */
    static Session picaRequest(String name, Map<String, String> a, String text, Session s, StringBuilder out) {
        StringBuilder unused = new StringBuilder();   // program 1's answers; pica gets its own
        if (name.equals("open")) {
            s = new Session();
            s.sid = "s" + nextSid++;
            sessions.put(s.sid, s);
            // the result iq from the gateway's domain starts the sign-in; StanzaHandler reads no further
            out.append("<sid>").append(s.sid).append("</sid>")
               .append(tag("iq", "type", "result", "from", "dispatch@" + PICA_DOMAIN, "to", s.sid + "@" + PICA_DOMAIN)).append("</iq>")
               .append("<services rooms='yes'/>");
            picaAnnounce(a.getOrDefault("ver", ""), out);
            return s;
        }
        if (name.equals("login")) {
            Account me = accounts.get(a.getOrDefault("account", ""));
            s = login(a, s, unused);
            if (s != null) adsSeen.put(s.sid, a.getOrDefault("ads", ""));
            if (me == null || s.account != me) {
                out.append("<iq type='error'><error code='401'>Wrong account or password</error></iq>");
                return s;
            }
            picaChannels(s);
            for (Map.Entry<String, Room> r : picaRooms.entrySet()) if (r.getValue().added.contains(me.address)) roomPush(s, memberJoin(r.getKey(), r.getValue()));
            String to = picaJid(me.address, PICA_DOMAIN);
            // the own vcard first: StanzaHandler.finishLogin shows the contact list the rest goes into
            out.append(tag("iq", "type", "result", "from", picaJid(me.address, PICA_HOST), "to", to))
               .append("<query xmlns='vcard-temp'><NICKNAME>").append(esc(me.nick)).append("</NICKNAME></query></iq>");
            out.append(tag("message", "from", PICA_HOST, "to", to)).append("<x xmlns='jabber:x:roster'>");
            for (String c : me.roster.keySet()) out.append(picaItem(me, c));
            out.append("</x></message><iq type='result' id=''><x xmlns='jabber:x:config'><room_groupname>Rooms</room_groupname></x></iq>");
            for (String c : me.roster.keySet()) {
                Account other = accounts.get(c);
                if (other != null && visible(other) && watchers(other).contains(me)) out.append(picaStanza(me, presenceOf(other)));
            }
            return s;
        }
        Account me = s == null ? null : s.account;
        if (me == null) return s;
        Map<String, String> p1 = new HashMap<>();
        switch (name) {
            case "presence":
                if (a.containsKey("to")) break;   // the answer to the gateway's own subscription request
                String show = a.getOrDefault("show", "");
                p1.put("show", show.isEmpty() ? "online" : show);
                request("status", p1, "", s, unused);
                out.append(picaStanza(me, presence(service, null, me.show)));
                break;
            case "logout":
                request("logout", p1, "", s, unused);
                out.append(tag("presence", "from", PICA_HOST, "type", "unavailable", "to", picaJid(me.address, PICA_DOMAIN))).append("</presence>");
                return null;
            case "message":
                p1.put("to", picaAddress(a.getOrDefault("to", "")));
                request("message", p1, text, s, unused);
                break;
            case "contact":
                String op = a.getOrDefault("op", "");
                p1.put("jid", picaAddress(a.getOrDefault("jid", "")));
                p1.put("op", op.equals("remove") ? "delete" : op);
                request("contact", p1, "", s, unused);
                break;
            case "vcard":
                p1.put("nickname", a.getOrDefault("nickname", ""));
                request("vcard", p1, "", s, unused);
                out.append("<iq type='set'><query xmlns='vcard-temp'><NICKNAME>").append(esc(me.nick)).append("</NICKNAME></query></iq>");
                break;
            case "advisit": picaAdvisit(a); break;
            case "rooms": picaRoomList(out); break;
            case "join": picaJoin(s, a.getOrDefault("room", ""), out); break;
            case "leave": picaLeave(s, a.getOrDefault("room", ""), out); break;
            case "groupchat": picaGroupchat(s, a.getOrDefault("to", ""), text); break;
            case "kick": picaKick(s, a.getOrDefault("jid", ""), a.getOrDefault("reason", ""), "1".equals(a.get("ban")), out); break;
            case "addmember": picaAddMember(s, a.getOrDefault("room", ""), a.getOrDefault("jid", ""), out); break;
            default:
                break;   // requests for features this stand-in does not serve to pica
        }
        return s;
    }

    static String picaPortal = null;
    static String[] picaUpgrade = null;   // {version, download url}

    /** What the open reply tells pica besides: the portal's start page, a newer version below which to upgrade. */
    static void picaAnnounce(String version, StringBuilder out) {
        if (picaPortal != null) out.append(tag("portal", "home", picaPortal)).append("</portal>");
        if (picaUpgrade != null && version.compareTo(picaUpgrade[0]) < 0) out.append(tag("upgrade", "url", picaUpgrade[1])).append("</upgrade>");
    }

    /**
     * Pica's registration (AccountForm, form-encoded): /regdisp names the two addresses below; the
     * mobile one answers the phone number it knows (none here); the register one takes
     * msnid=&password=&version=&source= and creates the account as program 1's <register/> does.
     */
    static String picaRegistration(String path, String body) {
        String base = "http://register.example:8082/regdisp";
        if (path.equals("/regdisp")) return "GETMOBILEURL=" + base + "/mobile||REGURL=" + base + "/register";
        if (path.equals("/regdisp/mobile")) return "mobile=";
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.indexOf('=') > 0) form.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Map<String, String> a = new HashMap<>();
        a.put("account", form.getOrDefault("msnid", ""));
        a.put("password", form.getOrDefault("password", ""));
        StringBuilder out = new StringBuilder();
        request("register", a, "", null, out);
        boolean made = out.indexOf("type='result'") >= 0;
        return "resultcode=" + (made ? "3000" : "3001") + ";DESC=" + unescape(out.toString().replaceAll("<[^>]*>", ""));
    }

    /**
     * Pica's portal (pica/ProjectFile, posted by LoaderThread.sendRecord to /zwp as text/xml): the
     * same binary records and page files as program 1's page channel, served by class Pages.
     * Returns false for any other request.
     */
    static boolean picaPage(HttpExchange x) {
        if (!x.getRequestURI().getPath().equals("/zwp")) return false;
        try {
            byte[] out = Pages.page(x, new java.io.DataInputStream(new java.io.ByteArrayInputStream(x.getRequestBody().readAllBytes())));
            x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
            x.close();
        }
        return true;
    }

    /** A roster item as pica's jabber:x:roster carries it; only a blocked contact has a subscription. */
    static String picaItem(Account me, String c) {
        Account other = accounts.get(c);
        String nick = other == null ? c : other.nick;
        return tag("item", "jid", picaJid(c, PICA_HOST), "name", nick, "gbcode", hex(nick), "subscription",
                me.blocked.contains(c) ? "block" : null) + "</item>";
    }

    /** One stanza queued in program 1's form (see REPLY), as pica reads it; "" where pica has none. */
    static String picaStanza(Account me, String st) {
        String to = me == null ? PICA_DOMAIN : picaJid(me.address, PICA_DOMAIN);
        Matcher m = START.matcher(st);
        if (!m.find()) return "";
        Map<String, String> a = attributes(m.group(2));
        String from = a.getOrDefault("from", ""), type = a.get("type");
        switch (m.group(1)) {
            case "presence": {
                String show = child(st, "show");
                show = show.equals("onthephone") ? "busy" : show.equals("berightback") || show.equals("outtolunch") ? "away" : show;
                show = show.isEmpty() || show.equals("online") ? "" : "<show>" + show + "</show>";
                if (from.equals(service)) {   // the own status
                    if (me == null) return "";
                    return tag("presence", "from", picaJid(me.address, PICA_HOST), "to", to) + show + "<status>" + esc(me.nick) + "</status></presence>";
                }
                if ("subscribe".equals(type)) {
                    return tag("iq", "type", "get", "to", to) + "<query xmlns='jabber:iq:msnauth'>" + tag("item", "jid", picaJid(from, PICA_HOST),
                            "name", unescape(child(st, "name")), "subscription", "ask") + "</item></query></iq>";
                }
                return tag("presence", "from", picaJid(from, PICA_HOST), "type", type, "to", to) + show
                        + (type == null ? "<status>" + child(st, "name") + "</status><gbcode>" + child(st, "gbcode") + "</gbcode>" : "") + "</presence>";
            }
            case "message":
                return tag("message", "from", picaJid(from, PICA_HOST), "type", "error".equals(type) ? "error" : "chat", "to", to)
                        + st.substring(m.end() + 1);
            case "iq": {
                if (st.contains("<error code='1600'>")) {   // signed in elsewhere
                    return tag("presence", "from", PICA_HOST, "type", "unavailable", "to", to) + "</presence>";
                }
                if (!st.contains("jabber:iq:roster")) return "";
                StringBuilder added = new StringBuilder(), changed = new StringBuilder();
                Matcher im = ITEM.matcher(st);
                while (im.find()) {
                    Map<String, String> i = attributes(im.group(1));
                    String jid = i.getOrDefault("jid", ""), op = i.getOrDefault("op", "");
                    if ("new".equals(i.get("action"))) {
                        if (me != null && me.roster.containsKey(jid)) added.append(picaItem(me, jid));
                        // an added contact is answered "normal" as well, which pica confirms with a notice
                        if (op.equals("add")) changed.append(tag("item", "jid", picaJid(jid, PICA_HOST), "subscription", "normal")).append("</item>");
                    } else if (!op.equals("modify")) {
                        changed.append(tag("item", "jid", picaJid(jid, PICA_HOST), "subscription", op.equals("delete") ? "remove" : op)).append("</item>");
                    }
                }
                return (added.length() == 0 ? "" : tag("message", "from", PICA_HOST, "to", to) + "<x xmlns='jabber:x:roster'>" + added + "</x></message>")
                        + (changed.length() == 0 ? "" : "<iq type='set'><query xmlns='jabber:iq:roster'>" + changed + "</query></iq>");
            }
            default:
                return "";
        }
    }

    // ---- Advert stand-in for pica: plain adverts from the data file, no targeting ----

    static List<String[]> ads = new ArrayList<>();
    static Set<String> adsServed = new HashSet<>();   // sessions that got their adverts

    /**
     * The <ad> element that follows a signed-in session's first reply: each advert newer (a higher
     * id) than the one the client last saw of its type (<login ads='chat,login,roster'/>).
     */
    static String picaAds(Session s) {
        if (s == null || s.account == null || !adsServed.add(s.sid)) return "";
        String[] seen = (adsSeen.getOrDefault(s.sid, "") + ",,,").split(",", -1);
        StringBuilder items = new StringBuilder();
        for (String[] f : ads) {
            int slot = f[1].equals("chat-header-ad") ? 0 : f[1].equals("login-prog-ad") ? 1 : 2;
            if (Integer.parseInt(f[2]) <= (seen[slot].matches("\\d+") ? Integer.parseInt(seen[slot]) : 0)) continue;
            items.append(tag("item", "type", f[1], "id", f[2], "action", f[3], "target", f[4], "param0", f[5].replace("%USERID%", s.account.address), "dbid", f[7], "sale", f[8]))
                 .append("<text>").append(esc(f[6])).append("</text>").append(tag("media", "src", f[9], "alt", f[6])).append("</media></item>");
        }
        return items.length() == 0 ? "" : "<ad>" + items + "</ad>";
    }

    static Map<String, String> adsSeen = new HashMap<>();

    /** A click on an advert (<advisit from dbid sale/>): counted per advert. */
    static Map<String, Integer> adVisits = new HashMap<>();

    static void picaAdvisit(Map<String, String> a) {
        adVisits.merge(a.getOrDefault("dbid", ""), 1, Integer::sum);
        System.out.println("advisit " + a.getOrDefault("from", "") + " " + a.getOrDefault("dbid", "") + " " + a.getOrDefault("sale", "")
                + " (" + adVisits.get(a.getOrDefault("dbid", "")) + ")");
    }

    // ---- Channels for pica (its channel list: WAP links opened through the phone's browser) ----

    /** Channel id -> its data lines: channel|id|name|group|icon|link type|link name|url. */
    static Map<String, List<String[]>> channels = new LinkedHashMap<>();

    /** Sends a session that signed in the channels with their links (pica:channel). */
    static void picaChannels(Session s) {
        if (channels.isEmpty()) return;
        StringBuilder q = new StringBuilder("<iq type='set'><query xmlns='pica:channel'>");
        for (Map.Entry<String, List<String[]>> c : channels.entrySet()) {
            String[] f = c.getValue().get(0);
            q.append(tag("channel", "jid", c.getKey(), "name", f[2], "group", f[3], "icon", f[4]));
            for (String[] l : c.getValue()) q.append(tag("link", "type", l[5], "name", l[6], "url", l[7])).append("</link>");
            q.append("</channel>");
        }
        roomPush(s, q.append("</query></iq>").toString());
    }

    // ---- Chat rooms for pica (ids room@cluster.pica, members nick%room@cluster.pica), in memory ----

    static final String CLUSTER = "cluster.pica";

    static class Room {
        String name, owner;   // owner: the account that may remove and ban members
        Map<String, Session> members = new LinkedHashMap<>();   // nick -> session, in order of entry
        Set<String> banned = new HashSet<>();
        Set<String> added = new HashSet<>();   // accounts the owner made members
        Room(String name, String owner) { this.name = name; this.owner = owner; }
    }

    static Map<String, Room> picaRooms = new LinkedHashMap<>();
    /** Room stanzas waiting for a session's next poll, already in pica's form. */
    static Map<Session, List<String>> roomOutbox = new HashMap<>();

    /** The room list (<rooms/>): each room's id and name. */
    static void picaRoomList(StringBuilder out) {
        out.append("<iq type='result' id='rooms'><query xmlns='pica:cluster:roomlist'>");
        for (Map.Entry<String, Room> r : picaRooms.entrySet()) out.append(tag("item", "jid", r.getKey(), "name", r.getValue().name)).append("</item>");
        out.append("</query></iq>");
    }

    /** A room member's nickname: the local part of the account. */
    static String nick(Session s) {
        return s.account.address.substring(0, s.account.address.indexOf('@'));
    }

    /** The presence of member m in room id, as sent to session to (its own entry when to == m). */
    static String memberPresence(String id, Room room, Session m, Session to, String type) {
        String p = tag("presence", "from", nick(m) + "%" + id, "type", type, "to", nick(to) + "@" + PICA_DOMAIN);
        if (type == null) {
            p += "<role>" + (m.account.address.equals(room.owner) ? "owner" : "member") + "</role><speak>yes</speak><name>" + esc(m.account.nick)
                    + "</name><imid>" + esc(m.account.address) + "</imid>";
        }
        return p + "</presence>";
    }

    static void roomPush(Session to, String stanza) {
        roomOutbox.computeIfAbsent(to, k -> new ArrayList<>()).add(stanza);
    }

    /**
     * Enters a room (<join room=/>): the newcomer gets its own presence, then every member's; each
     * member gets its own again (pica takes members only after its own entry), then the newcomer's.
     */
    static void picaJoin(Session s, String id, StringBuilder out) {
        Room room = picaRooms.get(id);
        if (room == null || room.banned.contains(s.account.address)) {
            out.append(tag("presence", "from", id, "type", "error", "to", nick(s) + "@" + PICA_DOMAIN)).append("<error code='403'>")
               .append(room == null ? "No such room" : "You are banned from this room").append("</error></presence>");
            return;
        }
        room.members.put(nick(s), s);
        out.append(memberPresence(id, room, s, s, null));
        for (Session m : room.members.values()) {
            if (m == s) continue;
            out.append(memberPresence(id, room, m, s, null));
            roomPush(m, memberPresence(id, room, m, m, null) + memberPresence(id, room, s, m, null));
        }
    }

    /** Leaves a room (<leave room=/>): everyone, the leaver too, gets its unavailable presence. */
    static void picaLeave(Session s, String id, StringBuilder out) {
        Room room = picaRooms.get(id);
        if (room == null || room.members.remove(nick(s)) != s) return;
        out.append(memberPresence(id, room, s, s, "unavailable"));
        for (Session m : room.members.values()) roomPush(m, memberPresence(id, room, s, m, "unavailable"));
    }

    /** A room message (<groupchat to=room>text</groupchat>), passed to the other members. */
    static void picaGroupchat(Session s, String id, String text) {
        Room room = picaRooms.get(id);
        if (room == null || room.members.get(nick(s)) != s) return;
        for (Session m : room.members.values()) {
            if (m != s) roomPush(m, tag("message", "from", nick(s) + "%" + id, "type", "groupchat", "name", s.account.nick,
                    "to", nick(m) + "@" + PICA_DOMAIN) + "<body>" + esc(text) + "</body></message>");
        }
    }

    /**
     * The room owner removes (or bans) a member (<kick jid=nick%room@cluster.pica reason= ban=/>): the
     * member gets its unavailable presence and the role with the reason, the others its departure.
     */
    static void picaKick(Session s, String jid, String reason, boolean ban, StringBuilder out) {
        String id = jid.substring(jid.indexOf('%') + 1);
        Room room = ownedRoom(s, id, out);
        if (room == null) return;
        Session m = room.members.remove(jid.substring(0, jid.indexOf('%')));
        if (m == null) return;
        if (ban) room.banned.add(m.account.address);
        roomPush(m, memberPresence(id, room, m, m, "unavailable") + "<iq type='set'><query xmlns='pica:cluster:role'>"
                + tag("item", "role", ban ? "blacklist" : "none", "reason", reason) + "</item></query></iq>");
        for (Session o : room.members.values()) roomPush(o, memberPresence(id, room, m, o, "unavailable"));
    }

    /** Room id when the session's account owns it; otherwise null, with the error answered. */
    static Room ownedRoom(Session s, String id, StringBuilder out) {
        Room room = picaRooms.get(id);
        if (room != null && s.account.address.equals(room.owner)) return room;
        out.append("<iq type='error'><error code='405'>Only the room owner may do that</error></iq>");
        return null;
    }

    /** The room owner adds an account (<addmember room= jid=/>): kept in the room, and told so if signed in. */
    static void picaAddMember(Session s, String id, String jid, StringBuilder out) {
        Room room = ownedRoom(s, id, out);
        if (room == null) return;
        Account member = accounts.get(jid.indexOf('%') > 0 ? picaAddress(jid) : jid);
        if (member == null) return;
        room.added.add(member.address);
        if (member.session != null) roomPush(member.session, memberJoin(id, room));
    }

    /** Tells an account it was made a member of room id (pica's Rooms group takes the room). */
    static String memberJoin(String id, Room room) {
        return "<iq type='set'><query xmlns='pica:cluster:join'>" + tag("item", "jid", id, "name", room.name, "subscription", "member")
                + "</item></query></iq>";
    }

    /** The escaped text of the first child element of that name, or "". */
    static String child(String st, String name) {
        int start = st.indexOf("<" + name + ">"), end = st.indexOf("</" + name + ">");
        return start < 0 || end < start ? "" : st.substring(start + name.length() + 2, end);
    }

    /** bob@msn.cn as pica names it: bob%msn.cn@host. */
    static String picaJid(String address, String host) {
        return address.replace('@', '%') + "@" + host;
    }

    /** The address behind a pica id (bob%msn.cn@msn.pica, or @gateway.example as pica writes some). */
    static String picaAddress(String jid) {
        return (jid.lastIndexOf('@') > 0 ? jid.substring(0, jid.lastIndexOf('@')) : jid).replace('%', '@');
    }

    /** One request element; returns the session, which connect/session/logout may change. */
    static Session request(String name, Map<String, String> a, String text, Session s, StringBuilder out) {
        Account me = s == null ? null : s.account;
        switch (name) {
            case "connect": {
                // The cells are sent only to a client whose stored grid version differs.
                String version = String.valueOf(cells.hashCode() & 0x7fffffff);
                out.append("<grid ver='" + version + "' count='" + cells.size() + "'>");
                if (!version.equals(a.get("ver"))) cells.forEach(out::append);
                out.append("</grid>");
                out.append(Pages.config()).append(Ads.of("grid-ad"));
            }
                return s;
            case "session": {
                s = new Session();
                s.sid = "s" + nextSid++;
                sessions.put(s.sid, s);
                out.append("<sid>").append(s.sid).append("</sid>")
                   .append("<iq type='result' id=''><x xmlns='jabber:x:config'><pica>").append(s.sid)
                   .append("@pica</pica>").append("<mask>").append(esc(features)).append("</mask></x></iq>").append(tag("presence", "from", s.sid + "@pica/pica")).append("</presence>");
                return s;
            }
            case "login":
                return login(a, s, out);
            case "register": {
                String addr = a.getOrDefault("account", "");
                if (addr.indexOf('@') < 0) addr += domain;
                if (accounts.containsKey(addr)) {
                    out.append("<iq type='error' id='register'><error code='409'>").append(esc("Account " + addr + " already exists"))
                       .append("</error></iq>");
                } else {
                    Account n = new Account();
                    n.address = addr; n.password = a.getOrDefault("password", ""); n.nick = addr.substring(0, addr.indexOf('@'));
                    accounts.put(addr, n);
                    out.append("<iq type='result' id='register'><status>").append(esc("Account " + addr + " registered"))
                       .append("</status></iq>");
                }
                return s;
            }
            case "coupon":
                Coupons.request(a, out);
                return s;
            case "logout":
                if (s != null) {
                    signOut(s);
                    s = null;
                }
                out.append(presence(service, "unavailable", null));
                return s;
        }
        if (me == null) return s;   // the rest needs a signed-in session
        switch (name) {
            case "status":
                me.show = a.getOrDefault("show", "online");
                broadcast(me);
                out.append(presence(service, null, me.show));
                break;
            case "vcard": {
                StringBuilder changed = new StringBuilder();
                if (a.containsKey("nickname")) { me.nick = a.get("nickname"); changed.append("<name>").append(esc(me.nick)).append("</name>"); }
                if (a.containsKey("impresa")) { me.impresa = a.get("impresa"); changed.append("<status>").append(esc(me.impresa)).append("</status>"); }
                me.vcardVersion++;
                out.append(vcard(me, a.containsKey("nickname"), a.containsKey("impresa")));
                for (Account w : watchers(me)) push(w, tag("presence", "from", me.address) + showOf(me) + changed + "</presence>");
                break;
            }
            case "contact":
                contact(me, a.getOrDefault("jid", ""), a.getOrDefault("op", ""), a.get("localname"));
                break;
            case "invite": invite(me, a); break;
            case "leave": leave(me, a.getOrDefault("token", "")); break;
            case "mark": me.marks.add(a.getOrDefault("jid", "")); break;
            case "message": {
                String to = a.getOrDefault("to", "");
                Account r = accounts.get(to);
                if (to.isEmpty()) { groupMessage(me, a.getOrDefault("token", ""), text); break; }
                if (r == null) {
                    out.append(tag("message", "from", to, "token", a.get("token"), "type", "error")).append("<body>").append(esc(text))
                       .append("</body><error code='404'>").append(esc("No such account: " + to)).append("</error></message>");
                } else if (!r.blocked.contains(me.address)) {
                    chatToken(me, r, a.get("token"));
                    String stamp = r.session == null || r.session.account != r
                            ? "<x xmlns='jabber:x:delay' stamp='" + new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format(new Date()) + "'/>" : "";
                    r.inbox.add(tag("message", "from", me.address, "token", a.get("token"), "type", a.get("type"))
                            + "<body>" + esc(text) + "</body>" + stamp + "</message>");
                }
                break;
            }
            default:
                break;   // requests for features this stand-in does not serve
        }
        return s;
    }

    static Session login(Map<String, String> a, Session s, StringBuilder out) {
        Account me = accounts.get(a.getOrDefault("account", ""));
        if (me == null || !me.password.equals(a.getOrDefault("password", ""))) {
            out.append("<iq type='error' id='login'><error code='401'>Wrong account or password</error></iq>");
            return s;
        }
        if (s == null) {
            s = new Session();
            s.sid = "s" + nextSid++;
            sessions.put(s.sid, s);
            out.append("<sid>").append(s.sid).append("</sid>");
        }
        if (me.session != null && me.session != s) {
            Session old = me.session;
            old.outbox.add("<iq type='error' id='login'><error code='1600'>Signed in from another place</error></iq>");
            old.account = null;
        }
        s.account = me;
        me.session = s;
        me.show = a.getOrDefault("show", "online");
        out.append(Coupons.config(me)).append(Ads.of("chat-header-ad")).append(Ads.of("roster-footer-ad"));
        config(out);
        out.append(vcard(me, true, true)).append("<iq type='set'><query xmlns='jabber:iq:roster'>");
        for (Map.Entry<String, String> g : me.groups.entrySet()) {
            // "updated": the client files a group it has not stored yet, and keeps one it has
            out.append(tag("group", "id", g.getKey(), "name", g.getValue(), "gbcode", hex(g.getValue()), "action", "updated")).append("</group>");
        }
        // contacts of no group (group id 0) are filed under the ungrouped group, which every roster has
        if (!me.groups.containsKey("0")) out.append(tag("group", "id", "0", "name", "Other contacts", "gbcode", hex("Other contacts"), "action", "updated")).append("</group>");
        for (String c : me.roster.keySet()) out.append(item(me, c, null, "new"));
        out.append("</query></iq>");
        for (String c : me.roster.keySet()) {
            Account other = accounts.get(c);
            if (other != null && visible(other) && watchers(other).contains(me)) out.append(presenceOf(other));
        }
        broadcast(me);
        return s;
    }

    static void contact(Account me, String jid, String op, String localName) {
        Account other = accounts.get(jid);
        Entry e = me.roster.get(jid);
        switch (op) {
            case "add":
                if (e == null) me.roster.put(jid, new Entry());
                push(me, roster(item(me, jid, "add", "new")));
                if (other != null && !other.blocked.contains(me.address)) {
                    if (!other.roster.containsKey(me.address)) {
                        other.inbox.add(tag("presence", "from", me.address, "type", "subscribe") + "<name>" + esc(me.nick) + "</name></presence>");
                    } else {
                        exchange(me, other);
                    }
                }
                break;
            case "accept":
                if (e == null) me.roster.put(jid, new Entry());
                push(me, roster(item(me, jid, null, "new")));
                if (other != null) exchange(me, other);
                break;
            case "delete":
            case "rmblk": {
                boolean saw = other != null && watchers(me).contains(other);
                me.roster.remove(jid);
                if (op.equals("rmblk")) me.blocked.add(jid);
                push(me, roster(tag("item", "jid", jid, "op", op, "action", "deleted") + "</item>"));
                if (saw) push(other, presence(me.address, "unavailable", null));
                break;
            }
            case "block":
            case "unblock": {
                boolean saw = other != null && watchers(me).contains(other);
                if (op.equals("block")) me.blocked.add(jid); else me.blocked.remove(jid);
                push(me, roster(tag("item", "jid", jid, "op", op, "action", "updated", "block", op.equals("block") ? "1" : "0") + "</item>"));
                boolean sees = other != null && watchers(me).contains(other);
                if (saw && !sees) push(other, presence(me.address, "unavailable", null));
                if (sees && !saw) push(other, presenceOf(me));
                break;
            }
            case "modify":
                if (e != null && localName != null) {
                    e.localName = localName;
                    push(me, roster(tag("item", "jid", jid, "op", "modify", "action", "updated", "localname", localName,
                            "localgbcode", hex(localName)) + "</item>"));
                }
                break;
            case "deny":
                if (other != null) push(other, presence(me.address, "unsubscribed", null));
                break;
            default:
                break;
        }
    }

    /** The "config" lines of the data file, handed out at login. */
    static void config(StringBuilder out) {
        out.append("<iq type='result' id='config'><x xmlns='jabber:x:config'>");
        config.forEach((k, v) -> out.append("<").append(k).append(">").append(esc(v)).append("</").append(k).append(">"));
        out.append("</x></iq>");
    }

    /** Keeps the token each side of a one-to-one chat knows it by; the receiver's client takes the first one it gets. */
    static void chatToken(Account from, Account to, String token) {
        if (token == null) return;
        from.chatTokens.put(to.address, token);
        to.chatTokens.putIfAbsent(from.address, token);
    }

    static Map<Account, String> room(Account me, String token) {
        for (Map<Account, String> r : rooms) if (token.equals(r.get(me))) return r;
        return null;
    }

    static String members(String token, String type, Collection<Account> list) {
        StringBuilder b = new StringBuilder(tag("room", "token", token, "type", type));
        for (Account m : list) b.append(tag("member", "jid", m.address)).append("</member>");
        return b.append("</room>").toString();
    }

    /** Adds the listed accounts to the sender's conversation, made multi-party from a one-to-one chat if new. */
    static void invite(Account me, Map<String, String> a) {
        String token = a.getOrDefault("token", "");
        Map<Account, String> room = room(me, token);
        if (room == null) {
            room = new LinkedHashMap<>();
            room.put(me, token);
            Account peer = accounts.get(a.getOrDefault("jid", ""));
            if (peer != null) room.put(peer, peer.chatTokens.getOrDefault(me.address, token));
            rooms.add(room);
        }
        List<Account> added = new ArrayList<>();
        for (String jid : a.getOrDefault("with", "").split(",")) {
            Account m = accounts.get(jid);
            if (m != null && !room.containsKey(m) && !m.blocked.contains(me.address)) added.add(m);
        }
        if (added.isEmpty()) return;
        for (Map.Entry<Account, String> e : room.entrySet()) push(e.getKey(), members(e.getValue(), "enter", added));
        String id = "g" + nextSid++;   // the new members' token: unlike the clients' own "c-N", it cannot clash
        for (Account m : added) room.put(m, id);
        for (Account m : added) {
            List<Account> others = new ArrayList<>(room.keySet());
            others.remove(m);
            push(m, members(id, "enter", others));
        }
    }

    static void groupMessage(Account me, String token, String text) {
        Map<Account, String> room = room(me, token);
        if (room == null) return;
        for (Map.Entry<Account, String> e : room.entrySet()) {
            if (e.getKey() != me) push(e.getKey(), tag("message", "from", me.address, "token", e.getValue(), "type", "groupchat")
                    + "<body>" + esc(text) + "</body></message>");
        }
    }

    static void leave(Account me, String token) {
        Map<Account, String> room = room(me, token);
        if (room == null) return;
        room.remove(me);
        for (Map.Entry<Account, String> e : room.entrySet()) push(e.getKey(), members(e.getValue(), "leave", List.of(me)));
        if (room.size() < 2) rooms.remove(room);
    }

    /** Sends each of two accounts the other's presence, where it may be seen. */
    static void exchange(Account a, Account b) {
        if (watchers(a).contains(b)) push(b, presenceOf(a));
        if (watchers(b).contains(a)) push(a, presenceOf(b));
    }

    static String vcard(Account me, boolean nick, boolean impresa) {
        return "<iq type='result' id='vcard'><query xmlns='vcard-temp' ver='" + me.vcardVersion + "'>"
                + (nick ? "<NICKNAME>" + esc(me.nick) + "</NICKNAME>" : "")
                + (impresa ? "<IMPRESA>" + esc(me.impresa) + "</IMPRESA>" : "") + "</query></iq>";
    }

    static String roster(String items) {
        return "<iq type='set'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>";
    }

    /** The roster item for contact c of owner me. */
    static String item(Account me, String c, String op, String action) {
        Account other = accounts.get(c);
        Entry e = me.roster.get(c);
        String nick = other == null ? c : other.nick;
        String sub = other != null && other.roster.containsKey(me.address) ? "both" : "to";
        return tag("item", "jid", c, "name", nick, "subscription", sub, "gbcode", hex(nick), "group", e.group,
                "block", me.blocked.contains(c) ? "1" : "0", "localname", e.localName, "localgbcode", hex(e.localName),
                "impresa", other == null ? "" : other.impresa, "op", op, "action", action) + "</item>";
    }

    /** Accounts that see x's presence: each has the other as a contact, and x does not block them. */
    static List<Account> watchers(Account x) {
        List<Account> list = new ArrayList<>();
        for (String c : x.roster.keySet()) {
            Account v = accounts.get(c);
            if (v != null && v.roster.containsKey(x.address) && !x.blocked.contains(c)) list.add(v);
        }
        return list;
    }

    static boolean visible(Account x) {
        return x.online() && !x.show.equals("iv") && !x.show.equals("offline");
    }

    static String showOf(Account x) {
        return x.show == null || x.show.equals("online") ? "" : "<show>" + esc(x.show) + "</show>";
    }

    static String presenceOf(Account x) {
        if (!visible(x)) return presence(x.address, "unavailable", null);
        return tag("presence", "from", x.address) + showOf(x) + "<name>" + esc(x.nick) + "</name><status>" + esc(x.impresa)
                + "</status><gbcode>" + hex(x.nick) + "</gbcode></presence>";
    }

    static String presence(String from, String type, String show) {
        return tag("presence", "from", from, "type", type) + (show == null ? "" : "<show>" + esc(show) + "</show>") + "</presence>";
    }

    /** Pushes x's current presence to everyone who sees it. */
    static void broadcast(Account x) {
        for (Account w : watchers(x)) push(w, presenceOf(x));
    }

    /** Queues a stanza for a signed-in account; presence for an absent one is not kept. */
    static void push(Account to, String stanza) {
        if (to.online()) to.inbox.add(stanza);
    }

    static void signOut(Session s) {
        sessions.remove(s.sid);
        Account me = s.account;
        if (me != null && me.session == s) {
            me.session = null;
            me.show = null;
            me.inbox.removeIf(st -> !st.startsWith("<message") && !st.contains("type='subscribe'"));   // stale pushes
            broadcast(me);
        }
    }

    static void expireSessions() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            if (now - s.lastPoll > 300000) signOut(s);
        }
    }

    /** <name k='v' ...> without the closing; null values are left out. */
    static String tag(String name, String... kv) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) b.append(' ').append(kv[i]).append("='").append(esc(kv[i + 1])).append('\'');
        }
        return b.append('>').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** Sort key of a name: its UTF-8 bytes in hex. */
    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) b.append(String.format("%02x", c & 0xff));
        return b.toString();
    }


    /**
     * The page channel (program 1's core.CommandDispatcher and ui.MessageReader): binary POSTs,
     * answered with pages built from the files stubs/pages/NAME.txt, one element a line:
     *   title|T   label|T   sep   link|T|url   web|T|url   call|T|number   sms|T|number;text
     *   smsedit|T|number;text   image|file.png|url   input|name|value   password|name|value
     *   choice|name|value|text=value|...   check|name|value   hidden|name|value   submit|label|url
     * A page's text may name a posted value as ${name}: a form submission (or a link's ?a=b) is
     * answered with its target page filled in with what was posted. GET /img/FILE serves the
     * images of stubs/pages. The page is the last path part of the url ("index" when empty).
     */
    static class Pages {
        static String host = "zwp.chat.example:22246", dir = "stubs/pages/";
        static int nextSession = 1;

        /** The page server's address for the start-up reply. */
        static String config() {
            return tag("pages", "zwp", host) + "</pages>";
        }

        /** Serves the page-channel requests; false for anything else. */
        static boolean serve(HttpExchange x) throws Exception {
            String path = x.getRequestURI().getPath();
            boolean binary = "application/octet-stream".equals(x.getRequestHeaders().getFirst("Content-Type"));
            if (!binary && !path.startsWith("/img/")) return false;
            byte[] out;
            if (binary) {
                out = page(x, new java.io.DataInputStream(new java.io.ByteArrayInputStream(x.getRequestBody().readAllBytes())));
            } else {
                java.nio.file.Path file = Paths.get(dir, path.substring(5));
                if (!Files.exists(file)) {
                    x.sendResponseHeaders(404, -1);
                    x.close();
                    return true;
                }
                out = Files.readAllBytes(file);
            }
            x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
            return true;
        }

        /** Reads the request records (1 session hello, 2 the request) and builds the page. */
        static byte[] page(HttpExchange x, java.io.DataInputStream in) throws Exception {
            String url = "", session = x.getRequestHeaders().getFirst("Pica-Session");
            Map<String, String> posted = new LinkedHashMap<>();
            while (in.available() > 0) {
                short record = in.readShort();
                int len = in.readInt();
                if (record != 2) {
                    if (record == 1) session = "p" + nextSession++;
                    in.skipBytes(len);
                    continue;
                }
                in.readByte();
                url = in.readUTF();
                in.readInt();
                in.readByte();
                in.readByte();
                int n = in.readByte();
                for (int i = 0; i < n; i++) {
                    String name = in.readUTF();
                    in.readByte();
                    posted.put(name, in.readUTF());
                }
            }
            String name = url;
            if (name.indexOf('?') >= 0) {
                for (String pair : name.substring(name.indexOf('?') + 1).split("&")) {
                    if (pair.indexOf('=') > 0) posted.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                name = name.substring(0, name.indexOf('?'));
            }
            name = name.substring(name.lastIndexOf('/') + 1);
            java.nio.file.Path file = Paths.get(dir, (name.isEmpty() ? "index" : name) + ".txt");
            List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8)
                    : List.of("title|Not found", "label|No page " + url);
            System.out.println("<< page " + url + " " + posted);
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (session != null) x.getResponseHeaders().set("pica-session", session);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            int image = 0;
            for (String line : lines) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                for (Map.Entry<String, String> e : posted.entrySet()) line = line.replace("${" + e.getKey() + "}", e.getValue());
                line = line.replaceAll("\\$\\{\\w+\\}", "");
                String[] f = (line + "|||").split("\\|", -1);
                switch (f[0]) {
                    case "title": chunk(bytes, 12288, f[1]); break;
                    case "label": chunk(bytes, 12292, f[1]); break;
                    case "sep": chunk(bytes, 12289); break;
                    case "link": chunk(bytes, 12293, f[1], (byte) 0, f[2], ""); break;
                    case "web": chunk(bytes, 12293, f[1], (byte) 0xFF, f[2], ""); break;
                    case "call": chunk(bytes, 12293, f[1], (byte) 0xF0, f[2], ""); break;
                    case "sms": chunk(bytes, 12293, f[1], (byte) 0xF1, f[2], ""); break;
                    case "smsedit": chunk(bytes, 12293, f[1], (byte) 0xF2, f[2], ""); break;
                    case "image": {
                        byte[] png = Files.readAllBytes(Paths.get(dir, f[1]));
                        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
                        image++;
                        chunk(bytes, 12295, "", image, (short) img.getWidth(), (short) img.getHeight(), f[1], f[2], (byte) 0, "");
                        chunk(bytes, 8192, image, f[1], f[2], png.length, png);
                        break;
                    }
                    case "input": chunk(bytes, 16384, (byte) 0, f[1], f[2], (byte) 0, (byte) 0, 64); break;
                    case "password": chunk(bytes, 16384, (byte) 0, f[1], f[2], (byte) 42, (byte) 0, 64); break;
                    case "choice": {
                        List<Object> v = new ArrayList<>(List.of((byte) 0, f[1], f[2], (byte) 0, (byte) 0, (byte) (f.length - 6)));
                        for (int i = 3; i < f.length - 3; i++) {
                            v.add(f[i].substring(0, f[i].indexOf('=')));
                            v.add(f[i].substring(f[i].indexOf('=') + 1));
                        }
                        chunk(bytes, 16385, v.toArray());
                        break;
                    }
                    case "check": chunk(bytes, 16394, (byte) 0, f[1], f[2], (byte) 0); break;
                    case "hidden": chunk(bytes, 16387, (byte) 0, f[1], f[2]); break;
                    case "submit": chunk(bytes, 16393, (byte) 0, f[1], f[2], (byte) 0, "", "", (byte) 0, ""); break;
                    default: throw new IllegalArgumentException("bad page line in " + file + ": " + line);
                }
            }
            return bytes.toByteArray();
        }

        /** One chunk: short tag, int payload size, then the values (String as UTF). */
        static void chunk(java.io.ByteArrayOutputStream to, int tag, Object... values) throws Exception {
            java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream d = new java.io.DataOutputStream(payload);
            for (Object v : values) {
                if (v instanceof String) d.writeUTF((String) v);
                else if (v instanceof Byte) d.writeByte((Byte) v);
                else if (v instanceof Short) d.writeShort((Short) v);
                else if (v instanceof Integer) d.writeInt((Integer) v);
                else d.write((byte[]) v);
            }
            java.io.DataOutputStream out = new java.io.DataOutputStream(to);
            out.writeShort(tag);
            out.writeInt(payload.size());
            payload.writeTo(out);
        }
    }


    /**
     * The coupon stand-in: the coupons each account holds, kept in memory. At sign-in the account
     * gets its coupon id (puid) in <iq><x xmlns='jabber:x:config'><puid/></x></iq>. Requests, each for
     * the account its imid names, with or without a session, refused unless its puid is that one:
     *   <coupon action='sync' [updatetime=N]/>  the coupons added or deleted since change N (all held, without N)
     *   <coupon action='add' id=/>   <coupon action='del' id=/>
     * Each is answered with <coupons stamp=N [error=text]><coupon action='add|del' id name details
     * img expiry/></coupons>, N being the account's change count; img is the coupon's picture (GET /img/).
     */
    static class Coupons {
        static Map<String, String[]> known = new LinkedHashMap<>();
        static Map<String, List<String[]>> changes = new HashMap<>();   // per account: {action, id}

        static void load(String[] f) {
            if (f[0].equals("coupon")) known.put(f[1], new String[] {f[1], f[2], f[3], f[4]});
            else changes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] {"add", f[2]});
        }

        static String config(Account me) {
            return "<iq type='result' id=''><x xmlns='jabber:x:config'><puid>" + esc(hex(me.address)) + "</puid></x></iq>";
        }

        /** The ids the account holds now. */
        static Set<String> held(List<String[]> log) {
            Set<String> ids = new LinkedHashSet<>();
            for (String[] c : log) {
                if (c[0].equals("add")) ids.add(c[1]); else ids.remove(c[1]);
            }
            return ids;
        }

        static void request(Map<String, String> a, StringBuilder out) {
            Account me = accounts.get(a.getOrDefault("imid", ""));
            if (me == null || !hex(me.address).equals(a.get("puid"))) {
                out.append(tag("coupons", "error", "Unknown coupon account")).append("</coupons>");
                return;
            }
            List<String[]> log = changes.computeIfAbsent(me.address, k -> new ArrayList<>());
            String action = a.getOrDefault("action", ""), id = a.getOrDefault("id", ""), error = null;
            List<String[]> answer = new ArrayList<>();
            if (action.equals("sync")) {
                String since = a.get("updatetime");
                if (since == null) {
                    for (String c : held(log)) answer.add(new String[] {"add", c});
                } else {
                    answer.addAll(log.subList(Math.min(Integer.parseInt(since), log.size()), log.size()));
                }
            } else if (!known.containsKey(id)) {
                error = "No such coupon: " + id;
            } else if (action.equals("add") && held(log).contains(id)) {
                error = "You have this coupon already";
            } else if (action.equals("add") || action.equals("del") && held(log).contains(id)) {
                log.add(new String[] {action, id});
                answer.add(log.get(log.size() - 1));
            }
            out.append(tag("coupons", "stamp", String.valueOf(log.size()), "error", error));
            for (String[] c : answer) {
                String[] k = known.get(c[1]);
                out.append(c[0].equals("del") ? tag("coupon", "action", "del", "id", c[1])
                        : tag("coupon", "action", "add", "id", k[0], "name", k[1], "details", k[2],
                        "img", "http://" + Pages.host + "/img/coupon.png", "expiry", k[3]));
                out.append("</coupon>");
            }
            out.append("</coupons>");
        }
    }


    /**
     * The ad stand-in: the ads of the data file, handed out as <ad type id link target text2 dbid
     * sale>text</ad>; grid ads with the grid at start-up, chat-header and roster-footer ads at
     * sign-in. The visits the program reports come to POST /advjava.
     */
    static class Ads {
        static List<String[]> ads = new ArrayList<>();

        static String of(String type) {
            StringBuilder out = new StringBuilder();
            for (String[] f : ads) {
                if (f[1].equals(type)) {
                    out.append(tag("ad", "type", f[1], "id", f[2], "link", f[3], "target", f[4], "text2", f[5], "dbid", f[6],
                            "sale", f[7])).append(esc(f[8])).append("</ad>");
                }
            }
            return out.toString();
        }
    }
}
