/*
 * Shows the labels of a ContactEntry's rows in an implicit List, and choosing a row whose action
 * column holds "wap" opens a Form with its URL and send and cancel commands. commandAction stores
 * the chosen row in selectedIndex before showing the form, and the form's listener reads it back,
 * puts the account name after "MSNUSERNAME=" when present, opens the URL and returns to the status
 * bar. rowMap links list positions to row indexes, since some rows are left out.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class WapLinkList extends List implements
		CommandListener {

	ContactEntry records;
	private javax.microedition.lcdui.Command selectCommand;
	private javax.microedition.lcdui.Command backCommand;

	public WapLinkList(ContactEntry recs, String title) {

		super(Pica.strings[42], List.IMPLICIT);
		records = recs;
		initCommands();
		// With no rows, rowMap stays null and the list stays empty.
		if (records.rows != null && records.rows.length > 0) {
			appendRecords(records);
		}
		// Start time for the 300 ms window in which commandAction ignores commands.
		openTime = System.currentTimeMillis();
		self = this;
		sendCommand = new javax.microedition.lcdui.Command(Pica.strings[0],
				Command.SCREEN, 1);
		cancelCommand = new javax.microedition.lcdui.Command(Pica.strings[1],
				javax.microedition.lcdui.Command.BACK, 0);
		formListener = new CommandListener() {
			private final WapLinkList owner;

			public final void commandAction(Command cmd, Displayable d) {
				try {
					if (cmd == getSendCommand( owner ) ) {
						try {
							String url = owner.records.rows[getSelectedIndex2( getSelf(owner) )][3];
							// 在 MSNUSERNAME= 之后插入当前用户名
							int start = url.indexOf("MSNUSERNAME=");
							// For "a?MSNUSERNAME=&b", indexOf gives 2 and start becomes 14, just
							// past "=", so the name goes between "=" and "&b".
							if (start >= 0) {
								start += 12;
								url = url.substring(0, start) + Pica.loginScreen.accountName + url.substring(start);
							}
							Pica.getInstance().openUrl(url);
						} catch (Exception exception1) {
						}
						// Reached even when building or opening the URL threw.
						Pica.display.setCurrent(Pica.statusBar);
					}else if (cmd == getCancelCommand( owner ) ) {
						Pica.display.setCurrent(Pica.statusBar);
					}
				} catch (Exception exception) {
				}
			}

			{
				// Instance initializer, run when the anonymous listener is built, binding owner to
				// the enclosing list.
				owner = WapLinkList.this;
			}
		};
	}

	private void appendRecords(ContactEntry recs) {
		// Sized for every row, but only the first size() entries are filled because skipped rows
		// take no list position.
		rowMap = new int[recs.rows.length];
		for (int i = 0; i < recs.rows.length; i++) {
			if (recs.rows[i][2] == null )
				continue;
			// A "msg" row with this label is listed only when column 0 is not null.
			if (recs.rows[i][1].equals("msg") && recs.rows[i][2].equals( "写信息" )) {
				if ( recs.rows[i][0] == null )
					continue;
			}
			// append returns the new element's list position, e.g. if row 0 is skipped, row 1 is
			// stored at rowMap[0].
			rowMap[append(recs.rows[i][2], null)] = i;
		}
	}

	private void initCommands() {

		selectCommand = new javax.microedition.lcdui.Command(Pica.strings[0],
				javax.microedition.lcdui.Command.SCREEN, 1);
		backCommand = new javax.microedition.lcdui.Command(Pica.strings[1],
				javax.microedition.lcdui.Command.BACK, 0);
		this.addCommand(selectCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (System.currentTimeMillis() - openTime > 300) {
			if (c == selectCommand || c == List.SELECT_COMMAND) {
				// Converts the list position back to a row index before the row's columns are
				// read.
				selectedIndex = rowMap[getSelectedIndex()];
				String action = records.rows[selectedIndex][1];
				if (action.equals("wap")) {
					String url = records.rows[selectedIndex][3];
					showForm(Pica.strings[189] + url, sendCommand,
							cancelCommand);
				}
			} else if (c == backCommand) {
				Pica.display.setCurrent(Pica.statusBar);
			}
		}
	}

	private void showForm(String addr, javax.microedition.lcdui.Command cm,
			javax.microedition.lcdui.Command cm1) {
		form = new Form(Pica.strings[35]);
		try {
			form.append(addr);
			form.addCommand(cm);
			form.addCommand(cm1);
			form.setCommandListener(formListener);
		} catch (Exception exception) {
		}
		// The form is shown even if adding its content or commands threw.
		Pica.display.setCurrent(form);
	}

	private int selectedIndex = 0;

	private int[] rowMap;

	private javax.microedition.lcdui.Command sendCommand;

	private javax.microedition.lcdui.Command cancelCommand;

	private Form form;

	private CommandListener formListener;

	private WapLinkList self;

	static javax.microedition.lcdui.Command getSendCommand(
			WapLinkList wapLinkList) {
		return wapLinkList.sendCommand;
	}

	static WapLinkList getSelf(WapLinkList wapLinkList) {
		return wapLinkList.self;
	}

	static int getSelectedIndex2(WapLinkList wapLinkList) {
		return wapLinkList.selectedIndex;
	}

	static javax.microedition.lcdui.Command getCancelCommand(
			WapLinkList wapLinkList) {
		return wapLinkList.cancelCommand;
	}

	long openTime ;
}
