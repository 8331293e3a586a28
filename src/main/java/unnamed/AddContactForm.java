/*
 * Provides the form for entering a contact address and checks it when OK is pressed. The input is
 * validated, turned into a JID by replacing '@' with '%' and appending AppConfig.domain, and
 * looked up in Pica.contacts. In adding mode it opens a ConnectScreen for a new or existing
 * contact. Otherwise it either sends a contact request behind the progress screen or shows an
 * alert chosen by the contact's record state. Each alert returns at once and leaves the form open
 * for another try; Cancel goes back to the main screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import pica.Pica;

public final class AddContactForm extends Form implements CommandListener 
{
    public TextField addressField;
    /**
     * Chosen at construction; it picks which branch OK takes and which alert is shown when the
     * user enters their own address.
     */
    private boolean adding;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Set on every OK press to the contact found for the typed address, or to a newly built one in
     * adding mode, so it can be read after the form is left.
     */
    public ContactItem contact = null;

    public AddContactForm(String title, boolean adding) 
    {
        super(title);
        // The field holds at most 113 characters, and constraint 1 is TextField.EMAILADDR.
        addressField = new TextField(Pica.texts[2], "", 113, 1);
        append(addressField);
        this.adding = adding;
        initCommands();
    }

    private void initCommands() 
    {
        // Type 1 is Command.SCREEN and type 2 is Command.BACK; the lower priority value puts
        // Cancel first among its type.
        okCommand = new Command(Pica.texts[0], 1, 1);
        cancelCommand = new Command(Pica.texts[1], 2, 0);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) 
    {
        if (command == okCommand) 
        {
            Object first = null;
            Object second = null;
            String userName = "";
            String hostName = "";
            String input = addressField.getString();
            String jid = (new StringBuffer(String.valueOf(input.replace('@', '%')))).append("@").append(AppConfig.domain).toString();
            contact = Pica.contacts.find(jid);
            if (input.indexOf('@') >= 0) 
            {
                userName = input.substring(0, input.indexOf('@'));
                if (input.length() > userName.length() + 1) 
                    hostName = input.substring(input.indexOf('@') + 1);
            }
            if (input.length() == 0) 
            {
                Pica.showAlert(Pica.texts[3], this);
                return;
            }
            if (Pica.account.address.equals(input)) 
            {
                if (adding) 
                {
                    Pica.showAlert(Pica.texts[4], this);
                    return;
                }
                Pica.showAlert(Pica.texts[5], this);
                return;
            }
            // Beyond Pica.isValidAddress, the user part needs 1 to 64 characters and the host part
            // 1 to 48. The '@' must not be first, and a '.' must appear somewhere other than
            // position 0.
            if (!Pica.isValidAddress(input) || userName.length() > 64 || hostName.length() > 48 || input.indexOf('@') <= 0 || userName.length() == 0 || hostName.length() <= 0 || input.indexOf(".") <= 0) 
            {
                Pica.showAlert(Pica.texts[6], this);
                return;
            }
            if (adding) 
            {
                if (contact == null) 
                {
                    // A contact not in the list is built with status 4 and flag 1 and handed to
                    // the ConnectScreen; it is not added to Pica.contacts here.
                    contact = new ContactItem(jid, "", "", "", "", input, "", (byte) 4, (byte) 1);
                    contact.displayText = TextUtil.format(input, 1);
                    Pica.connectScreen = new ConnectScreen((new StringBuffer(String.valueOf(Pica.texts[7]))).append(input).toString(), jid, null, this, contact);
                    Pica.display.setCurrent(Pica.connectScreen);
                    return;
                }
                if (contact.status == 7) 
                {
                    Pica.showTimedAlert(Pica.texts[8], 3000, Pica.mainScreen);
                    return;
                }
                if (contact.status == 8) 
                {
                    Pica.showTimedAlert(Pica.texts[9], 3000, Pica.mainScreen);
                    return;
                }
                // Rebuilt the same way as jid above, so it gives the same string.
                String contactJid = (new StringBuffer(String.valueOf(input.replace('@', '%')))).append("@").append(AppConfig.domain).toString();
                Pica.connectScreen = new ConnectScreen((new StringBuffer(String.valueOf(Pica.texts[7]))).append(contact.displayText).toString(), contactJid, null, this, contact);
                Pica.display.setCurrent(Pica.connectScreen);
                return;
            }
            // Outside adding mode, a request is sent when the address is unknown, or when its
            // record is in state 1 and its flag is 1. Any exception while sending or showing
            // progress falls back to a timed alert on the main screen.
            if (contact == null || contact != null && Pica.contacts.recordOf(contact).state == 1 && contact.flag == 1) 
                try 
                {
                    Pica.client.sendContactRequest(jid);
                    Pica.progressScreen.prepare(3, Pica.display.getCurrent());
                    Pica.display.setCurrent(Pica.progressScreen);
                    Pica.progressScreen.start();
                    return;
                }catch(Exception _ex) 
                {
                    Pica.showTimedAlert(Pica.texts[10], 3000, Pica.mainScreen);
                    return;
                }
            // Every other case gets an alert picked by record state, and the form stays current. A
            // state not listed here leaves the screen unchanged with no feedback.
            ContactRecord contactrecord;
            if ((contactrecord = Pica.contacts.recordOf(contact)) != null) 
            {
                if (contactrecord.state == 2) 
                {
                    Pica.showTimedAlert(Pica.texts[11], 3000, this);
                    return;
                }
                if (contactrecord.state == 1 && contact.flag == 0) 
                {
                    Pica.showTimedAlert(Pica.texts[12], 3000, this);
                    return;
                }
                if (contactrecord.state == 4) 
                {
                    Pica.showTimedAlert(Pica.texts[13], 3000, this);
                    return;
                }
                if (contactrecord.state == 3) 
                {
                    Pica.showTimedAlert(Pica.texts[14], 3000, this);
                    return;
                }
            }
        } else 
            if (command == cancelCommand) 
                Pica.display.setCurrent(Pica.mainScreen);
    }
}
