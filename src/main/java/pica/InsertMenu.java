package pica;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Just a list inserting the text in the listbox at a position of the TextBox.
 */
public final class InsertMenu extends List implements CommandListener 
{
	private Displayable target;
	public Command backCommand;
	public Command insertCommand;
	
	public InsertMenu(Displayable p) 
	{
		super(Pica.strings[119], Choice.IMPLICIT);
		setFitPolicy(Choice.TEXT_WRAP_ON); // Wrap entries that are too wide
		target = p;
		
		this.append(Pica.strings[120], null);
		this.append(Pica.strings[121], null);
		this.append(Pica.strings[122], null);
		this.append(Pica.strings[123], null);
		this.append(Pica.strings[124], null);
		this.append(Pica.strings[125], null);
		this.append(Pica.strings[126], null);
		this.append(Pica.strings[127], null);
		this.append(Pica.strings[128], null);
		this.append(Pica.strings[167], null);
		
		backCommand = new Command(Pica.strings[1], Command.BACK, 0);
		insertCommand = new Command(Pica.strings[0], Command.OK, 1);
		addCommand(insertCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * Handles two command events for 'this':
	 * Cancel - Returns to 'target'
	 * Insert - Inserts the text in the list box at 'target', then returns
	 */
	public final void commandAction(Command c, Displayable d) 
	{
		if (c == backCommand) { Pica.display.setCurrent(target); } 
		else if (c == insertCommand || c == List.SELECT_COMMAND ) 
		{
			String text = getString(getSelectedIndex());
			int size = ((TextBox)target).getString().length()+text.length();
			int maxsize = ((TextBox)target).getMaxSize();
			// Overflow is cut from the start of the existing text: max 160, 150 present and 20
			// inserted delete the first 10 characters.
			if (size > maxsize) 
			{ ((TextBox)target).delete(0,size-maxsize); }
			((TextBox)target).insert(text, ((TextBox)target).size());
			Pica.display.setCurrent(target);
		}
	}
}
