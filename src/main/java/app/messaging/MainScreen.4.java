package app.messaging;

import core.AppConstants;
import core.CommandDispatcher;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import ui.Contact;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;

public final class MainScreen extends MainCanvas implements Runnable, CommandListener {
   public static MenuPanel screen;
   public static MessengerController session;
   public static MessengerStore settings;
   public static Vector items2;
   private Object contactAddress;
   private String pendingLabel;
   private String pendingTitle;
   private String displayName;
   private byte commandCode;
   private Object pendingData;
   private Displayable currentDisplayable;
   private Contact activeChat;
   private long lastTime = 0L;
   MessageReader canvasView;
   public static Hashtable entryMap = new Hashtable();
   private RequestDispatcher app;
   public static CommandDispatcher chatSession;
   public static String lastMessage = "";
   public static String statusText;


   /**
    * Routes command n by the current peekState(). Code 11 is never dispatched, and code 33 is
    * handled here whatever the state. Exceptions are printed and swallowed, so callers never see a
    * handler fail.
    */
   public final void handleCommand2(byte n, Object args) {
      try {
         byte peekState = peekState();
         if (n != 11) {
            if(n != 33) {
               if (peekState == 61) {
                  handleConnectionEvent(n, args);
               } else if (peekState == 2) {
                  this.handleLoginEvent(n, args);
               } else if (peekState == 27) {
                  this.onCancelCommand(n, args);
               } else if (peekState != 4 && peekState != 5 && peekState != 22 && peekState != 15 && peekState != 14 && peekState != 16 && peekState != 57 && peekState != 60 && peekState != 79 && peekState != 82 && peekState != 81) {
                  if (peekState == 10) {
                     this.onProcessQueueCommand(n, args);
                  } else if (peekState == 6) {
                     this.onRegisterCommand(n, args);
                  } else if (peekState == 7) {
                     this.onSignInCommand(n, args);
                  } else if(peekState != 8 && peekState != 75) {
                     if(peekState == 9) {
                        this.onInfoCommand(n, args);
                     } else if(peekState == 11) {
                        this.handleSyncEvent(n, args);
                     } else if(peekState == 12) {
                        this.dispatchEvent(n, args);
                     } else if(peekState == 62 || peekState == 63 || peekState == 64 || peekState == 65 || peekState == 77 || peekState == 78) {
                        handleServerEvent(n, args);
                     } else if (peekState == 3) {
                        this.onExitCommand(n, args);
                     } else if (peekState == 23) {
                        this.onEditProfileCommand(n, args);
                     } else if (peekState == 54) {
                        this.onFlowSettingCommand(n, args);
                     } else if (peekState == 24) {
                        this.onSendMessageCommand(n, args);
                     } else if (peekState == 25) {
                        this.onAddContactCommand(n, args);
                     } else if (peekState == 55) {
                        this.onEditNameCommand(n, args);
                     } else if (peekState == 26) {
                        this.onVerifyFriendCommand(n, args);
                     } else if (peekState == 29) {
                        this.onSystemSettingCommand(n, args);
                     } else if(peekState == 35) {
                        handleMessage(n, args);
                     } else if(peekState == 51) {
                        handleMessage(n, args);
                     } else if(peekState == 38) {
                        handleEmotionEvent(n, args);
                     } else if(peekState == 53) {
                        handleLevelCheck(n, args);
                     } else if(peekState == 36) {
                        handleAddMembers(n, args);
                     }else if(peekState == 37) {
                        handleAddMembers(n, args);
                     }else if(peekState == 49) {
                        handleRecordList(n, args);
                     } else if(peekState == 50) {
                        saveSession(n, args);
                     } else if(peekState == 52) {
                        handleSendSmsCommand(n, args);
                     } else if(peekState == 59) {
                        handleGridCommand(n, args);
                     } else if(peekState == 69) {
                        onSaveBookEvent(n, args);
                     } else if(peekState == 70) {
                        onBookListEvent(n, args);
                     } else if(peekState == 72) {
                        onCouponListEvent(n, args);
                     } else if(peekState == 73) {
                        onSimpleEvent(n, args);
                     } else if(peekState == 80) {
                        onModifyStateEvent(n, args);
                     }

                  } else {
                     this.onLoginCommand(n, args);
                  }
               } else {
                  this.onBackCommand(n, args);
               }
            } else {// n == 33
                // args must be an Object[] with the prompt text at [0] and a Boolean at [1]. A
                // null Boolean fails on unboxing, and that exception is caught below.
                Object[] params = (Object[])((Object[])args);
                if((Boolean)params[1] && params[0].equals(Strings.updateConfirm)) {
                    // Both target states, 62 and 64, are among those that handleCommand2 sends to
                    // handleServerEvent.
                    if(settings.hasZwpGroup) {
                        this.navigate((byte) 3, (byte) 64, (Object)null);
                        this.createTextBox(settings.zwpCode, (String)null, (byte)0, formNameFor((byte)64));
                    } else {
                        this.navigate((byte) 3, (byte) 62, (Object)null);
                        this.createTextBox(settings.zwpCode, (String)null, (byte)0, formNameFor((byte)62));
                    }
                }
            }
         }

         // The flush runs only after the handler returns normally. If the handler throws, control
         // jumps to the catch and the flush is skipped.
         if (n == 3 && session != null) {
             session.flushSender();
         }
      }catch (Exception e) {
         e.printStackTrace();
      }


   }

   /**
    * Each call overwrites commandCode and pendingData, so only the last text box's context is
    * kept. 256 is the maximum length and 0 is TextField.ANY. Command type 2 is BACK and 4 is OK.
    */
   private TextBox createTextBox(String labelText, String templateText, byte commandCode, Object pendingData) {
      this.commandCode = commandCode;
      this.pendingData = pendingData;
      TextBox textBox;
      (textBox = new TextBox(labelText, templateText, 256, 0)).addCommand(new Command(Strings.back, 2, 0));
      textBox.addCommand(new Command(Strings.textOk, 4, 1));
      textBox.addCommand(new Command(Strings.textOption, 4, 2));
      textBox.addCommand(new Command(Strings.phrases, 4, 3));
      textBox.setCommandListener(this);
      return textBox;
   }

   /**
    * Each call replaces currentDisplayable. Type 3 is List.IMPLICIT and fit policy 1 is
    * TEXT_WRAP_ON. Selection indexes 0 to 9 correspond to phrase1 through phrase10.
    */
   private List createMenuList(Displayable nextDisplayable) {
      this.currentDisplayable = nextDisplayable;
      List menuList;
      (menuList = new List(Strings.phrases, 3)).setFitPolicy(1);
      menuList.append(Strings.phrase1, null);
      menuList.append(Strings.phrase2, null);
      menuList.append(Strings.phrase3, null);
      menuList.append(Strings.phrase4, null);
      menuList.append(Strings.phrase5, null);
      menuList.append(Strings.phrase6, null);
      menuList.append(Strings.phrase7, null);
      menuList.append(Strings.phrase8, null);
      menuList.append(Strings.phrase9, null);
      menuList.append(Strings.phrase10, null);
      menuList.addCommand(new Command(Strings.ok, 4, 1));
      menuList.addCommand(new Command(Strings.back, 2, 0));
      menuList.setCommandListener(this);
      return menuList;
   }
   
   /**
    * lastServerIndex is not touched here. gbCode and extraData become empty strings, not null.
    */
   private static void resetLoginState(int serverIndex) {
     settings.data = null;
     settings.setServerIndex(serverIndex);
     settings.gbCode = "";
     settings.extraData = "";
     settings.hidden = false;
     settings.hasExtra = false;
     settings.pollMode = 0;
     settings.serverMode = 0;
   }

   /**
    * Event 14 handles list changes, 25 handles checkbox toggles and 10 handles menu commands.
    * Anything else goes to handleDisplayEvent.
    */
   private void handleLoginEvent(int eventType, Object payload) throws Exception {
      if (eventType == 14) {
         Object[] params = (Object[])((Object[])payload);
         ui.FormCanvas form = (ui.FormCanvas)this.getForm("login");
         String account = (String)params[17];
         String loginMode;
         if ((loginMode = (String)params[11]) != null && loginMode.equals(Strings.serverSelect)) {
            int index = form.getListSelection(1);
            settings.setServerIndex(index);
            if (index != AppConstants.domainSuffixes.length - 1) {
               // Eight or more items means the extra item at index 2 is already there. Removing it
               // before adding keeps repeated selections from piling up items. The last server
               // entry only removes it and adds nothing.
               if (form.getItemCount() >= 8) {
                  form.items.removeElementAt(2);
               }

               form.addComponent(account, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)2, null);
               // Per-server login data is cleared only when the server really changes. Picking the
               // same server again reloads the saved session instead.
               if(index != settings.lastServerIndex){
                  resetLoginState(index);
               }else {
                  session.loadSession();
               }
               this.navigate((byte)2, (byte)2, (Object)null);
               form.layoutItems();
            } else if (form.getItemCount() >= 8) {
               form.items.removeElementAt(2);
               
               if(index != settings.lastServerIndex){
                  resetLoginState(index);
               }else {
                  session.loadSession();
               }
               
               this.navigate((byte)2, (byte)2, (Object)null);
               form.layoutItems();
            }
         } else if(loginMode != null && loginMode.equals(Strings.modeSelect)) {
       	  List list = (List)params[19];
          int selectedIndex = list.getSelectedIndex();
          // pollMode and serverMode both take the selected list index, cast to byte.
          settings.pollMode = (byte)selectedIndex;
          settings.serverMode = settings.pollMode;
         }
      } else if (eventType == 25) {
         Boolean lsChecked;
         if ((lsChecked = (Boolean)((Object[])((Object[])payload))[14]).booleanValue()) {
            String nextState;
            if ((nextState = (String)((Object[])((Object[])payload))[11]).equals(Strings.rememberPassword)) {
               this.restoreAccount();
               this.navigate((byte)0, (byte)5, (Object)null);
            } else if (nextState.equals(Strings.autoLogin)) {
               // Only the first enabling sets hasExtra and also moves to state 5 after state 57.
               if (!settings.hasExtra) {
                  this.restoreAccount();
                  settings.hasExtra = true;
                  this.navigate((byte)0, (byte)57, (Object)null);
                  this.navigate((byte)0, (byte)5, (Object)null);
               } else {
                  this.restoreAccount();
                  this.navigate((byte)0, (byte)57, (Object)null);
               }
            }
         } else {
            String nextState;
            // Unchecking remember password also unchecks the form's last item and clears both
            // hasExtra and hidden.
            if ((nextState = (String)((Object[])((Object[])payload))[11]).equals(Strings.rememberPassword)) {
               ui.FormCanvas form;
               if ((form = (ui.FormCanvas)this.getForm("login")) != null) {
                  form.setItemChecked(form.getItemCount() - 1, false);
               }

               settings.hasExtra = false;
               settings.hidden = false;
            } else if(nextState.equals(Strings.autoLogin)) {
               settings.hidden = false;
            }
         }
      } else if (eventType == 10) {
         if (((String)payload).equals(Strings.register)) {
            this.restoreAccount();
            this.navigate((byte)2, (byte)6, (Object)null);
         } else if (((String)payload).equals(Strings.login)) {
            if (MessengerStore.recordStoreExists("loginaccount")) {
              settings.loadLoginAccount();
            }

            ui.FormCanvas form;
            String userName = (form = (ui.FormCanvas)this.getForm("login")).getItemText(2);
            // The password is found by counting back from the end because item 2 is added or
            // removed when the server changes, which shifts the items before it.
            String password = form.getItemText(form.getItemCount() - 4);
            if(userName != null && userName.length() != 0){
                
                // The name is lowercased before the domain check, validation and the saved-contact
                // lookup.
                userName = userName.toLowerCase();

                // Unless the last server entry is chosen, the account is completed with the chosen domain suffix.
                if(form.getListSelection(1) != AppConstants.domainSuffixes.length - 1) {
                    // With a non-last server, the name may not contain "@". For example, "abc"
                    // becomes "abc" followed by the text of item 1.
                    if(userName.indexOf("@") >= 0) {
                        screen.showMessage(Strings.notice, Strings.accountHasDomain, null, null, 3000, null);
                        return;
                    }
                    userName = userName + form.getItemText(1);
                }

                if(password != null && password.length() != 0) {
                    String errorMsg;
                    if((errorMsg = this.validateAddress(userName, true)) != null){
                        screen.showMessage((String)null, errorMsg, null, null, 3000, null);
                        return;
                    }

                    // The password is rejected unless isPrintableAscii accepts it.
                    if (!isPrintableAscii(password)) {
                        screen.showMessage((String)null, Strings.invalidPassword, null, null, 3000, null);
                        return;
                    }

                    Contact contact = settings.loadSelfContact(userName);
                    this.restoreAccount();
                    // A saved contact with a non-null note counts as a known account and its
                    // settings are restored. Otherwise defaults apply and navigation goes to state
                    // 8.
                    if (contact != null && contact.note != null) {
                        this.navigate((byte)2, (byte)3, (Object)null);
                        settings.currentUser = userName;
                        MainScreen.session.restartSenderWithParams(userName, password);
                        settings.showOffline = contact.muted;
                        settings.showOnline = contact.hasUnread;
                        settings.statusCode = contact.nickname;
                        settings.statusDetail = contact.deviceName;
                        settings.statusExtra = contact.device;
                        settings.setAutoReconnect(contact.enabled);
                        settings.photoEnabled = contact.secure;
                        settings.notifyOn = contact.compressed;
                        // Modes pair up as 1/2 and 3/4, with the even one used when auto reconnect
                        // is on. For example, mode 3 becomes 4 when contact.enabled is true, and 4
                        // becomes 3 when it is false. Any other mode value is left as is.
                        byte modeValue = settings.getMode();
                        if(contact.enabled) {
                            if(modeValue == 1 || modeValue == 3) {
                                settings.setMode((byte)(modeValue + 1));
                            }
                        }else if(modeValue == 2 || modeValue == 4) {
                            settings.setMode((byte)(modeValue - 1));
                        }
                    } else {
                        // For an account with no saved contact, the status fields default to the
                        // string "0".
                        settings.account = null;
                        this.navigate((byte)2, (byte)8, (Object)null);
                        settings.currentUser = userName;
                        settings.showOffline = true;
                        settings.showOnline = true;
                        settings.statusCode = "0";
                        settings.statusDetail = "0";
                        settings.statusExtra = "0";
                        settings.setAutoReconnect(true);
                        settings.photoEnabled = false;
                        settings.notifyOn = true;
                    }
                } else {
                    screen.showMessage((String)null, Strings.emptyPassword, null, null, 3000, null);
                }
            } else {
                screen.showMessage((String)null, Strings.emptyAccount, null, null, 3000, null);
            }
         } else if (((String)payload).equals(Strings.help)) {
            this.restoreAccount();
            this.navigate((byte)0, (byte)4, (Object)null);
         } else if(((String)payload).equals(Strings.connectionSettings)) {
        	 this.navigate((byte)0, (byte)61, (Object)null);
         } else if(((String)payload).equals(Strings.gridMenu)) {
        	this.navigate((byte) 3, (byte) 59, (Object)null);
         } else if (((String)payload).equals(Strings.exit)) {
            this.exitApp();
         }
      } else {
         this.handleDisplayEvent(eventType, payload);
      }
   }

   private void handleConnectionEvent(int eventType, Object payload) throws Exception {
      if (eventType == 10) {
         if (((String)payload).equals(Strings.ok)) {
            ui.FormCanvas form;
            boolean isProxyEnabled = (form = (ui.FormCanvas)this.getForm("connectionsetting")).isChecked(0);
            
            boolean needSync = false;
           if (settings.isProxyEnabled() != isProxyEnabled) {
              needSync = true;
           }
           // Without a grid store, the flag is applied at once and command 39 is issued.
           if(!MessengerStore.hasGridStore()) {
              settings.proxyEnabled = isProxyEnabled;
              this.handleCommand((byte)39, (Object)null);
           }else{
              // In this branch settings.proxyEnabled is left unchanged. Only the stored flag is
              // written, and a notice is shown if it differed.
              if(!settings.pushEnabled || settings.forceSend) {
                this.navigate((byte)1, (byte)0, (Object)null);
                if(needSync){
                    screen.showMessage((String)null, Strings.connectionChanged, null, null, 3000, null);
                }
              }else {
                 settings.proxyEnabled = isProxyEnabled;
                 this.navigate((byte)1, (byte)0, (Object)null);
              }
           }
           // The proxy flag is written only when the checkbox differs from the current setting.
           if(needSync)
              MessengerStore.saveProxyFlag(isProxyEnabled);
         } else if (((String)payload).equals(Strings.exit)) {
            this.exitApp();
         } else if (((String)payload).equals(Strings.cancel)) {
            this.navigate((byte)1, (byte)0, (Object)null);
         }
      }
   }

   private void handleSyncEvent(int eventType, Object payload) throws Exception {
      if (eventType == 10) {
         if (((String)payload).equals(Strings.decline)) {
            this.confirmExit();
         } else if (((String)payload).equals(Strings.accept)) {
            // A connected sender moves to state 3, and an unconnected one issues command 57 first.
            if (session.sender.connected) {
               this.navigate((byte)2, (byte)3, (Object)null);
            } else {
               this.handleCommand((byte)57, (Object)null);
            }
            // notify() must be called while holding session.sender's monitor, or it throws
            // IllegalMonitorStateException. It wakes one thread waiting on the sender, if any, on
            // both the connected and the unconnected path.
            synchronized (session.sender) {
                session.sender.notify();
            }
         }
      } else {
         this.handleProfileEvent(eventType, payload);
      }
   }

}
