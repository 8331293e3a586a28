/*
 * Implicit list of ten fixed phrases from the string table that returns to the screen it was
 * opened from. Choosing a phrase appends it to that screen's text, Back leaves the text unchanged,
 * and both paths drop the shared picker reference.
 */
package pica;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

	// 表情选择器类
	public final class EmoticonPicker extends List implements CommandListener {
		List itemList;

		public Command backCommand;

		private Displayable returnScreen;

		private String selectedText;

		/**
		 * aScreen must be a TextBox, because a selection casts it to one before inserting.
		 */
		public EmoticonPicker(Displayable aScreen) {
			super(Pica.strings[119], Choice.IMPLICIT);
			// Fit policy 1 is Choice.TEXT_WRAP_ON, so long phrases wrap instead of being cut.
			setFitPolicy(1);

			itemList = this;

			returnScreen = aScreen;

			append(Pica.strings[120],null);
			append(Pica.strings[121],null);
			append(Pica.strings[122],null);
			append(Pica.strings[123],null);
			append(Pica.strings[124],null);
			append(Pica.strings[125],null);
			append(Pica.strings[126],null);
			append(Pica.strings[127],null);
			append(Pica.strings[128],null);
			append(Pica.strings[167],null);
			backCommand = new Command(Pica.strings[1],
					Command.BACK, 0);
			itemList.addCommand(backCommand);
			itemList.setCommandListener(this);
		}

		public final void commandAction(Command c, Displayable d) {
			if (c == backCommand) {
				Pica.display.setCurrent(returnScreen);
				Pica.emoticonPicker = null;
			} else if (c == SELECT_COMMAND) {
				// SELECT_COMMAND is the list's implicit command, sent when an entry is picked;
				// inserting at size() puts the phrase after the last character.
				selectedText = itemList
						.getString(itemList.getSelectedIndex());
				// append the chosen text at the end of the editor
				((TextBox) returnScreen).insert(
						selectedText, ((TextBox) returnScreen)
								.size());
				Pica.display.setCurrent(returnScreen);
				Pica.emoticonPicker = null;
			}

		}
	}
