/*
 * Represents one advert link row. The constructor fills account placeholders into web links and
 * decides whether the label needs a marquee. `paint` draws a type icon and the clipped label, and
 * `activate` carries out the link and reports the visit as an advisit packet through
 * `Pica.session`. Web and phone actions run on the calling thread, while an SMS is sent from `run`
 * on a new thread. On success, each action path closes the top navigator screen through
 * `popScreen`, which also stops the shared `Pica.idleTimer` that `startScroll` starts.
 */
package pica;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** 
 * Advert link shown in the navigator.
 * Opens a URL, dials a number or sends an SMS, then reports the visit.
 */

public final class AdvertLink implements Runnable
{
	String url = null;
	String body = null;
	String linkType = "";
	String dbid = null;
	String sale = null;
	String label = null;
	
	int startX;
	int startY;
	static int textX = BaseRow.textX;
	
	int scrollY;
	int visibleWidth;
	int textWidth;
	
	boolean scrolling;
	MarqueeTask scrollTask = null;

	private MainCanvas owner;

	public AdvertLink(MainCanvas parent, String advID, String orientation, String type, String url, String body, 
		String label, String statsURL,String sendingMessageText, String dbid,String sale)
	{
		owner = parent;
		linkType = type;
		// Placeholders are replaced only for wap and zwp links, and only at the first occurrence
		// of each token. For example "a?u=%USERID%&x" with account "bob" becomes "a?u=bob&x",
		// skipping the 8 characters of the token.
		if (type.equals("wap") || type.equals("zwp"))
		{
			if (url.indexOf("%USERID%") != -1)
			{
				int p = url.indexOf("%USERID%");
				url = url.substring(0, p) +
				    Pica.loginScreen.accountName +
				    url.substring(p + 8);
			}
			
			// The password token is 9 characters long, hence p + 9.
			if (url.indexOf("%USERPWD%") != -1)
			{
				int p = url.indexOf("%USERPWD%");
				url = url.substring(0, p) + Pica.loginScreen.password
				    + url.substring(p + 9);
			}
		}
		this.url = url;
		this.body = body;
		this.label = label;
		this.dbid = dbid;
		this.sale = sale;
		startX = ScrollList.margin;
		startY = ScrollList.rowHeight;
		scrollY = ScrollList.rowHeight;
		textWidth = Pica.smallFont.stringWidth(this.label);
		// The label scrolls when it is wider than listHeight + 11 - textX. With textX 26 and
		// listHeight 120 the limit is 105, so a 150-pixel label is clipped to 105 and marked
		// scrolling.
		if (textWidth > ScrollList.listHeight + 11 - BaseRow.textX)
		{
			visibleWidth = ScrollList.listHeight + 11 - BaseRow.textX;
			scrolling = true;
		}
		else
		{
			visibleWidth = textWidth;
			scrolling = false;
		}
	}
	
	public final void startScroll()
	{
		// Replaces the shared `Pica.idleTimer`. The marquee task first runs after one second and
		// then every 200 ms until `popScreen` cancels the timer.
		Pica.idleTimer = new Timer();
		scrollTask = new MarqueeTask(textWidth);
		Pica.idleTimer.schedule(scrollTask, 1000, 200);
	}

	/** Paints the link icon and label. */
	public final void paint(Graphics g)
	{
		// Offsets into the channelIcon strip: 32 for wap and zwp, 16 for tel, and 0 for sms or any
		// other type.
		int icon = 0;
		if (linkType.equals("wap") || linkType.equals("zwp"))
			icon = 32;
		else if (linkType.equals("tel"))
			icon = 16;
		else if (linkType.equals("sms"))
			icon = 0;
		Pica.drawClippedImage(g, startX, startY, Pica.channelIcon, icon, 0, 16, 16);

		g.setClip(textX, scrollY, visibleWidth, Pica.smallFontHeight);
		g.setFont(Pica.smallFont);
		g.setColor(0, 0, 255);
		
		// While the owner is flagged pendingRepaint, the label area is filled blue and the text is
		// drawn white.
		if (owner.pendingRepaint)
		{
			g.fillRect(textX, scrollY, visibleWidth, Pica.smallFontHeight);
			g.setColor(255, 255, 255);
		}
		
		g.drawString(label, Pica.retryLimit, scrollY, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
	}
	
	/**
	 * Closes the top screen, shows the status bar and submits the advisit packet after a
	 * successful browser or dial action.
	 */
	private void showResult(String packet)
	{
		popScreen();	
		Pica.statusBar.switchTo(Pica.status);
		Pica.display.setCurrent(Pica.statusBar);
		Pica.session.submit(packet.toString());
	}
	
	public final void activate()
	{
		try
		{
			// The packet is built once before acting, so every branch reports the same account,
			// dbid and sale values.
			StringBuffer sb = new StringBuffer();
			sb.append("<advisit from='");
			sb.append(Pica.loginScreen.accountName);
			sb.append("' dbid='");
			sb.append(dbid);
			sb.append("' sale='");
			sb.append(sale);
			sb.append("'/>");
			if (linkType.equals("wap"))
			{
				try
				{
					Pica.instance.openUrl(url);
				}
				catch (Exception ex)
				{
					// A failed launch shows an error form and returns early, so the visit is not
					// reported and the screen stays open.
					AccountForm dl = new AccountForm(Pica.strings[35], Pica.strings[214] + url, Pica.display.getCurrent());
					return;
				}				
				showResult(sb.toString());
			}
			else if (linkType.equals("zwp"))
			{
				// Before login the link goes to the native browser as for wap. After login it is
				// opened inside the application with `openLink`, and the status bar is shown
				// without `switchTo`.
				if (!Pica.loginDone)
				{
					try
					{
						Pica.instance.openUrl(url);
					}
					catch (Exception ex)
					{
						AccountForm dl = new AccountForm(Pica.strings[35], Pica.strings[214] + url, Pica.display.getCurrent());
						return;
					}				
					showResult(sb.toString());
				}
				else
				{
					Pica.openLink((byte) 0, url, (byte) -1, null);
					popScreen();
					Pica.display.setCurrent(Pica.statusBar);
					Pica.session.submit(sb.toString());
				}
			}
			else if (linkType.equals("tel"))
			{
				try
				{
					Pica.instance.dialPhone(url);
				}
				catch (Exception ex)
				{
					AccountForm dl = new AccountForm(Pica.strings[35], Pica.strings[215] + url, Pica.display.getCurrent());
					return;
				}				
				showResult(sb.toString());
			}
			else if (linkType.equals("sms"))
			{
				// The SMS is sent on a separate thread so this call returns at once. The visit is
				// submitted immediately, whether or not the send later succeeds.
				Thread thr = new Thread(this);
				thr.start();
				Pica.session.submit(sb.toString());
				return;
			}
		}
		catch (Exception ex) { return; }
	}
		
	public final void run()
	{
		boolean failed = false;
		// The error text is built from strings 201 and 173 around the message body and number. It
		// is shown if sending or closing fails.
		String msgHeader = Pica.strings[201] + body + Pica.strings[173] + url;
		MessageConnection msgConn = null;
		String smsUrl = "sms://" + url;
		try
		{
			msgConn = (MessageConnection) Connector.open(smsUrl);
			TextMessage outgoing = (TextMessage) msgConn.newMessage("text");
			outgoing.setPayloadText(body);
			msgConn.send(outgoing);
		}
		catch (Exception ex)
		{ 
			failed = true; 
			AccountForm.showAlert(msgHeader, 3000, Pica.statusBar);
		}
		
		try
		{
			// Closing is attempted even after a failed send, and a failure here also counts as
			// failed.
			if (msgConn != null) msgConn.close();
		}
		catch (Exception ex)
		{
			failed = true;
			AccountForm.showAlert(msgHeader, 3000, Pica.statusBar);
		}
			
		// Only a fully successful send closes the advert screen.
		if (!failed)
		{
			popScreen();
			Pica.statusBar.switchTo(Pica.status);
			Pica.display.setCurrent(Pica.statusBar);
		}
	}
	
	/** Pops the top screen from the navigator, cancels the marquee timer and clears the screen's items. */
	private static void popScreen()
	{
		Pica.statusBar.pendingRepaint = false;
		
		// Requires a non-empty navigator stack whose top element is a `ScrollList`.
		ScrollList screen = (ScrollList) (Pica.statusBar.screens.elementAt(Pica.statusBar.screens.size() - 1));
		// The timer is cancelled only when one is running, and the screen owner's scrollTask is
		// cleared with it.
		if (Pica.idleTimer != null)
		{
			Pica.idleTimer.cancel();
			Pica.idleTimer = null;
			if (screen.owner != null) screen.owner.scrollTask = null;
		}
		Pica.statusBar.screens.removeElementAt(Pica.statusBar.screens.size() - 1);
				
		screen.clearItems();
	}


}
