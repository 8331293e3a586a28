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
 *   anything else (sync, buy, flag, ad, host, invite, leave, update, details, refresh, reload) is ignored.
 * POST /advjava (ad clicks) is answered with an empty 200.
 *
 * REPLY: <jabber> followed by, in order, the answers and everything queued for the session:
 *   <sid>S</sid>
 *   <iq type='result' id=''><x xmlns='jabber:x:config'><pica>S@pica</pica></x></iq>
 *   <iq type='error' id=..><error code='401|1600'>text</error></iq>   401 wrong account/password,
 *                                      1600 signed in elsewhere (sent to the older session)
 *   <iq type='result' id='vcard'><query xmlns='vcard-temp' ver='N'><NICKNAME/><IMPRESA/></query></iq>
 *   <iq type='set'><query xmlns='jabber:iq:roster'><group id name gbcode/>
 *       <item jid name subscription gbcode group block localname localgbcode impresa op action/>
 *       </query></iq>      action new|updated|deleted; op = the contact operation it answers
 *   <presence from [type='unavailable|subscribe']><show/><name/><status/><gbcode/></presence>
 *       (status = personal message; no show = online; from the service jid: own status)
 *   <message from token [type='hi|error']><body/><x xmlns='jabber:x:delay' stamp='yyyyMMddTHH:mm:ss'/>
 *       <error/></message>     (the delay stamp on messages stored while the recipient was away)
 *   <grid ver count><cell key pos name extra state title alt order/></grid>
 * An unknown sid, or a logout, is answered with <presence from=SERVICE type='unavailable'/>.
 * A session not polled for 300 s is signed out.
 *
 * PROGRAM 3 (pica, pica/LoaderThread): HTTP POST to /pica with a UTF-8 body
 *   <pica sid='S'>ELEMENTS</pica>   (sid left out before <open/>; no elements = a poll)
 * Same accounts, rosters, presence and messages as above; pica names bob@msn.cn bob%msn.cn@msn.pica
 * (it writes some ids as bob%msn.cn@gateway.example, read the same), the gateway msn.pica.
 *   <open ver=/>                          opens a session: <sid>S</sid><iq type='result' from='dispatch@gateway.example'/>
 *                                         <services rooms='yes'/>   (the services the session may use)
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
 *   anything else (the portal, ...) is ignored.
 * REPLY: <jabber> with pica's stanzas (pica/StanzaHandler; attributes single-quoted):
 *   <iq type='error'><error code='401'>Wrong account or password</error></iq>
 *   sign-in: <iq type='result' from=OWN@msn.pica to=OWN@gateway.example><query xmlns='vcard-temp'><NICKNAME/></query></iq>
 *     <message from='msn.pica'><x xmlns='jabber:x:roster'><item jid name gbcode [subscription='block']/></x></message>
 *     <iq type='result' id=''><x xmlns='jabber:x:config'/></iq>, then the contacts' presence
 *   <presence from [type='unavailable'] to><show>busy|away|iv</show><status>nickname</status><gbcode/></presence>
 *     (no show = online; from the own id: own status; from msn.pica, unavailable: the session ended)
 *   <iq type='get'><query xmlns='jabber:iq:msnauth'><item jid name subscription='ask'/></query></iq>   a contact request
 *   <iq type='set'><query xmlns='jabber:iq:roster'><item jid subscription='remove|rmblk|block|unblock'/></query></iq>
 *   <iq type='set'><query xmlns='vcard-temp'><NICKNAME/></query></iq>   own nickname changed
 *   <message from type='chat|error' to><body/><x xmlns='jabber:x:delay' stamp/></message>
 *   with the sign-in: <iq type='set'><query xmlns='pica:channel'><channel jid name group icon>
 *       <link type='wap' name url/></channel></query></iq>   the channels (pica's channel list)
 *   rooms: <iq type='result' id='rooms'><query xmlns='pica:cluster:roomlist'><item jid name/></query></iq>
 *     <presence from=nick%R to=nick@gateway.example [type='unavailable|error']><role>owner|member</role>
 *       <speak>yes</speak><name/><imid>address</imid></presence>   (own entry first, then the others)
 *     <message from=nick%R type='groupchat' name><body/></message>
 *     <iq type='set'><query xmlns='pica:cluster:role'><item role='none|blacklist' reason/></query></iq>
 *   after </jabber>, once a session signed in: <ad><item type='chat-header-ad|login-prog-ad|roster-footer-ad'
 *       id action target param0 dbid sale><text/><media src alt/></item></ad>   (ids above those seen)
 *
 * DATA FILE: one record a line, fields separated by '|', '#' starts a comment.
 *   service|<jid>                                 the server's own address (AppConstants.serviceJid)
 *   domain|<@domain>                              domain a registered account without '@' gets
 *   cell|<key>|<pos>|<state>|<title>|<extra>|<name>   grid item (key: AppConstants *Key values)
 *   account|<address>|<password>|<nickname>|<personal message>
 *   group|<owner>|<id>|<name>
 *   contact|<owner>|<address>|<group id>|<blocked 0/1>|<local name>
 *   ad|<type>|<id>|<action wap/zwp/tel/sms>|<target>|<param0>|<text>|<dbid>|<sale>|<media src>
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
    static List<String> cells = new ArrayList<>();
    static Map<String, Account> accounts = new LinkedHashMap<>();
    static Map<String, Session> sessions = new HashMap<>();
    static int nextSid = 1;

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
                case "cell":
                    cells.add(tag("cell", "key", f[1], "pos", f[2], "name", f[6], "extra", f[5], "state", f[3],
                            "title", f[4], "alt", f[6], "order", f[2]) + "</cell>");
                    break;
                case "account": {
                    Account a = new Account();
                    a.address = f[1]; a.password = f[2]; a.nick = f[3]; a.impresa = f[4];
                    accounts.put(a.address, a);
                    break;
                }
                case "group": accounts.get(f[1]).groups.put(f[2], f[3]); break;
                case "ad": ads.add(f); break;
                case "channel": channels.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
                case "room": rooms.put(f[1] + "@" + CLUSTER, new Room(f[2], f[3])); break;
                case "contact": {
                    Entry e = new Entry();
                    e.group = f[3].isEmpty() ? "0" : f[3];
                    e.localName = f[5];
                    accounts.get(f[1]).roster.put(f[2], e);
                    if (f[4].equals("1")) accounts.get(f[1]).blocked.add(f[2]);
                    break;
                }
                default: throw new IllegalArgumentException("bad data line: " + line);
            }
        }
    }

    static void handle(HttpExchange x) {
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "";
            int status = 200;
            if (x.getRequestURI().getPath().equals("/advjava")) {
                reply = "";
            } else if (x.getRequestURI().getPath().equals("/pica")) {
                synchronized (Gateway.class) { reply = picaProcess(body); }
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
            return s;
        }
        if (name.equals("login")) {
            Account me = accounts.get(a.getOrDefault("account", ""));
            s = login(a, s, unused);
            if (s != null) adsSeen.put(s.sid, a.getOrDefault("ads", ""));
            if (s != null && s.account == me) picaChannels(s);
            if (me == null || s.account != me) {
                out.append("<iq type='error'><error code='401'>Wrong account or password</error></iq>");
                return s;
            }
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
            default:
                break;   // requests for features this stand-in does not serve to pica
        }
        return s;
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
        Room(String name, String owner) { this.name = name; this.owner = owner; }
    }

    static Map<String, Room> rooms = new LinkedHashMap<>();
    /** Room stanzas waiting for a session's next poll, already in pica's form. */
    static Map<Session, List<String>> roomOutbox = new HashMap<>();

    /** The room list (<rooms/>): each room's id and name. */
    static void picaRoomList(StringBuilder out) {
        out.append("<iq type='result' id='rooms'><query xmlns='pica:cluster:roomlist'>");
        for (Map.Entry<String, Room> r : rooms.entrySet()) out.append(tag("item", "jid", r.getKey(), "name", r.getValue().name)).append("</item>");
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
        Room room = rooms.get(id);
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
        Room room = rooms.get(id);
        if (room == null || room.members.remove(nick(s)) != s) return;
        out.append(memberPresence(id, room, s, s, "unavailable"));
        for (Session m : room.members.values()) roomPush(m, memberPresence(id, room, s, m, "unavailable"));
    }

    /** A room message (<groupchat to=room>text</groupchat>), passed to the other members. */
    static void picaGroupchat(Session s, String id, String text) {
        Room room = rooms.get(id);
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
        Room room = rooms.get(id);
        if (room == null || !s.account.address.equals(room.owner)) {
            out.append("<iq type='error'><error code='405'>Only the room owner may do that</error></iq>");
            return;
        }
        Session m = room.members.remove(jid.substring(0, jid.indexOf('%')));
        if (m == null) return;
        if (ban) room.banned.add(m.account.address);
        roomPush(m, memberPresence(id, room, m, m, "unavailable") + "<iq type='set'><query xmlns='pica:cluster:role'>"
                + tag("item", "role", ban ? "blacklist" : "none", "reason", reason) + "</item></query></iq>");
        for (Session o : room.members.values()) roomPush(o, memberPresence(id, room, m, o, "unavailable"));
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
            }
                return s;
            case "session": {
                s = new Session();
                s.sid = "s" + nextSid++;
                sessions.put(s.sid, s);
                out.append("<sid>").append(s.sid).append("</sid>")
                   .append("<iq type='result' id=''><x xmlns='jabber:x:config'><pica>").append(s.sid)
                   .append("@pica</pica></x></iq>").append(tag("presence", "from", s.sid + "@pica/pica")).append("</presence>");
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
            case "message": {
                String to = a.getOrDefault("to", "");
                Account r = accounts.get(to);
                if (to.isEmpty()) break;   // group conversations are not served
                if (r == null) {
                    out.append(tag("message", "from", to, "token", a.get("token"), "type", "error")).append("<body>").append(esc(text))
                       .append("</body><error code='404'>").append(esc("No such account: " + to)).append("</error></message>");
                } else if (!r.blocked.contains(me.address)) {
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
        out.append(vcard(me, true, true)).append("<iq type='set'><query xmlns='jabber:iq:roster'>");
        for (Map.Entry<String, String> g : me.groups.entrySet()) {
            out.append(tag("group", "id", g.getKey(), "name", g.getValue(), "gbcode", hex(g.getValue()))).append("</group>");
        }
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
            default:
                break;   // "deny": the request is dropped
        }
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
}
