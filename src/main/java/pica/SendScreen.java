/*
 * Carries out a navigator row's action, chosen by the action code. It opens a browser link, dials
 * a number, prompts for or prepares an SMS, or opens an internal link. The browser, dial and
 * internal-link cases report the visit at once through `sendAdvisit`. The SMS cases report it only
 * after `run` has sent the message on a background thread. For a typed SMS, `dispatch` shows a
 * `TextBox` whose commands reach `commandAction`, which stores the text and starts that thread.
 */
package pica;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** 
 * Navigator row with an action.
 * Opens a link, launches a URL in the native browser, dials a number or sends an SMS,
 * then reports the visit.
 */
public class SendScreen extends BaseRow implements Runnable, CommandListener
{
	public int position = 0;
	public int offsetX, offsetY;
	
	public int rowHeight = ScrollList.margin;
	public int selectedIndex = -1;
	
	public boolean enabled = true;
	public byte action;
	public int depth = 1;
	public boolean sent = false;
	
	public void drawBody(Graphics g, int x, int y) { }
	
	Command backCommand;
	Command sendCommand;
	
	/**
	 * These fields are shared by `dispatch`, `commandAction` and `run`: address and payloadText
	 * make up the SMS, advisitParams the visit report, and target the raw action argument.
	 */
	String payloadText = "";
	String address = "";
	String advisitParams = "";
	String target = "";
	
	public final void dispatch()
	{				
		// Actions come in pairs that behave alike: 22/18 browser, 23/19 dial, 25/21 typed SMS,
		// 24/20 preset SMS, and 3/2 internal link.
		if (action == 22 || action == 18)
		{
			String url = Pica.resolveUrl(target);
			try
			{
				Pica.instance.openUrl(url);
			}
			catch (Exception ex)
			{
				AccountForm dl = new AccountForm(Pica.strings[35], Pica.strings[214] + url, Pica.display.getCurrent());
				// On failure an error form is shown and the visit is not reported.
				return;
			}				
			sendAdvisit(advisitParams);
		}
		else if (action == 23 || action == 19)
		{
			try
			{
				Pica.instance.dialPhone(target);
			}
			catch (Exception ex)
			{
				AccountForm dl = new AccountForm(Pica.strings[35], Pica.strings[215] + target, Pica.display.getCurrent());
				return;
			}				
			sendAdvisit(advisitParams);
		}
		else if (action == 25 || action == 21)
		{
			// Number up to ';' (or the whole target); the text is typed by the user
			address = target.substring(0,
				(target.indexOf(";") != -1 ? target.indexOf(";")
				: target.length()));

			if (Pica.smsSupported)
			{
				TextBox tb = new TextBox(Pica.strings[211], "", 256, TextField.ANY);
				backCommand = new Command(Pica.strings[1], Command.BACK, 0);
				sendCommand = new Command(Pica.strings[86], Command.OK, 1);
				tb.addCommand(backCommand);
				tb.addCommand(sendCommand);
				tb.setCommandListener(this);
				// The user types the text, and `commandAction` starts sending when Send is chosen.
				Pica.display.setCurrent(tb);
			}
			else
			{
				// Without SMS support, an error form naming the number is shown instead of the
				// text box.
				AccountForm dl = new AccountForm(Pica.strings[212], Pica.strings[213] + address + "!", 23);
			}
		}
		else if (action == 24 || action == 20)
		{
			// Target is "number;text"
			String title = target;
			// Target must contain a ';'. For "555;Hello", address is "555" and payloadText is
			// "Hello".
			address = title.substring(0, title.indexOf(";"));
			payloadText = title.substring(title.indexOf(";") + 1)
				.substring(0);

			if (Pica.smsSupported)
				new Thread(this).start();
			else
			{
				AccountForm dl = new AccountForm(Pica.strings[212], Pica.strings[201] + payloadText + Pica.strings[173] + address + "!", 23);
			}
		}
		else if (action == 3 || action == 2)
		{
			Pica.openLink((byte) 0, target, (byte) -1, null);
			sendAdvisit(advisitParams);
		}
	}

	public static void sendAdvisit(String advisitParams)
	{
		// No report is sent when the parameters are null or empty. Otherwise they are inserted
		// verbatim as attributes after the account name.
		if (advisitParams == null || advisitParams.length() <= 0) return;
		StringBuffer sb = new StringBuffer();
		sb.append("<advisit from='");
		sb.append(Pica.loginScreen.accountName);
		sb.append("' ");
		sb.append(advisitParams);
		sb.append("/>");
		Pica.session.submit(sb.toString());
	}	

	public final void run()
	{
		MessageConnection msgConn = null;
		boolean failed = false;
		// A failure in either the send or the close counts as failure. Only full success reports
		// the visit and returns to the status bar.
		String smsUrl = "sms://" + address;
		try
		{
			msgConn = (MessageConnection) Connector.open(smsUrl);
			TextMessage outgoing = (TextMessage) msgConn.newMessage("text");
			outgoing.setPayloadText(payloadText);
			msgConn.send(outgoing);
		}
		catch (Exception ex)
		{
			failed = true;
			AccountForm dl = new AccountForm(Pica.strings[212], 
				Pica.strings[201] + 
				payloadText + Pica.strings[173] + address + "!", 23);
				
		}

		try
		{
			if (msgConn != null) msgConn.close();
		}
		catch (Exception ex)
		{
			failed = true;
			AccountForm dl = new AccountForm(Pica.strings[212], 
				Pica.strings[201] + 
				payloadText + Pica.strings[173] + address + "!", 23);
		}

		if (!failed)
		{
			sendAdvisit(advisitParams);
			Pica.display.setCurrent(Pica.statusBar);
		}
	}

	/** Handles the commands of the SMS text box. */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == backCommand)
		{
			Pica.display.setCurrent(Pica.statusBar);
		}
		else if (command == sendCommand)
		{
			payloadText = ((TextBox) Pica.display.getCurrent()).getString();
			// An empty text is ignored and the text box stays open.
			if (payloadText.length() == 0) return;
			new Thread(this).start();
		}
	}

}
