package pica;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatTextBox extends TextBox implements CommandListener {

    public String recipient;
    private Displayable previousScreen;
    private Command sendCommand;
    private Command backCommand;
    private Command attachCommand;
    private Command menuCommand;
    ListItem contact;              
    long openedTime;              
    private boolean forwardMode;  
    private String subject;       
    public String target;         

    public ChatTextBox(String caption, String recipientAddr, ChatMessage draft, Displayable previous, ListItem contactRef) {
        super(caption, "", 100, TextField.ANY);
        // getMaxSize is read back because the device may grant less than the 100 characters asked
        // for.
        int limit = getMaxSize();
        recipient = recipientAddr;
        previousScreen = previous;
        contact = contactRef;
        
        // Populate with draft text if available
        String draftText = "";
        if (draft != null) {
            // setString rejects text longer than the box's maximum size, so a longer draft is cut
            // to fit. With a limit of 100, a 150-character draft keeps its first 100 characters.
            draftText = draft.body.length() <= limit ? draft.body : draft.body.substring(0, limit);
        }
        setString(draftText);
        
        openedTime = System.currentTimeMillis();
        createCommands();
    }

    /**
     * Forward-mode box: sends to toAddress with resourceId as subject, and does not keep a
     * contact. openedTime is left at 0 here, so the 300 ms guard in commandAction never applies to
     * this box.
     */
    public ChatTextBox(String caption, String toAddress, String resourceId, Displayable previous) {
        super(caption, "", 100, TextField.ANY);
        target = toAddress;
        subject = resourceId;
        previousScreen = previous;
        createCommands();
        forwardMode = true;
    }

    /**
     * Shared by both constructors. Labels come from Pica.strings, which must be loaded before
     * any ChatTextBox is built.
     */
    private void createCommands() {
        sendCommand = new Command(Pica.strings[86], Command.OK, 2);  
        backCommand = new Command(Pica.strings[1], Command.BACK, 0); 
        attachCommand = new Command(Pica.strings[87], Command.SCREEN, 2);  
        menuCommand = new Command(Pica.strings[88], Command.SCREEN, 3);    
        
        addCommand(sendCommand);
        addCommand(backCommand);
        addCommand(attachCommand);
        addCommand(menuCommand);
        setCommandListener(this);
    }

    
    /**
     * Dispatches the four commands. Any exception is swallowed, and the screen then stays as it
     * was.
     */
    public final void commandAction(Command cmd, Displayable scr) {
        try {
            // Ignore commands issued within 300 ms of opening
            if (System.currentTimeMillis() - openedTime <= 300L) {
                return;
            }

            if (cmd == sendCommand) {
                String text = getString();
                
                // Validate input - don't allow empty messages
                if (text.length() == 0) {
                    AccountForm.showAlert(Pica.strings[89], 3000, this);
                    return;
                }
                
                if (forwardMode) {
                    // Forward path: the draft is saved before the local copy is made, shown in
                    // popupTwo, and the navigator is made current.
                    Pica.session.saveDraft(target, subject, text);
                    
                    ChatMessage emailMsg = new ChatMessage(target, text, (byte) 1, null, subject, new Date(), null);
                    emailMsg.text2 = "";
                    // A true result means the mail cache dropped its oldest entry, and the view
                    // must drop matching rows below.
                    boolean cacheFull = Pica.sessionPage.addMailEntry(emailMsg);
                    
                    Pica.statusBar.pendingRepaint = false;
                    
                    // Stop any pending idle timer
                    if (Pica.idleTimer != null) {
                        Pica.idleTimer.cancel();
                        Pica.idleTimer = null;
                        
                        if (Pica.popupTwo.owner != null) {
                            Pica.popupTwo.owner.scrollTask = null;
                        }
                    }
                    
                    // Take the first queued task and move it to the end of the history
                    if (Pica.history.size() > 0) {
                        Pica.popupTwo.owner = (AdvertLink) Pica.history.elementAt(0);
                        // Each time a task is taken from history, retryLimit is reset to the
                        // task's retry count.
                        Pica.retryLimit = AdvertLink.textX;
                        
                        if (Pica.popupTwo.owner.scrolling) {
                            Pica.popupTwo.owner.startScroll();
                        }
                        
                        // The taken task goes from the front to the back, so successive sends
                        // cycle through the history in turn.
                        Pica.history.removeElementAt(0);
                        Pica.history.addElement(Pica.popupTwo.owner);
                    }
                    
                    // Remove oldest items if the cache was trimmed
                    if (cacheFull) {
                        // Index 0 is removed twice because each send adds two rows, the message
                        // and a LayoutDefaults. Trimming one cached entry means dropping that pair.
                        Pica.popupTwo.removeItemAt(0);
                        Pica.popupTwo.removeItemAt(0);
                    }
                    
                    Pica.popupTwo.addItem(emailMsg);
                    Pica.popupTwo.addItem(new LayoutDefaults());
                    Pica.popupTwo.layoutItems3();
                    
                    // Scrolls to the bottom. With contentHeight2 300 and viewHeight 200 the offset
                    // is 100. With content 150 it would be -50, which is clamped to 0.
                    Pica.popupTwo.scrollOffset = Pica.popupTwo.contentHeight2 - ChatListScreen.viewHeight;
                    
                    if (Pica.popupTwo.scrollOffset <= 0) {
                        Pica.popupTwo.scrollOffset = 0;
                    }
                    
                    Pica.display.setCurrent(Pica.statusBar);
                    
                } else {
                    if (contact != null) {
                        if (contact.level == 0) {
                            // checkState result for a level-0 contact: 2 refreshes the contact, 4
                            // alerts and aborts without sending, and 1 marks it active and records
                            // it in historyStack. Any other value just sends.
                            int res = ContactListScreen.statusCategory(contact);
                            
                            if (res == 2) {
                                ContactController.updateContact(contact, contact.name, contact.iconKind);
                            } else if (res == 4) {
                                AccountForm.showAlert(Pica.strings[9], 3000, this);
                                return;
                            } else if (res == 1) {
                                contact.marked = true;
                                contact.active = true;
                                // The index is taken before the push so that insertAt uses the
                                // screen position that existed before this contact was added.
                                int idx = MainCanvas.currentScreen.selected;
                                Pica.historyStack.detachContact(contact);
                                Pica.historyStack.insertAt(idx, contact);
                            }
                        } else if (contact.level == 1) {
                            ContactController.updateContact(contact, contact.name, contact.iconKind);
                        }
                    }
                    
                    // Send the message
                    sendMessage(text);
                }
                
            } else if (cmd == backCommand) {
                Pica.display.setCurrent(previousScreen);
                
            } else if (cmd == attachCommand) {
                Pica.display.setCurrent(new SmileyPicker(this));
                
            } else if (cmd == menuCommand) {
                Pica.display.setCurrent(new InsertMenu(this));
            }
        } catch (Exception e) {
            // Silently ignore any exceptions during command handling
        }
    }

    
    /**
     * Delivers text to recipient through the page worker, then mirrors it locally. If popupOne
     * does not exist yet it is created and pushed as the last navigator screen. If it exists, it
     * is updated only while a ChatListScreen is the top screen.
     */
    private void sendMessage(String text) {
        try {
            // Send the message via page worker
            Pica.session.deliver(recipient, text, "chat");
            
            // Create local message copy for immediate display
            ChatMessage sentMsg = new ChatMessage(recipient, text, (byte) 1, "");
            // The return value only matters in the existing-view branch. A newly created view has
            // no old rows to drop.
            boolean cacheFull = Pica.messageCache.addChatEntry(sentMsg);
            
            if (Pica.chatView == null) {
                // Create new chat view if needed
                Pica.chatView = new ChatListScreen(contact);
                
                // Take the first queued task and move it to the end of the history
                if (Pica.history.size() > 0) {
                    Pica.chatView.owner = (AdvertLink) Pica.history.elementAt(0);
                    Pica.retryLimit = AdvertLink.textX;
                    
                    if (Pica.chatView.owner.scrolling) {
                        Pica.chatView.owner.startScroll();
                    }
                    
                    Pica.history.removeElementAt(0);
                    Pica.history.addElement(Pica.chatView.owner);
                }
                
                // Add message to chat view
                Pica.chatView.addItem(sentMsg);
                Pica.chatView.addItem(new LayoutDefaults());
                Pica.chatView.layoutItems3();
                
                Pica.chatView.scrollOffset = Pica.chatView.contentHeight2 - ChatListScreen.viewHeight;
                
                if (Pica.chatView.scrollOffset <= 0) {
                    Pica.chatView.scrollOffset = 0;
                }
                
                Pica.statusBar.screens.addElement(Pica.chatView);
                // Switches to the screen just appended, at index size - 1.
                Pica.statusBar.switchTo(Pica.statusBar.screens.size() - 1);
                
            } else if (Pica.statusBar.screens.lastElement() instanceof ChatListScreen) {
                // Append to existing chat view
                Pica.statusBar.pendingRepaint = false;
                
                // Cancel idle timer if running
                if (Pica.idleTimer != null) {
                    Pica.idleTimer.cancel();
                    Pica.idleTimer = null;
                    
                    if (Pica.chatView.owner != null) {
                        Pica.chatView.owner.scrollTask = null;
                    }
                }
                
                // Take the first queued task and move it to the end of the history
                if (Pica.history.size() > 0) {
                    Pica.chatView.owner = (AdvertLink) Pica.history.elementAt(0);
                    Pica.retryLimit = AdvertLink.textX;
                    
                    if (Pica.chatView.owner.scrolling) {
                        Pica.chatView.owner.startScroll();
                    }
                    
                    Pica.history.removeElementAt(0);
                    Pica.history.addElement(Pica.chatView.owner);
                }
                
                // Remove oldest items if the cache was trimmed
                if (cacheFull) {
                    // Two rows per sent message, the message and its LayoutDefaults, so one trimmed
                    // cache entry means two removals.
                    Pica.chatView.removeItemAt(0);
                    Pica.chatView.removeItemAt(0);
                }
                
                Pica.chatView.addItem(sentMsg);
                Pica.chatView.addItem(new LayoutDefaults());
                Pica.chatView.layoutItems3();
                
                Pica.chatView.scrollOffset = Pica.chatView.contentHeight2 - ChatListScreen.viewHeight;
                
                if (Pica.chatView.scrollOffset <= 0) {
                    Pica.chatView.scrollOffset = 0;
                }
            }
            
            Pica.display.setCurrent(Pica.statusBar);
            
        } catch (Exception e) {
            // Show error alert to user
            AccountForm.showAlert(Pica.strings[89], 1, this);
        }
    }
}
