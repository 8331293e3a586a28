/*
 * Text editor for one chat message. It opens prefilled with a quote cut to the box's maximum size,
 * and its commands send, go back, or open a character or emoticon picker that returns to it.
 * Sending first checks the recipient's status when an AccountItem is given and may ask
 * ConnectionHandler for a request. It then sends through the session, stores the outgoing message
 * in the shared cache and shows the chat view.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

	// 消息编辑器类
	public final class MessageEditor extends TextBox implements CommandListener {
		/**
		 * 接收者
		 */
		public String accountName;

		private Displayable returnScreen;

		/**
		 * 发送按钮
		 */
		private Command sendCommand;

		private Command backCommand;

		private Command charCommand;

		private Command emoticonCommand;

		AccountItem contact;

		long openTime;

		/**
		 * 创建聊天编辑器
		 * 
		 * @param aHint
		 *            提示信息
		 * @param aContact
		 *            接收者的唯一标识
		 * @param aMessage
		 *            消息包
		 * @param aScreen
		 *            父画面
		 */
		public MessageEditor(String aHint, String aContact,
				Message aMessage, Displayable aScreen,
				AccountItem aContact2) {
			super(aHint, "", 256, TextField.ANY);

			// The device may grant less than 256, so the quote is cut to the size actually given;
			// e.g. a 300-character quote with 256 granted keeps its first 256.
			int size = getMaxSize();
			accountName = aContact;
			returnScreen = aScreen;
			contact = aContact2;

			// set received quote
			this
					.setString((aMessage == null) ? "" : (aMessage.quote
							.length() <= size) ? aMessage.quote : aMessage.quote
							.substring(0, size));

			// Read by commandAction, which drops any command that arrives within 300 ms of this
			// time.
			openTime = System.currentTimeMillis();
			createCommands();
		}

		/**
		 * 创建命令按钮
		 */
		private void createCommands() {
			sendCommand = new Command(Pica.strings[86],
					Command.OK, 2);
			backCommand = new Command(Pica.strings[1],
					Command.BACK, 0);
			charCommand = new Command(Pica.strings[87],
					Command.SCREEN, 2);
			emoticonCommand = new Command(Pica.strings[88],
					Command.SCREEN, 3);

			addCommand(sendCommand);
			addCommand(backCommand);
			addCommand(charCommand);
			addCommand(emoticonCommand);
			setCommandListener(this);
		}

		public final void commandAction(Command command, Displayable screen) {

			try {
				// ignore commands right after the editor is opened
				if ((System.currentTimeMillis() - openTime) > 300) {
					if (command == sendCommand) {
						String message;

						// An empty message shows an error alert and leaves the editor open.
						if ((message = getString()).length() == 0) {
							Pica.showErrorAlert(Pica.strings[89],
									this);
							return;
						}
						if (contact != null) {
							// check status
							if (contact.flag == 0) {
								int statusLevel;
								if ((statusLevel = ContactListScreen
										.statusCategory(contact)) == 2) {
									ConnectionHandler.sendRequest(contact,
											contact.key,
											contact.kind);
								} else if (statusLevel == 3) {
									Pica.showInfoAlert(Pica.strings[8],
											3000, this);
									return;
								} else if (statusLevel == 4) {
									Pica.showInfoAlert(Pica.strings[9],
											3000, this);
									return;
								}
							} else if (contact.flag == 1) {
								ConnectionHandler.sendRequest(contact,
										accountName,
										contact.kind);
							}
						}
						sendMessage(message);
					} else if (command == backCommand) {
						Pica.display.setCurrent(returnScreen);
					} else if (command == charCommand) {
						Pica.charPicker = new SmileyPicker(this);
						Pica.display.setCurrent(Pica.charPicker);
					} else if (command == emoticonCommand) {
						Pica.emoticonPicker = new EmoticonPicker(
								this);
						Pica.display.setCurrent(Pica.emoticonPicker);
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * The network send comes first, so if it throws, the error alert shows and nothing is
		 * cached or displayed.
		 */
		private void sendMessage(String str) {
			try {
				// send message
				Pica.session.sendMessage(accountName, str, "chat");

				// add message to view
				Message m = new Message(accountName, str,
						(byte) 1, "");

				Pica.messageCache.addMessage(m);

				// update view table
				if (Pica.chatView != null) {
					// An open chat view gets its lines replaced with those for the contact's key,
					// or for accountName when no contact was given.
					Pica.chatView.lines = ChatView
							.contactName((contact != null) ? contact.key
									: accountName);
				} else {
					Pica.chatView = new ChatView(
							contact);
				}

				Pica.chatView.resetScroll();
				// make current
				Pica.display.setCurrent(Pica.chatView);
			} catch (Exception e) {
				Pica.showErrorAlert(Pica.strings[90], this);
			}
		}
	}
