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
    Contact contact;              
    long openedTime;              
    private boolean forwardMode;  
    private String subject;       
    public String target;         

    public ChatTextBox(String caption, String recipientAddr, ChatMessage draft, Displayable previous, Contact contactRef) {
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
     * Shared by both constructors. Labels come from Pica.stringTable, which must be loaded before
     * any ChatTextBox is built.
     */
    private void createCommands() {
        sendCommand = new Command(Pica.stringTable[86], Command.OK, 2);  
        backCommand = new Command(Pica.stringTable[1], Command.BACK, 0); 
        attachCommand = new Command(Pica.stringTable[87], Command.SCREEN, 2);  
        menuCommand = new Command(Pica.stringTable[88], Command.SCREEN, 3);    
        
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
                    ActionDialog.showAlert(Pica.stringTable[89], 3000, this);
                    return;
                }
                
                if (forwardMode) {
                    // Forward path: the draft is saved before the local copy is made, shown in
                    // popupTwo, and the navigator is made current.
                    Pica.pageWorker.saveDraft(target, subject, text);
                    
                    ChatMessage emailMsg = new ChatMessage(target, text, (byte) 1, null, subject, new Date(), null);
                    emailMsg.extra = "";
                    // A true result means the mail cache dropped its oldest entry, and the view
                    // must drop matching rows below.
                    boolean cacheFull = Pica.sessionPage.addMailEntry(emailMsg);
                    
                    Pica.navigator.pendingRepaint = false;
                    
                    // Stop any pending idle timer
                    if (Pica.idleTimer != null) {
                        Pica.idleTimer.cancel();
                        Pica.idleTimer = null;
                        
                        if (Pica.popupTwo.currentTask != null) {
                            Pica.popupTwo.currentTask.timer = null;
                        }
                    }
                    
                    // Take the first queued task and move it to the end of the history
                    if (Pica.history.size() > 0) {
                        Pica.popupTwo.currentTask = (MessageTask) Pica.history.elementAt(0);
                        // Each time a task is taken from history, retryLimit is reset to the
                        // task's retry count.
                        Pica.retryLimit = MessageTask.retryCount;
                        
                        if (Pica.popupTwo.currentTask.active) {
                            Pica.popupTwo.currentTask.start();
                        }
                        
                        // The taken task goes from the front to the back, so successive sends
                        // cycle through the history in turn.
                        Pica.history.removeElementAt(0);
                        Pica.history.addElement(Pica.popupTwo.currentTask);
                    }
                    
                    // Remove oldest items if the cache was trimmed
                    if (cacheFull) {
                        // Index 0 is removed twice because each send adds two rows, the message
                        // and a SystemMessage. Trimming one cached entry means dropping that pair.
                        Pica.popupTwo.removeItemAt(0);
                        Pica.popupTwo.removeItemAt(0);
                    }
                    
                    Pica.popupTwo.addMessage(emailMsg);
                    Pica.popupTwo.addMessage(new SystemMessage());
                    Pica.popupTwo.layoutItems3();
                    
                    // Scrolls to the bottom. With contentHeight2 300 and viewHeight 200 the offset
                    // is 100. With content 150 it would be -50, which is clamped to 0.
                    Pica.popupTwo.scrollOffset = Pica.popupTwo.contentHeight2 - ChatView.viewHeight;
                    
                    if (Pica.popupTwo.scrollOffset <= 0) {
                        Pica.popupTwo.scrollOffset = 0;
                    }
                    
                    Pica.display.setCurrent(Pica.navigator);
                    
                } else {
                    if (contact != null) {
                        if (contact.level == 0) {
                            // checkState result for a level-0 contact: 2 refreshes the contact, 4
                            // alerts and aborts without sending, and 1 marks it active and records
                            // it in historyStack. Any other value just sends.
                            int res = MessageSender.checkState(contact);
                            
                            if (res == 2) {
                                ContactOpener.updateContact(contact, contact.name, contact.iconKind);
                            } else if (res == 4) {
                                ActionDialog.showAlert(Pica.stringTable[9], 3000, this);
                                return;
                            } else if (res == 1) {
                                contact.marked = true;
                                contact.active = true;
                                // The index is taken before the push so that insertAt uses the
                                // screen position that existed before this contact was added.
                                int idx = AddressUtil.currentScreen.nextIndex();
                                Pica.historyStack.push(contact);
                                Pica.historyStack.insertAt(idx, contact);
                            }
                        } else if (contact.level == 1) {
                            ContactOpener.updateContact(contact, contact.name, contact.iconKind);
                        }
                    }
                    
                    // Send the message
                    sendMessage(text);
                }
                
            } else if (cmd == backCommand) {
                Pica.display.setCurrent(previousScreen);
                
            } else if (cmd == attachCommand) {
                Pica.display.setCurrent(new ChatDisplay(this));
                
            } else if (cmd == menuCommand) {
                Pica.display.setCurrent(new ChatMenu(this));
            }
        } catch (Exception e) {
            // Silently ignore any exceptions during command handling
        }
    }

    
    /**
     * Delivers text to recipient through the page worker, then mirrors it locally. If popupOne
     * does not exist yet it is created and pushed as the last navigator screen. If it exists, it
     * is updated only while a ChatView is the top screen.
     */
    private void sendMessage(String text) {
        try {
            // Send the message via page worker
            Pica.pageWorker.deliver(recipient, text, "chat");
            
            // Create local message copy for immediate display
            ChatMessage sentMsg = new ChatMessage(recipient, text, (byte) 1, "");
            // The return value only matters in the existing-view branch. A newly created view has
            // no old rows to drop.
            boolean cacheFull = Pica.pageBrowser.addChatEntry(sentMsg);
            
            if (Pica.popupOne == null) {
                // Create new chat view if needed
                Pica.popupOne = new ChatView(contact);
                
                // Take the first queued task and move it to the end of the history
                if (Pica.history.size() > 0) {
                    Pica.popupOne.currentTask = (MessageTask) Pica.history.elementAt(0);
                    Pica.retryLimit = MessageTask.retryCount;
                    
                    if (Pica.popupOne.currentTask.active) {
                        Pica.popupOne.currentTask.start();
                    }
                    
                    Pica.history.removeElementAt(0);
                    Pica.history.addElement(Pica.popupOne.currentTask);
                }
                
                // Add message to chat view
                Pica.popupOne.addMessage(sentMsg);
                Pica.popupOne.addMessage(new SystemMessage());
                Pica.popupOne.layoutItems3();
                
                Pica.popupOne.scrollOffset = Pica.popupOne.contentHeight2 - ChatView.viewHeight;
                
                if (Pica.popupOne.scrollOffset <= 0) {
                    Pica.popupOne.scrollOffset = 0;
                }
                
                Pica.navigator.screens.addElement(Pica.popupOne);
                // Switches to the screen just appended, at index size - 1.
                Pica.navigator.switchTo(Pica.navigator.screens.size() - 1);
                
            } else if (Pica.navigator.screens.lastElement() instanceof ChatView) {
                // Append to existing chat view
                Pica.navigator.pendingRepaint = false;
                
                // Cancel idle timer if running
                if (Pica.idleTimer != null) {
                    Pica.idleTimer.cancel();
                    Pica.idleTimer = null;
                    
                    if (Pica.popupOne.currentTask != null) {
                        Pica.popupOne.currentTask.timer = null;
                    }
                }
                
                // Take the first queued task and move it to the end of the history
                if (Pica.history.size() > 0) {
                    Pica.popupOne.currentTask = (MessageTask) Pica.history.elementAt(0);
                    Pica.retryLimit = MessageTask.retryCount;
                    
                    if (Pica.popupOne.currentTask.active) {
                        Pica.popupOne.currentTask.start();
                    }
                    
                    Pica.history.removeElementAt(0);
                    Pica.history.addElement(Pica.popupOne.currentTask);
                }
                
                // Remove oldest items if the cache was trimmed
                if (cacheFull) {
                    // Two rows per sent message, the message and its SystemMessage, so one trimmed
                    // cache entry means two removals.
                    Pica.popupOne.removeItemAt(0);
                    Pica.popupOne.removeItemAt(0);
                }
                
                Pica.popupOne.addMessage(sentMsg);
                Pica.popupOne.addMessage(new SystemMessage());
                Pica.popupOne.layoutItems3();
                
                Pica.popupOne.scrollOffset = Pica.popupOne.contentHeight2 - ChatView.viewHeight;
                
                if (Pica.popupOne.scrollOffset <= 0) {
                    Pica.popupOne.scrollOffset = 0;
                }
            }
            
            Pica.display.setCurrent(Pica.navigator);
            
        } catch (Exception e) {
            // Show error alert to user
            ActionDialog.showAlert(Pica.stringTable[89], 1, this);
        }
    }
}
