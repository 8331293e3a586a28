/*
 * Reads a gateway stream from a MarkupTokenizer and applies each element to shared state: static
 * Pica fields, the LoaderThread session, the roster store, the contact controller and the screens.
 * handleStream is the entry point. A jabber element goes to handleJabberStream, which sends sid,
 * jerror, message, presence and iq children to their handlers; an ad element goes to handleAds.
 * The handlers are entered on their element's start tag and read its children with next(). They
 * hand unwanted children to skipElement and mostly stop once the element's end tag is read. Thrown
 * exceptions, such as those for jerror or iq codes 401 and 502, end all parsing of the stream.
 */
package pica;

import java.util.Date;

import javax.microedition.lcdui.AlertType;

import core.MarkupTokenizer;
import core.Packet;
import utils.NetworkUtils;

/**
 * The constructor binds one LoaderThread, and the two fields below are the only instance state;
 * everything else is static state on Pica and other classes.
 */
public final class StanzaHandler {
    
    /**
     * The session whose loggedIn, sessionId, cached, errorText and failed fields the parser
     * writes, and whose rosterStore receives roster actions and messages.
     */
    LoaderThread session;
    /**
     * True when the current jabber element began before login. Error paths reset loggedIn only in
     * that case, so a sid followed by a jerror in one element leaves loggedIn false again.
     */
    boolean freshLogin;
    
    public StanzaHandler(LoaderThread t) {
        session = t;
    }
    
    /**
     * A source of "cache" marks the session as cached until the first message, presence or iq
     * arrives in handleJabberStream. The loop also stops as soon as Pica.isSending is set.
     */
    public final void handleStream(MarkupTokenizer p, String d) throws Exception {
        if(d.equals("cache")) {
            session.cached = true;
        }

        // Event 2 is handled as a start tag throughout, so any text or end-tag event between
        // top-level elements ends the whole method.
        while((p.next() == 2) && !Pica.isSending) {
            String tn;
            
            // A null tag name returns at once, skipping the garbage collection call below.
            if((tn = p.getTagName()) == null) return;
            
            if(tn.equals("jabber")) {
                handleJabberStream(p,d);
                
                // usePhoneNumber is a one-shot flag: after a jabber element it plays five alert
                // sounds, then it is cleared. Clearing it in the catch too stops a failing
                // playSound from being retried after every later element.
                if(Pica.usePhoneNumber) {
                    try {
                        
                        AlertType.ALARM.playSound(Pica.display);
                        AlertType.WARNING.playSound(Pica.display);
                        AlertType.INFO.playSound(Pica.display);
                        AlertType.WARNING.playSound(Pica.display);
                        AlertType.INFO.playSound(Pica.display);
                        Pica.usePhoneNumber = false;
                    } catch(Exception ex) {Pica.usePhoneNumber = false;}
                }
            } else if(tn.equals("ad")) {
                handleAds(p);
                // the ids of the adverts seen are kept with the account (AccountForm.saveAccountRecord)
                Pica.loginScreen.saveAccountRecord();
            }
            
            // Asks the VM to collect garbage after each top-level element has been fully
            // processed.
            System.gc();
        }
    }
    
    /**
     * After each child, one next() reads the event that follows it, so the loop runs again only
     * when another start tag comes next.
     */
    private void handleAds(MarkupTokenizer d) throws Exception {
        // The first next() moves from the ad start tag to its first child event.
        int ev = d.next();
        while(ev == 2) {
            String tn;
            if((tn = d.getTagName()) == null) return;
            
            if(tn.equals("item")) {
                parseAdItem(d);
            } else {
                // Children other than item are consumed whole, including nested elements, so the
                // cursor sits after their end tag.
                skipElement(d);
            }
            
            ev = d.next();
        }
    }
    
    private void parseAdItem(MarkupTokenizer p) throws Exception {
        // All item attributes are read while the cursor is still on the item start tag, before any
        // next() moves it.
        String at =  p.getAttribute("type");
        String adString = p.getAttribute("id");
        // The id must be numeric: Integer.parseInt throws on a missing or non-numeric id, and that
        // exception propagates out of handleStream.
        int aid = Integer.parseInt(adString);
        
        // The numeric id goes into one of three Pica counters chosen by type. Other types leave
        // the counters unchanged, but their children are still read.
        if(at.equals("chat-header-ad")) {
            Pica.idleCount = aid;
        } else if(at.equals("login-prog-ad")) {
            Pica.busyCount = aid;
        } else if(at.equals("roster-footer-ad")) {
            Pica.tickCount = aid;
        }
        String ag = p.getAttribute("action");
        String ar = p.getAttribute("target");
        String ap = p.getAttribute("param0");
        String ad = p.getAttribute("dbid");
        String as = p.getAttribute("sale");
        // The empty-string defaults are what the constructors below receive when the item has no
        // text or media child.
        String at2 = "";
        String av = "";
        String ab = "";
        
        // A text child gives the text through readText, which stops on its end tag. A media child
        // gives src and alt, and skipElement then consumes the rest of it.
        while(p.next() == 2) {
            if(p.getTagName().equals("text")) {
                at2 = readText(p);
            } else if(p.getTagName().equals("media")) {
                av = p.getAttribute("src");
                ab = p.getAttribute("alt");
                skipElement(p);
            } else skipElement(p);
        }
        
        // chat-header items become an AdvertLink in Pica.history, while the two other known types
        // become Packets in Pica.session.adItems. Any other type builds nothing.
        if(at.equals("chat-header-ad")) {
            AdvertLink ht = new AdvertLink(Pica.statusBar, at, adString, ag, ar, ap, at2, av, ab, ad, as);
            Pica.history.addElement(ht);
        } else if(at.equals("login-prog-ad")) {
            // adItems is changed only while holding its own monitor, the same lock any other
            // synchronized user of the vector takes.
            synchronized(Pica.session.adItems) {
                Packet mt = new Packet(av, Packet.KIND_DETAILED);
                Pica.session.adItems.addElement(mt);
            }
        } else if(at.equals("roster-footer-ad")) {
            synchronized(Pica.session.adItems) {
                Packet ct = new Packet(av, Packet.KIND_CUSTOM, adString, ag, ar, ap, av, ab, ad, as);
                Pica.session.adItems.addElement(ct);
            }
        }
    }
    
    private void handleJabberStream(MarkupTokenizer p, String d) throws Exception {
        // Captured before any child is read, so a sid in this element cannot change the answer for
        // a later jerror in the same element.
        freshLogin = !session.loggedIn;
        
        String at;
        
        while(p.next() == 2) {
            at = p.getTagName();
            
            if(at == null) return;
            
            if(at.equals("sid")) {
                // Only the first sid of a session that is not yet logged in is accepted. Later
                // sids are skipped, so sessionId keeps its first value.
                if(!session.loggedIn) {
                    session.loggedIn = true;
                    session.sessionId = readText(p);
                } else
                    skipElement(p);
            } else if(at.equals("jerror")) {
                // failed and errorText are set before the throw so the session can report why the
                // stream ended.
                if(freshLogin) session.loggedIn = false;
                session.errorText = readText(p);
                session.failed = true;
                throw new Exception(session.errorText);
            } else if(at.equals("message")) {
                if(d.equals("cache")) session.cached = false;
                handleMessage(p);
            } else if(at.equals("presence")) {
                if(d.equals("cache")) session.cached = false;
                handlePresence(p);
            } else if(at.equals("iq")) {
                if(d.equals("cache")) session.cached = false;
                handleIq(p);
            } else {
                skipElement(p);
            }
        }
    }
    
    private void handleIq(MarkupTokenizer p) throws Exception {
        // Attributes are taken from the iq start tag before the loops move the cursor into its
        // children.
        String jt = p.getAttribute("type");
        String ji = p.getAttribute("id");
        String jf = p.getAttribute("from");
        String jto = p.getAttribute("to");
        
        // Error iq: codes 401 and 502 fail the session and throw. Any other code only shows the
        // error text as an alert, and parsing continues.
        if(jt.equals("error")) {
            while(p.next() == 2) {
                if(p.getTagName().equals("error")) {
                    if(freshLogin) session.loggedIn = false;
                    String jc = p.getAttribute("code");
                    session.errorText = readText(p);
                    if(jc.equals("401") || jc.equals("502")) {
                        session.failed = true;
                        throw new Exception(session.errorText);
                    } else {
                        // While a LoadingScreen is showing and the worker's screenState is 11,
                        // lastError, sessionPage and contactList are cleared before the alert.
                        if(Pica.display.getCurrent() instanceof LoadingScreen && Pica.worker.screenState == 11) {
                            Pica.lastError = null;
                            Pica.sessionPage = null;
                            Pica.contactList = null;
                        }
                        AccountForm.showAlert(session.errorText, 1, Pica.statusBar);
                    }
                } else skipElement(p);
            }
        } else if(jt.equals("get")) {
            // A get iq is acted on only for a jabber:iq:msnauth query, which handleProfile reads.
            // Queries without an xmlns and all other children are skipped.
            while(p.next() == 2) {
                if(p.getTagName().equals("query")) {
                    String jx = p.getAttribute("xmlns");
                    if(jx == null || jx.length() == 0) skipElement(p);
                    else {
                        if(jx.equals("jabber:iq:msnauth"))
                            handleProfile(p);
                        else {
                            skipElement(p);
                        }
                    }
                } else skipElement(p);
            }
        } else if(jt.equals("set")) {
            
            // A set iq dispatches each query child by its xmlns, and a bare vcard child goes to
            // handleVcard as well.
            while(p.next() == 2) {
                if(p.getTagName().equals("query")) {
                    String jx = p.getAttribute("xmlns");
                    if(jx == null || jx.length() == 0) skipElement(p);
                    else {
                        if(jx.equals("jabber:iq:roster"))
                            handleRoster(p);
                        else if(jx.equals("vcard-temp"))
                            handleVcard(p, jto, jf);
                        else if(jx.equals("pica:cluster:join"))
                            handleClusterJoin(p);
                        else if(jx.equals("pica:cluster:role"))
                            handleClusterRole(p);
                        else if(jx.equals("pica:channel"))
                            handleChannels(p);
                        else
                            skipElement(p);
                    }
                } else if(p.getTagName().equals("vcard")) {
                    handleVcard(p, jto, jf);
                } else skipElement(p);
            }
        } else if(jt.equals("result") && ji != null && ji.equals("")) {
            // A result with an empty id sets presence to available before its children are read.
            // Only x children with xmlns jabber:x:config go on to handleConfig.
            Pica.session.setPresence("available");
            
            while(p.next() == 2) {
                if(p.getTagName().equals("x")) {
                    String jx = p.getAttribute("xmlns");
                    if(jx.equals("jabber:x:config")) {
                        handleConfig(p);
                    } else skipElement(p);
                } else skipElement(p);
            }
        } else if(jt.equals("result") && jf != null && jf.toLowerCase().equals(Pica.loginScreen.accountName.replace('@', '%').toLowerCase() + "@msn.pica") && jto != null && jto.indexOf(AccountForm.domain) >= 0) {
            while(p.next() == 2) {
                if(p.getTagName().equals("query")) {
                    String jx = p.getAttribute("xmlns");
                    if(jx.equals("vcard-temp")) {
                        // The own vcard is read before finishLogin runs, so the nickname fields
                        // are set when the login screens are switched.
                        handleOwnVcard(p);
                        finishLogin();
                    } else skipElement(p);
                } else skipElement(p);
            }
        } else if (jt.equals("result") && jf != null && jf.indexOf(AccountForm.domain) != -1) {
            Pica.sender.goOnline();
            // After goOnline the whole iq body is discarded.
            skipElement(p);
        } else {
            // Every other iq, including results that match none of the tests above, is searched
            // only for pica:cluster:roomlist queries.
            while(p.next() == 2) {
                if(p.getTagName().equals("query")) {
                    String jx = p.getAttribute("xmlns");
                    if(jx == null || jx.length() == 0) skipElement(p);
                    else {
                        if(jx.equals("pica:cluster:roomlist"))
                            handleRoomList(p);
                        else
                            skipElement(p);
                    }
                } else skipElement(p);
            }
        }
    }
    
    private void handleRoster(MarkupTokenizer p) throws Exception {
        // Once Pica.session is closed, the whole roster query is consumed unread.
        if(Pica.session.closed) {
            skipElement(p);
            return;
        }
        while(p.next() == 2) {
            if(p.getTagName().equals("item")) {
                String ji = p.getAttribute("jid");
                String jg = p.getAttribute("gbcode");
                String jn = p.getAttribute("name");
                String jsc = p.getAttribute("subscription");
                
                // The gateway's own item, jid msn.pica with name MSP-GW and subscription from,
                // skips that item and every remaining sibling. The inner loop has then already
                // read the query's end tag, so break stops before another next() would read past
                // it.
                if(ji.equals("msn.pica") &&
                jn != null &&
                jn.equals("MSP-GW") &&
                jsc != null &&
                jsc.equals("from")) {
                    skipElement(p);
                    while(p.next() == 2) skipElement(p);
                    break;
                }
                
                // Each other item is forwarded with jid, subscription and gbcode, and its children
                // are then discarded.
                session.rosterStore.handleAction(ji, jsc, jg);
                
                skipElement(p);
            } else {
                skipElement(p);
            }
        }
    }
    
    private void handleProfile(MarkupTokenizer p) throws Exception {
        if(Pica.session.closed) {
            skipElement(p);
            return;
        }
        // All values start as null. If several item children appear, the last one's attributes
        // win.
        String ji = null;
        String jn = null;
        String jsc = null;
        String ge = null;
        String age = null;
        String area = null;
        String st = null;
        String check = null;
        
        boolean up = false;
        
        while(p.next() == 2) {
            if(p.getTagName().equals("item")) {
                ji = p.getAttribute("jid");
                jn = p.getAttribute("name");
                jsc = p.getAttribute("subscription");
                skipElement(p);
            } else if(p.getTagName().equals("user_profile")) {
                // up marks that a user_profile child was present, whatever its contents.
                up = true;
                //read sex, age, area, desc, check
                while(p.next() == 2) {
                    String te;
                    if((te = p.getTagName()).equals("sex")) {
                        ge = readText(p);
                    } else if(te.equals("age")) {
                        age = readText(p);
                    } else if(te.equals("area")) {
                        area = readText(p);
                    } else if(te.equals("desc")) {
                        st = readText(p);
                    } else if(te.equals("check")) {
                        check = readText(p);
                    } else {
                        skipElement(p);
                    }
                }
            } else {
                skipElement(p);
            }
        }
        
        // Called exactly once per query, after all children are read, even when no item was
        // present and the jid values are still null.
        ContactController.queueSubscriptionRequest(up, ji, jn, jsc, ge, age, area, st, check);
    }
    
    private void handleConfig(MarkupTokenizer p) throws Exception {
        while(p.next() == 2) {
            if(p.getTagName().equals("http")) {
                // http and audio values are read only to move past them; their text is discarded.
                readText(p);
            } else if(p.getTagName().equals("audio")) {
                readText(p);
            } else if(p.getTagName().equals("ad_server")) {
                Pica.currentTitle = readText(p);
                if(Pica.currentTitle.startsWith("http://"))
                    Pica.currentTitle = Pica.currentTitle.substring(7);
                if(Pica.currentTitle.indexOf("/") != -1)
                    Pica.currentTitle = Pica.currentTitle.substring(0, Pica.currentTitle.indexOf('/'));
            } else if(p.getTagName().equals("add_friend")) {
                Pica.searchText = readText(p);
            } else if(p.getTagName().equals("friend_detail")) {
                skipElement(p);
            } else if(p.getTagName().equals("hotmail")) {
                Pica.channelName = readText(p);
            } else if(p.getTagName().equals("spaces")) {
                Pica.emailAddress = readText(p);
            } else if(p.getTagName().equals("search")) {
                Pica.phoneNumber = readText(p);
            } else if(p.getTagName().equals("room_searchpage")) {
                Pica.displayName = readText(p);
            } else if(p.getTagName().equals("room_groupname")) {
                Pica.statusText = readText(p);
                if(Pica.needsRefresh) {
                    // When needsRefresh is set, the group name is also pushed onto historyStack as
                    // a new ItemView of kind 5, which becomes its currentItem.
                    Pica.historyStack.currentItem = new ItemView(Pica.statusText, (byte)5);
                    Pica.historyStack.addItem(Pica.historyStack.currentItem);
                }
            } else skipElement(p);
        }
    }

    
    private void handleVcard(MarkupTokenizer p, String jto, String jf) throws Exception {
        // Defaults to "", so setAccount receives an empty name when the vcard has no NICKNAME.
        // With several NICKNAME children, the last one wins.
        String jn = "";
        while(p.next() == 2) {
            if(p.getTagName().equals("NICKNAME")) {
                jn = readText(p);
            } else {
                skipElement(p);
            }
        }
        ContactController.setAccount(jn);
    }
    
    private void handlePresence(MarkupTokenizer p) throws Exception {
        String jf = p.getAttribute("from");
        String jt = p.getAttribute("type");
        String jto = p.getAttribute("to");
        String js = "";
        String jsh = null;
        String jg = "";
        String jrl = "";
        String jsp = "";
        String jrm = "";
        String jsn = "";
        
        String jic = "";
        String jstr = "";
        
        if(jf.indexOf('%') != -1) jstr = jf.substring(0, jf.indexOf('%'));

        while(p.next() == 2) {
            String jx;
            if((jx = p.getTagName()).equals("status")) {
                js = readText(p);
            } else if(jx.equals("name")) {
                // When that local part equals Pica.pendingText, the name is also stored in
                // Pica.savedUrl.
                if(jstr.equals(Pica.pendingText)) {
                    jsn = Pica.savedUrl = readText(p);
                } else {
                    jsn = readText(p);
                }
            } else if(jx.equals("imid")) {
                jic = readText(p);
            } else if(jx.equals("role")) {
                jrl = readText(p);
            } else if(jx.equals("speak")) {
                jsp = readText(p);
            } else if(jx.equals("prvtmsg")) {
                jrm = readText(p);
            } else if(jx.equals("icon")) {
                readText(p);
            } else if(jx.equals("error")) {
                // An error child is read only on an error presence whose from contains
                // Pica.lastError. handleErrorText then consumes the element through readText; in
                // all other cases it is skipped.
                if(jt.equals("error") && Pica.lastError != null && jf.indexOf(Pica.lastError) != -1) {
                    String cd = p.getAttribute("code");
                    handleErrorText(p, cd);
                } else skipElement(p);
            } else if(jx.equals("show")) {
                jsh = readText(p);
            } else if(jx.equals("gbcode")) {
                jg = readText(p);
            } else skipElement(p);
        }
        
        // The branches are tested in order after every child has been collected. An error presence
        // removes the sender whatever else it carries.
        if(jt != null && jt.equals("error")) {
            session.setStatus(jf, "remove");
        } else if(jt != null && jt.equals("subscribe") && jf != null && jf.equals("msn.pica") && jto != null && jto.indexOf(AccountForm.domain) != -1) {
            // A subscribe from the gateway itself to this domain is answered with "subscribed".
            Pica.session.sendSubscription("subscribed");
        } else if(jt != null && jt.equals("subscribe") && jto != null && jto.indexOf(AccountForm.domain) != -1) {
            // other subscription requests are ignored
        } else if((jt == null || jt.equals("available")) && jf.equals("msn.pica") && jto.indexOf(AccountForm.domain) != -1) {
            if(Pica.isSending) return;
        } else if(jt != null && jt.equals("unavailable") && jf.equals("msn.pica") && jto.indexOf(AccountForm.domain) != -1) {
            // An unavailable presence from the gateway sets isLoaded when viewMode is 7. It shows
            // the strings[73] alert unless viewMode is 16 or isLoaded is set, and always hides the
            // notice.
            if(Pica.viewMode == 7) Pica.isLoaded = true;
            if(Pica.viewMode != 16)
                if(!Pica.isLoaded) AccountForm.showAlert(Pica.strings[73], 3000, Pica.loginScreen);
            Pica.session.hideNotice();
        } else {
            // The earlier viewMode is kept so the strings[74] alert appears only when this
            // presence actually changed it.
            byte pc = Pica.viewMode;
            
            // Own presence is ignored while Pica.isLocked is set. A show of busy, away or iv picks
            // viewMode 5, 6 or 9. A missing or empty show picks 4 and copies show into
            // presenceShow, and any other show value leaves both unchanged.
            if(!Pica.isLocked && (jt == null || jt.equals("available")) && jf != null && jf.toLowerCase().equals(Pica.loginScreen.accountName.replace('@', '%').toLowerCase() + "@msn.pica")) {
                if(js != null) {
                    if(jsh != null && !jsh.equals("")) {
                        if(jsh.equals("busy")) {
                            Pica.viewMode = 5;
                            Pica.presenceShow = "busy";
                        } else if(jsh.equals("away")) {
                            Pica.viewMode = 6;
                            Pica.presenceShow = "away";
                        } else if(jsh.equals("iv")) {
                            Pica.viewMode = 9;
                            Pica.presenceShow = "iv";
                        }
                    } else {
                        Pica.viewMode = 4;
                        Pica.presenceShow = jsh;
                    }
                }
                if(pc != Pica.viewMode)
                    AccountForm.showAlert(Pica.strings[74], 3000, Pica.statusBar);
                // Own presence returns here, so it never reaches the room or contact updates
                // below.
                return;
            }
            
            // Room JIDs under @cluster.pica update room state: no type means a room update with
            // the collected role, speak, prvtmsg, name, show and imid values. unavailable means
            // the room state is updated, and other types are ignored.
            if(jf.indexOf("@cluster.pica") != -1) {
                if(jt == null || jt.length() <= 0) {
                    Pica.sender.handleRoomUpdate(jf,jto,jrl,jsp,jrm,jsn,jsh,jic);
                } else if(jt.equals("unavailable")) {
                    ContactController.updateRoomState(jf,jto);
                }
            } else {
                // For ordinary contacts a missing type counts as available.
                if(jt == null) jt = "available";
                ContactController.updatePresence(jf, jt, js, jsh, jg);
            }
        }
    }
    
    private static void finishLogin() throws Exception {
        Pica.statusBar.switchTo(Pica.status);
        Pica.display.setCurrent(Pica.statusBar);

        String un;
        // Stored lines are loaded only when a saved user is found.
        if((un = Pica.loadUser()) != null) {
            Pica.loadStoreLines(un);
        }

        if(Pica.wasPaused) {
            // After a pause, an AccountForm is built with strings[44] and 25, and wasPaused is
            // cleared so this happens once.
            new AccountForm(Pica.strings[44], 25);
            Pica.wasPaused = false;
        }

        Pica.pageType = 4;
        Pica.isConnecting = false;
        Pica.isReady = true;
        // pageSize restarts from the first entry of retryDelays.
        Pica.pageSize = Pica.retryDelays[0];
        Pica.viewMode = 4;
        
        Pica.statusBar.repaint();

        if(Pica.needsRefresh) {
            // refresh runs before reload on this path.
            Pica.session.refresh();
            Pica.session.reload();
        }

        // currentTitle holds the ad server host taken from handleConfig. The service starts only
        // when an exit is requested and that host is known; otherwise, if no exit is requested, a
        // stored login ad is deleted.
        if(Pica.exitRequested && Pica.currentTitle != null)
            LoaderThread.startService(false);
        else if(!Pica.exitRequested && Pica.loginAd != null) {
            Pica.deleteLoginAd();
            Pica.loginAd = null;
        }

        Pica.loginScreen.saveLoginAccount();
        Pica.loginScreen.saveAccountRecord();
        // The current domain index and account email are recorded as the originals once login has
        // finished.
        Pica.loginScreen.originalDomainIndex = Pica.loginScreen.domainIndex;
        Pica.loginScreen.originalAccount = Pica.loginScreen.accountEmail;

        // With loginDone and a non-empty Settings.loginName, that name is opened as a link and a
        // new copy of it is added to the browser's items.
        if (Pica.loginDone && Settings.loginName != null && Settings.loginName.length() > 0) {
            Pica.openLink((byte)0, Settings.loginName, (byte)-1, null);
            Pica.browser.items.addElement(new String(Settings.loginName));
        }

        Pica.sender.retrying = true;
    }
    
    private void handleMessage(MarkupTokenizer p) throws Exception {
        String jf = p.getAttribute("from");
        String jt = p.getAttribute("type");
        String js = null;
        String ju = null;
        Date jes = null;
        String jn = p.getAttribute("name");
        
        if(jf.indexOf("cluster") != -1 && ((Pica.lastError != null && jf.indexOf(Pica.lastError) == -1) || Pica.lastError == null)) {
            skipElement(p);
            return;
        }
        
        while(p.next() == 2) {
            // An error message has all its children skipped, and the delivery test below rejects
            // it as well.
            if(jt != null && jt.equals("error")) {
                skipElement(p);
                continue;
            }
            String jx;
            if((jx = p.getTagName()).equals("body")) {
                js = readText(p);
            } else if(jx.equals("x")) {
                String jxx;
                if((jxx = p.getAttribute("xmlns")) == null) {
                    skipElement(p);
                    continue;
                }
                if(jxx.equals("jabber:x:roster")) {
                    while(p.next() == 2) {
                        // Each child of a jabber:x:roster block is handed to handleRosterItem,
                        // which consumes it whole.
                        handleRosterItem(p);
                    }
                } else if(jxx.equals("jabber:x:oob")) {
                    while(p.next() == 2) {
                        if(p.getTagName().equals("url")) {
                            ju = readText(p);
                        } else skipElement(p);
                    }
                } else if(jxx.equals("jabber:x:delay")) {
                    // The delay stamp becomes the message's Date; without such a block jes stays
                    // null.
                    jes = NetworkUtils.parseDate(p.getAttribute("stamp"));
                    skipElement(p);
                } else {
                    skipElement(p);
                }
            } else skipElement(p);
        }
        
        // Delivery needs a non-empty from that does not start with the own JID and a type other
        // than error. A URL containing sequence_id=0 stops delivery, and messages from the gateway
        // msn.pica itself are not passed on.
        if(jf != null && jf.length() > 0 && !jf.toLowerCase().startsWith(Pica.loginScreen.accountName.replace('@', '%').toLowerCase() + "@msn.pica") && (jt == null || !jt.equals("error"))) {
            if(ju != null && ju.indexOf("sequence_id=0") != -1) return;
            
            if(!jf.equals("msn.pica")) session.rosterStore.receiveMessage(jf, js, ju, jt, jes, jn);
        }
    }
    
    private void handleOwnVcard(MarkupTokenizer p) throws Exception {
        while(p.next() == 2) {
            if(p.getTagName().equals("NICKNAME")) {
                // The nickname goes into both savedUrl and lastInput. Without a NICKNAME child,
                // lastInput keeps its earlier value, which is then truncated below.
                Pica.savedUrl = Pica.lastInput = readText(p);
            } else skipElement(p);
        }
        
        // The same nickname is truncated twice, once with ALIGN_LEFT and once with ALIGN_RIGHT,
        // into two separate display fields.
        Pica.lastSender = MainCanvas.truncateText(Pica.lastInput, MainCanvas.ALIGN_LEFT);
        Pica.lastCommand = MainCanvas.truncateText(Pica.lastInput, MainCanvas.ALIGN_RIGHT);
        
        Pica.statusBar.repaint();
    }
    
    private void handleRosterItem(MarkupTokenizer p) throws Exception {
        if (p.getTagName().equals("item")) {
            String jid = p.getAttribute("jid");
            String jname = p.getAttribute("name");
            String jgb = p.getAttribute("gbcode");
            String jsub = p.getAttribute("subscription");
            
            if(jname == null || jname.length() == 0) {
                jname = jid.substring(0, jid.indexOf("@"));
                jname = jname.replace('%', '@');
            }
            
            if(Pica.session.closed) {
                skipElement(p);
                return;
            }

            // Items with subscription normal are not added, and neither is the user's own JID.
            if(jsub == null || !jsub.equals("normal")) {
                if(!jid.toLowerCase().equals(Pica.loginScreen.accountName.replace('@', '%').toLowerCase() + "@msn.pica")) {
                    try {
                        // The item count is taken before and after addContact. onItemDrag runs
                        // only when the count changed, with the old and new counts.
                        int cc = MainCanvas.currentScreen.getItemCount();
                        Pica.historyStack.addContact(jid, jname, jgb, jsub);
                        MainCanvas.currentScreen.layoutItems();
                        MainCanvas.currentScreen.startMarquee();
                        int rc = MainCanvas.currentScreen.getItemCount();
                        if(cc != rc) {
                            MainCanvas.currentScreen.onItemDrag(Pica.statusBar, cc, rc);
                        }
                    } catch(Exception ex) {
                        // a failed screen update does not stop roster parsing
                    }
                }
            }
            
            Pica.statusBar.repaint();
            // Any children of the item are discarded, leaving the cursor on its end tag.
            while(p.next() == 2) {
                skipElement(p);
            }
        } else skipElement(p);
    }
    
    /**
     * Collects text events (4) until the tag name again equals the starting element's name, so
     * text inside nested children is appended too. An empty element gives "", never null, and the
     * cursor ends on the closing tag.
     */
    private static String readText(MarkupTokenizer p) throws Exception {
        int ev = 0;
        String tc = p.getTagName();
        StringBuffer sb = new StringBuffer("");
        
        ev = p.next();
        while(!tc.equals(p.getTagName())) {
            switch(ev) {
                case 4:
                    sb.append(p.getText());
                    break;
            }
            ev = p.next();
        }
        return sb.toString();
    }
    
    /**
     * Consumes events until end tag 3. Nested start tags recurse first, so for <a><b/></a> the end
     * tag of b does not end the loop for a.
     */
    private void skipElement(MarkupTokenizer p) throws Exception {
        int ev = 0;
        while((ev = p.next()) != 3) {
            if(ev == 2) skipElement(p);
        }
    }
    
    private void handleRoomList(MarkupTokenizer p) throws Exception {
        int cc = 0;
        
        // The count from before the rebuild is needed by refreshRow. It is taken only when a
        // ContactListScreen is showing.
        if(MainCanvas.currentScreen instanceof ContactListScreen) {
            cc = MainCanvas.currentScreen.getItemCount();
        }
        // The current item's children are cleared first, so the list is rebuilt only from this
        // reply's items.
        Pica.historyStack.currentItem.children.clearItems();
        
        while(p.next() == 2) {
            if(p.getTagName().equals("item")) {
                String ji = p.getAttribute("jid");
                String jn = p.getAttribute("name");
                
                // An item's children are discarded before its jid and name are passed on.
                while(p.next() == 2) {
                    skipElement(p);
                }
                ContactController.addMember(ji, jn);
            } else skipElement(p);
        }
        
        if(MainCanvas.currentScreen instanceof ContactListScreen) {
            Pica.historyStack.refreshListAt(cc);
        }
        Pica.statusBar.repaint();
    }
    
    /**
     * The channels the gateway offers: <channel jid name group icon> items, each with its links
     * <link type name url/>, go to the channel list (Pica.groupList), which is made and added as a
     * tab after the contact list the first time.
     */
    private void handleChannels(MarkupTokenizer p) throws Exception {
        while(p.next() == 2) {
            if(p.getTagName().equals("channel")) {
                String ji = p.getAttribute("jid");
                String jn = p.getAttribute("name");
                String jg = p.getAttribute("group");
                // icon must be numeric, or parseInt throws and parsing of the stream ends.
                int icon = Integer.parseInt(p.getAttribute("icon"));
                java.util.Vector links = new java.util.Vector();
                while(p.next() == 2) {
                    if(p.getTagName().equals("link")) {
                        // Each link row has five entries: the channel jid, type, name, url and an
                        // empty trailing string.
                        links.addElement(new String[] { ji, p.getAttribute("type"), p.getAttribute("name"), p.getAttribute("url"), "" });
                    }
                    // skipElement runs for every child, links included, so the cursor always ends
                    // past that child's end tag.
                    skipElement(p);
                }
                // copyInto fills an array sized exactly to the number of links, which may be zero.
                String[][] rows = new String[links.size()][];
                links.copyInto(rows);
                if(Pica.groupList == null) {
                    Pica.groupList = new ContactList();
                    // right of the contact list, also when the portal's page came first
                    Pica.statusBar.screens.insertElementAt(Pica.groupList, 1);
                }
                Pica.groupList.updateContact(ji, jn, jg, icon, rows);
            } else skipElement(p);
        }
        Pica.statusBar.repaint();
    }

    private void handleErrorText(MarkupTokenizer p, String etc) throws Exception {
        String et = readText(p);
        
        // The error text is passed on with a leading space; the code argument is not used here.
        ContactController.kickOut(" " + et);
    }
    
    private void handleClusterJoin(MarkupTokenizer p) throws Exception {
        while(p.next() == 2) {
            if(p.getTagName().equals("item")) {
                String ji = p.getAttribute("jid");
                String jn = p.getAttribute("name");
                String jsc = p.getAttribute("subscription");
                
                // An item's children are discarded first, so the cursor is past its end tag before
                // any update runs.
                while(p.next() == 2) {
                    skipElement(p);
                }
                if(jsc != null) {
                    // The count is taken before the change because refreshListAt needs the earlier
                    // size.
                    int cc = MainCanvas.currentScreen.getItemCount();
                    // none removes the jid and shows the strings[240] alert; member adds it and
                    // refreshes whichever list screen is showing. A null or other subscription
                    // changes nothing.
                    if(jsc.equals("none")) {
                        ContactController.removeFromGroup(ji);
                        Pica.historyStack.refreshListAt(cc);
                        AccountForm.showAlert(Pica.strings[240], 3000, Pica.statusBar);
                    } else if(jsc.equals("member")) {
                        ContactController.addMember(ji, jn);
                        if(MainCanvas.currentScreen instanceof PagedListScreen) {
                            Pica.contentView.refresh();
                        } else if(MainCanvas.currentScreen instanceof ContactListScreen) {
                            Pica.historyStack.refreshListAt(cc);
                        }
                    }
                }
            } else skipElement(p);
        }
    }
    
    private void handleClusterRole(MarkupTokenizer p) throws Exception {
        while(p.next() == 2) {
            if(p.getTagName().equals("item")) {
                String jr = p.getAttribute("role");
                String jb = p.getAttribute("reason");
                
                // Only roles none and blacklist with a non-empty reason produce an alert, showing
                // the matching string followed by the reason.
                if(jr.equals("none")) {
                    if(jb != null && jb.length() > 0) {
                        AccountForm.showAlert(Pica.strings[241] + jb, 5000, Pica.statusBar);
                    }
                } else if(jr.equals("blacklist")) {
                    if(jb != null && jb.length() > 0) {
                        AccountForm.showAlert(Pica.strings[242] + jb, 5000, Pica.statusBar);
                    }
                }
                
                // The session is refreshed after each item whenever no lastError is set.
                if(Pica.lastError == null) Pica.session.refresh();
                
                // A single next() moves off the item, which expects its end tag to follow
                // directly.
                p.next();
            } else skipElement(p);
        }
    }
    
}
