package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A form item drawn and activated according to action: 6 text field, 7 choice, 8 checkbox, 16
 * button. For buttons offsetY is the frame width and offsetX its height; the paint methods take
 * offsetX as the box height.
 */
public final class FormField extends SendScreen implements CommandListener {

    /**
     * Item type given by the creator.
     */
    public byte kind;

    /**
     * Control name.
     */
    public String name = "";

    /**
     * The value to be sent to the server.
     */
    public String text3 = "";

    /**
     * The label to be shown, or the button text.
     */
    private String label = "";

    /**
     * The link of a button.
     */
    public String url = null;

    /**
     * The width of the input box, for text fields and choices.
     */
    public int width;

    private TextBox textBox = null;
    private Displayable previous = null;
    private int maxLength;
    String value = "";

    // TextField constraints.
    private int flags;

    // Checkbox state.
    public boolean checked = false;

    public byte actionType;
    public String actionData = null;

    private List choiceList = null;
    private String labels[] = null;
    private String values[] = null;
    private Image images[] = null;
    private int chosen = 0;

    public byte flagIcon = 1;

    public FormField(byte kind, String name, String text3) {
	this.kind = kind;
	// 32 matches no case in drawBody or activate, so such an item is neither drawn nor activated.
	action = 32;
	this.name = name;
	this.text3 = text3;
    }

    /**
     * Create a text field.
     *
     * @param prompt prompt text
     * @param name control name
     * @param t initial text
     * @param m maximum length (256 if not positive)
     * @param f TextField constraints
     * @param w width of the input box
     */
    public FormField(String prompt, String name, String t, int m, int f, int w, byte it, Displayable back) {

	label = prompt;
	this.name = name;

	// With m zero or negative the limit is 256.
	maxLength = m > 0 ? m: 256;
	// Truncate the initial text to the maximum length.
	if(t != null && t.length() > maxLength) {
	    value = t.substring(0, maxLength);
	} else {
	    value = t;
	}
	text3 = value;

	flags = f;
	previous = back;
	width = w;
	kind = it;
	action = 6;
	offsetY = ScrollList.listHeight;
	offsetX = Pica.fontHeight + 5;

	int textWidth = Pica.font.stringWidth(prompt) + 5;

	// Put the box below the label when both don't fit in one row.
	if(textWidth + width > Pica.screenWidth - ScrollList.margin) {
	    // With enabled false, paintTextField and paintChoice put the box below the label, shifted
	    // down by offsetX, instead of after it.
	    super.enabled = false;
	    super.depth = 2;
	}
    }

    /**
     * Create a checkbox.
     *
     * @param checkstatus initial state
     */
    public FormField(boolean checkstatus, String label, String name, String text3, byte it,
	Displayable back) {

	checked = checkstatus;
	this.label = label;
	this.name = name;
	this.text3 = text3;

	previous = back;

	kind = it;
	action = 8;
	offsetY = 10;
	offsetX = Pica.fontHeight;
    }

    /**
     * Create a choice field shown as a list.
     *
     * @param labels the shown choices
     * @param images the images of the choices, or null
     * @param values the values of the choices
     */
    public FormField(String prompt, String name, String text3, String[] labels, Image[] images, String[] values,
	int w, int height, byte it, Displayable back) {

	label = prompt;
	this.name = name;
	this.text3 = text3;
	this.labels = labels;
	this.images = images;
	this.values = values;
	width = w;
	previous = back;
	kind = it;

	// List rejects an images array whose length differs from labels. labels and values are
	// parallel, since one selected index is read into both.
	choiceList = new List(label, List.EXCLUSIVE, this.labels, this.images);
	choiceList.addCommand(new Command(Pica.strings[0], Command.OK, 1));
	choiceList.addCommand(new Command(Pica.strings[1], Command.BACK, 0));
	choiceList.setCommandListener(this);

	// Preselect the choice whose value matches the current one.
	int selected = 0;
	if(text3 != null) {
	    // The last matching value wins; with none, or a null text3, the first choice is selected.
	    // values must be non-null when text3 is.
	    for(int i1 = 0; i1 < values.length; i1++) {
		if(text3.equals(values[i1])) {
		    selected = i1;
		}
	    }
	}
	choiceList.setSelectedIndex(selected, true);
	chosen = selected;

	action = 7;
	offsetY = ScrollList.listHeight;
	// height is the box height of this choice.
	offsetX = height;

	int textWidth = Pica.font.stringWidth(prompt) + 5;

	if(textWidth + width > Pica.screenWidth - ScrollList.margin) {
	    super.enabled = false;
	    super.depth = 2;
	}
    }

    /**
     * Create a button.
     */
    public FormField(String la, String actType, byte theClient, String name, String text, byte actionType, String r, byte b) {

	label = la;
	this.name = name;
	text3 = text;
	this.actionType = actionType;
	actionData = r;

	action = 16;
	// Button width is the label width plus 4, height the font height plus 5.
	offsetY = Pica.font.stringWidth(label) + 4;
	offsetX = Pica.fontHeight + 5;
	kind = theClient;
	url = actType;
	flagIcon = b;
    }

    /**
     * Create a link button.
     */
    public FormField(String label, String actType, byte theClient, byte flagIcon) {
	this.label = label;
	action = 16;

	offsetY = Pica.font.stringWidth(label) + 4;
	offsetX = Pica.fontHeight + 5;

	kind = theClient;

	url = actType;

	this.flagIcon = flagIcon;
    }

    public final void drawBody(Graphics g, int off, int y) {

	switch(action) {

	case 6:
	    paintTextField(g, off, y);
	    return;

	case 7:
	    paintChoice(g, off, y);
	    return;

	case 8:
	    paintCheckbox(g, off, y);
	    return;

	case 16:
	    paintButton(g, off, y);
	    break;

	default:
	    break;
	}

    }

    private void paintButton(Graphics g, int off, int y) {
	int label1 = rowHeight - off;
	int label2 = selectedIndex - y + ScrollList.rowHeight;
	int botton1 = label2 - offsetX;

	// Draw the frame
	g.setColor(105, 105, 105);
	// drawRect covers offsetY + 1 by offsetX + 1 pixels, so the fill sits one pixel inside it. The
	// dark left edge and doubled light lines on bottom and right give the raised look.
	g.drawRect(label1, botton1, offsetY, offsetX);

	g.setColor(250, 250, 250);
	g.fillRect(label1, botton1 + 1, offsetY - 1, offsetX - 1);

	g.setColor(105, 105, 105);
	g.drawLine(label1, botton1 + 1, label1, botton1 + offsetX - 1);
      g.setColor(220, 220, 220);
g.drawLine(label1 + 1, botton1 + offsetX - 1, label1 + offsetY - 1, botton1 + offsetX - 1);
      g.drawLine(label1 + 2, botton1 + offsetX - 2, label1 + offsetY - 1, botton1 + offsetX - 2);
g.drawLine(label1 + offsetY - 1, botton1 + offsetX - 1, label1 + offsetY - 1, botton1 + 1);
      g.drawLine(label1 + offsetY - 2, botton1 + offsetX - 1, label1 + offsetY - 2, botton1 + 2);

	// Draw the label
	g.setColor(0, 0, 0);
	g.drawString(label, label1 + 2, label2 - 2, Graphics.LEFT | Graphics.BOTTOM);
	// Focus rectangle.
	if(sent) {
	    g.setColor(0, 0, 205);
	    g.drawRect(label1 - 1, botton1 - 1, offsetY, offsetX);
	}
    }

    private void paintTextField(Graphics g, int off, int y) {
	int label1 = rowHeight - off;
	int label2 = selectedIndex - y + ScrollList.rowHeight;

	g.setColor(0, 0, 0);
	g.drawString(label, label1, label2 - 2, Graphics.LEFT | Graphics.BOTTOM);

	// how much space the label takes:
	int space = label.length() == 0? 0: Pica.font.stringWidth(label) + 5;

	// The box goes below the label or after it.
	if(!enabled) {
label2 = label2 + offsetX;
	} else {
	label1 = label1 + space;
	}

	g.setColor(250, 250, 250);
	int start = label1;
	g.fillRect(start, label2 - offsetX, width, offsetX);

	g.setColor(0, 0, 0);

	// Clips to the box so a long value cannot draw past it. The clip must be reset before
	// drawFrame, whose lines and focus rectangle lie on or outside the box edges.
	g.setClip(start, label2 - offsetX, width, offsetX);
	// Password fields show stars.
	boolean protect = (flags & TextField.PASSWORD) > 0;
	if(protect) {
	    StringBuffer sb = new StringBuffer();
	    for(int i1 = 0; i1 < value.length(); i1++) {
		sb.append('*');
	    }
	    g.drawString(sb.toString(), start + 2, label2 - 2, Graphics.LEFT | Graphics.BOTTOM);
	} else {
	    g.drawString(value, start + 2, label2 - 2, Graphics.LEFT | Graphics.BOTTOM);
	}

	g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
	drawFrame(g, start, label2 - offsetX, width, offsetX);
    }

    private void paintChoice(Graphics g, int off, int y) {

	int label1 = rowHeight - off;
	int label2 = selectedIndex - y + ScrollList.rowHeight;

	g.setColor(0, 0, 0);
	g.drawString(label, label1, label2 - 2, Graphics.LEFT | Graphics.BOTTOM);

	// how much space the label takes:
	int space = label.length() == 0? 0: Pica.font.stringWidth(label) + 5;

	if(!enabled) {
label2 = label2 + offsetX;
	} else {
	label1 = label1 + space;
	}
	g.setColor(250, 250, 250);
	g.fillRect(label1, label2 - offsetX, width, offsetX);
	g.setColor(0, 0, 0);

	// The shown text follows the List's current selection, so labels and images need an entry for
	// every index.
	g.drawString(labels[choiceList.getSelectedIndex()], label1 + 2, label2 - 2, Graphics.LEFT | Graphics.BOTTOM);

	drawFrame(g, label1, label2 - offsetX, width, offsetX);

	if(images != null) {
	    g.drawImage(images[choiceList.getSelectedIndex()], label1 + 2, label2 - offsetX + 2, Graphics.LEFT | Graphics.TOP);
	}
    }

    private void paintCheckbox(Graphics g, int x, int y) {

	x = rowHeight - x;
	y = selectedIndex - y + ScrollList.rowHeight;
	// Centres the 10-pixel box on the label row: with offsetX 14, y2 = y - 11.
	int y2 = y - offsetX / 2 - 4;

	drawFrame(g, x, y2, 10, 10);

	// The check mark with its shadow.
	if(checked) {
	    g.setColor(105, 105, 105);
	    // The grey copy, one pixel to the right, is the shadow of the black mark.
	    g.drawLine(x + 3, y2 + 5, x + 5, y2 + 7);
	    g.drawLine(x + 5, y2 + 7, x + 11, y2 + 1);
	    g.setColor(0, 0, 0);
	    g.drawLine(x + 2, y2 + 5, x + 4, y2 + 7);
	    g.drawLine(x + 4, y2 + 7, x + 10, y2 + 1);
	}

	g.setColor(0, 0, 0);
	g.drawString(label, x + 12, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    // Draws the sunken box frame, the drop-down button of a choice and the focus rectangle.
    private void drawFrame(Graphics g, int x, int y, int w, int h) {
	g.setColor(105, 105, 105);
	g.drawRect(x, y, w, h);
	g.setColor(220, 220, 220);
	g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
	g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
	// Only choices get the square drop-down button, h by h at the right end of the box.
	if(action == 7) {
	    int buttonX = x + w - h;
	    g.setColor(250, 250, 250);
	    g.fillRect(buttonX, y + 1, h - 1, h - 1);
	    g.setColor(105, 105, 105);
	    g.drawLine(buttonX, y + 1, buttonX, y + h - 1);
	    g.setColor(220, 220, 220);
	    g.drawLine(buttonX + 1, y + h - 1, x + w - 1, y + h - 1);
	    g.drawLine(buttonX + 2, y + h - 2, x + w - 1, y + h - 2);
	    g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + 1);
	    g.drawLine(x + w - 2, y + h - 1, x + w - 2, y + 2);
	    g.setColor(0, 0, 0);
	    // Example: h = 17 gives arrowX = buttonX + 5 and arrowY = y + 7.
	    int arrowX = buttonX + (h - 7) / 2;
	    int arrowY = y + (h - 4) / 2 + 1;
	    // The clip is 8 by 4 and the image starts 4 pixels above it, so only rows 4 to 7 of
	    // dropdownArrow appear.
	    g.setClip(arrowX, arrowY, 8, 4);
	    g.drawImage(Pica.dropdownArrow, arrowX, arrowY - 4, Graphics.LEFT | Graphics.TOP);
	    g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
	}
	if(sent) {
	    g.setColor(0, 0, 205);
	    g.drawRect(x - 1, y - 1, w, h);
	}
    }

    // Opens the editor of the item, toggles a checkbox or follows a button.
    public final void activate() {

	switch(action) {
	case 6:
	    // TextBox rejects an initial text longer than maxLength or invalid constraints. The
	    // constructor's truncation keeps value within a positive m.
	    textBox = new TextBox(label, value, maxLength, flags);
	    textBox.addCommand(new Command(Pica.strings[0], Command.OK, 1));
	    textBox.addCommand(new Command(Pica.strings[1], Command.BACK, 0));
	    textBox.setCommandListener(this);

	    Pica.display.setCurrent(textBox);
	    break;

	case 7:
	    Pica.display.setCurrent(this.choiceList);
	    break;

	case 8:
	    checked = !checked;
	    break;

	case 16:
	       // For actionType 0, ProjectFile.selectedItem points at this item only while openLink
	       // runs and is cleared after success or an exception. Other action types pass -2 and
	       // actionData. Exceptions from openLink are dropped.
	       if(actionType==0){
	       try {
		   ProjectFile.selectedItem = this;
		   Pica.openLink(flagIcon,this.url,kind,null);
		   ProjectFile.selectedItem = null;
		} catch(Exception e) {
		   ProjectFile.selectedItem = null;
	    }
	}else{
	try {

	Pica.openLink(flagIcon,this.url,(byte)-2,actionData);

	}catch( Exception e){
	}
        }
    	    break;

	default:
	    break;
	}
    }

    // Takes over the edited value and returns to the previous screen.
    public final void commandAction(Command c, Displayable d) {

	// Labels are compared by identity, which holds only because the OK commands are made from this
	// same String object. Any other command is handled as Back.
	if(c.getLabel() == Pica.strings[0]) {
	    if(action == 6) {
		value = textBox.getString();
		if(value.length() > maxLength) {
		    value = value.substring(0, maxLength);
		}
		text3 = value;
	    } else if(action == 7) {
		// value keeps the shown label, text3 the matching entry of values.
		value = choiceList.getString(selectedIndex());
		chosen = selectedIndex();
		if(values != null) {
		    text3 = values[selectedIndex()];
		}
	    }
	}

	// OK and Back both return here, and Back leaves value and text3 unchanged. The TextBox is
	// dropped so the next activate starts from value.
	if(action == 7) {
	    choiceList.setSelectedIndex(chosen, true);
	}
	Pica.display.setCurrent(previous);
	textBox = null;
    }

    private int selectedIndex() {
	return choiceList.getSelectedIndex();
    }

}
