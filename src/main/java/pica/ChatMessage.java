package pica;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import utils.NetworkUtils;

/**
 * A chat message in a chat pane.
 *
 * The message text is split into segments of plain text and smileys, and the
 * text segments are then wrapped into lines that fit the width of the pane.
 */
public final class ChatMessage extends SlotRow {

    // The width available for the message text.
    public int wrapWidth = Pica.screenWidth - 12 - 5;

    // The sender of the message.
    public String sender;

    // The message text, with smiley codes replaced by markers.
    public String body;

    // The kind of the message.
    public byte kind;

    // An additional text or link attached to the message.
    public String text2;

    // Name shown for the sender of a system message, when given.
    String displayName;

    // When the message was received.
    private java.util.Date time;

    // The text and smiley segments of the message.
    private Vector segments = null;

    // The horizontal place where lines must be cut, and the x where new
    // lines start, respectively.
    int rightLimit = ScrollList.margin + wrapWidth;
    int leftMargin = ScrollList.margin;

    // Lines below this offset are not drawn.
    private int visibleBottom = visibleBottom = Pica.screenHeight - MainCanvas.textOffset;

    // True for system messages, false for normal messages.
    boolean system = false;

    /**
     * Null arguments become empty strings and smiley codes become markers before the text is
     * built, split and wrapped.
     */
    public ChatMessage(String sender, String body, byte kind, String text2) {
	level = 1;
	this.sender = sender == null ? "" : sender;
	this.body = body == null ? "" : replaceEmoji(body);
	this.text2 = text2 == null ? "" : text2;
	this.kind = kind;

	// Must be set before buildText, which formats it into the header line.
	time = new java.util.Date();
	segments = parseSegments(buildText());
	layoutLines(segments);
	super.rowY = iconOffset;
    }

    // For system messages: the time and an optional display name are given.
    public ChatMessage(String sender, String body, byte kind, String text2, String unused, java.util.Date time, String displayName) {
	system = true;
	this.kind = kind;
	this.level = 1;

	this.sender = sender == null ? "" : sender;
	this.body = body == null ? "" : replaceEmoji(body);
	this.text2 = text2 == null ? "" : text2;

	this.time = time;
	this.displayName = displayName;

	segments = parseSegments(buildText());
	layoutLines(segments);
	super.rowY = iconOffset;
    }

    // Draws the visible lines of the message, starting at the vertical offset y.
    public final void drawSlot(Graphics g, int y) {
	byte sEffect;
	int x;
	Object emotionPic = null;

	g.setColor(0x000000);
	// Here x is the vertical cursor, starting at the slot's top (focusIndex, set by the chat
	// view's layout), and minHeight is the horizontal one.
	x = focusIndex;

	for(int i = 0; i < segments.size(); i++) {
	    // Empty strings around adjacent markers or at either end are left as Strings by
	    // layoutLines and are skipped. Every other text segment is by now a Vector of StringBuffer
	    // lines.
	    if((emotionPic = segments.elementAt(i)).equals("")) {
		continue;
	    }
	    if(emotionPic instanceof Byte) {
		sEffect = ((Byte) emotionPic).byteValue();

		// A smiley that doesn't fit starts a new line.
		if(minHeight + 16 >= rightLimit) {
		    minHeight = leftMargin;
		    x += iconOffset;
		}
		// Only lines whose offset from y lies between 0 and visibleBottom are drawn; hidden lines
		// still advance x.
		if(x - y <= visibleBottom && x - y >= 0) {
		    Pica.drawClippedImage(g, minHeight, x + MainCanvas.textOffset - y, Pica.emotionImage, sEffect * 16, 0, 16, 16);
		}
		minHeight += 16;
	    } else {
		int margin = minHeight;

		// The first line continues after the previous segment, the others
		// start at the left margin.
		for(int j = 0; j < ((Vector) emotionPic).size(); j++) {
		    if(j == 0) {
			// When the segment's first line does not fit after what precedes it, the whole line
			// moves down, just as layoutLines counts an extra line for it.
			if(minHeight + Pica.font.stringWidth(((StringBuffer) ((Vector) emotionPic).elementAt(j)).toString()) > rightLimit) {
			    x += iconOffset;
			    margin = leftMargin;
			    minHeight = leftMargin;
			    if(x - y <= visibleBottom && x - y >= 0) {
				g.drawString(((StringBuffer) ((Vector) emotionPic).elementAt(j)).toString(), margin, x + MainCanvas.textOffset - y, Graphics.LEFT | Graphics.TOP);
			    }
			} else {
			    if(x - y <= visibleBottom && x - y >= 0) {
				g.drawString(((StringBuffer) ((Vector) emotionPic).elementAt(j)).toString(), margin, x + MainCanvas.textOffset - y, Graphics.LEFT | Graphics.TOP);
			    }

			    // After a first line that is not also the last, later lines start at leftMargin.
			    if(((Vector) emotionPic).size() != 1) {
				margin = leftMargin;
				minHeight = leftMargin;
			    }
			}
		    } else {
			if(x - y <= visibleBottom && x - y >= 0) {
			    g.drawString(((StringBuffer) ((Vector) emotionPic).elementAt(j)).toString(), minHeight, x + MainCanvas.textOffset - y, Graphics.LEFT | Graphics.TOP);
			}
		    }
		    x += iconOffset;
		}
		// A one-line segment ends where it started plus its width. Longer ones end at leftMargin
		// plus the width of the last line.
		if(((Vector) emotionPic).size() == 1) {
		    minHeight = margin + Pica.font.stringWidth(((StringBuffer) ((Vector) emotionPic).lastElement()).toString());
		} else {
		    minHeight = leftMargin + Pica.font.stringWidth(((StringBuffer) ((Vector) emotionPic).lastElement()).toString());
		}
		// Each line advanced x, but the next segment continues on this last line, so one step is
		// taken back.
		x -= iconOffset;
	    }
	}
    }

    // Splits the text at the smiley markers into text segments and smiley indexes (as Byte).
    private static Vector parseSegments(String s) {
	int start = 0, i;
	Vector atePlain = new Vector();
	Vector emotionSound = new Vector(), ateEmojis = new Vector();

	for(i = 0; !(i > s.length() - 7); i++) {
	    String place = s.substring(i, i + 7);
	    if(place.equals("<$%&@>:")) {
		// The marker is 7 characters and must be followed by exactly two digits. When those two
		// characters are missing or are not digits, the exception is dropped and the marker stays
		// in the text. Example: "ab", a marker and "05cd" give ["ab", Byte 5, "cd"].
		try {
		    emotionSound.addElement(Integer.valueOf(s.substring(i + 7, i + 7 + 2)));
		    ateEmojis.addElement(new Integer(i));
		} catch(Exception e) {
		}
		// Skip the marker and its two digits; the loop adds the last one.
		i += 9 - 1;
	    }
	}

	// The result alternates String, Byte, String, starting and ending with a String that may be
	// empty. So n markers give 2n+1 elements.
	for(i = 0; i < ateEmojis.size(); i++) {
	    int off = ((Integer) ateEmojis.elementAt(i)).intValue();
	    atePlain.addElement(s.substring(start, off));
	    // Two digits are at most 99, which fits a byte.
	    atePlain.addElement(new Byte((byte) ((Integer) emotionSound.elementAt(i)).intValue()));
	    start = off + (7 + 2);
	}
	atePlain.addElement(s.substring(start));

	return atePlain;
    }

    // Wraps the text segments into lines and counts the lines in scrollOffset.
    private void layoutLines(Vector vector) {
	Object element;
	// width is the horizontal position, counted from 5, and l is the right limit.
	int width = 5, l = ScrollList.margin + wrapWidth, j = 0;

	StringBuffer word = null;
	Enumeration elements = vector.elements();
	for(int i = 0; i < vector.size(); i++) {
	    if ((element = elements.nextElement()).equals("")) {
		continue;
	    }
	    if(element instanceof Byte) {
		// A smiley that would reach l starts a new line.
		if(width + 16 >= l) {
		    width = 5;
		    scrollOffset++;
		}
		width += 16;
		continue;
	    }
	    char[] chars = ((String) element).toCharArray();
	    Vector line = new Vector();

	    line.addElement(new StringBuffer(""));
	    // Where this segment starts on its first line.
	    int startWidth = width;
	    // Each text segment becomes a Vector of StringBuffer lines, and a '\n' always opens a new
	    // one.
	    charLoop: for(int i1 = 0, length2 = chars.length; i1 < length2; i1++) {
		if(chars[i1] == '\n') {
		    line.addElement(new StringBuffer(""));
		    continue;
		}
		// Only the first line continues after the previous segment; later lines start at 5.
		if(line.size() != 1) {
		    width = 5;
		}
		int width2 = Pica.font.charWidth(chars[i1]);
		word = (StringBuffer) line.lastElement();
		int charLength = word.length();

		if(width + Pica.font.stringWidth(word.toString()) + width2 > l) {
		    // An overflowing letter carries the run of letters before it to a new line, so the
		    // word is not split. The continue skips the append below, since the character is
		    // already placed.
		    if(Pica.isAsciiLetter(chars[i1])) {
			// Move the trailing run of letters to the next line.
			for(j = charLength - 1; j >= 0; j--) {
			    if(Pica.isAsciiLetter(word.charAt(j))) {
				continue;
			    } else {
				line.addElement(new StringBuffer(""));
				((StringBuffer) line.lastElement()).append(word.toString().substring(j + 1));
				((StringBuffer) line.lastElement()).append(chars[i1]);
				word.delete(j + 1, charLength);
				continue charLoop;
			    }
			}
			// The buffer holds only letters. If it is the segment's first line and began mid-line,
			// one extra line is counted and the width restarts at 5; otherwise the word is split
			// here.
			if(line.size() == 1 && startWidth != 5) {
			    scrollOffset++;
			    startWidth = 5;
			    width = 5;
			} else {
			    line.addElement(new StringBuffer(""));
			}
		    } else {
			line.addElement(new StringBuffer(""));
		    }
		}
		((StringBuffer) line.lastElement()).append(chars[i1]);
	    }
	    // drawSlot relies on text segments being replaced by their lines.
	    vector.setElementAt(line, i);
	    for(int n = 0; n < line.size(); n++) {
		scrollOffset++;
	    }
	    if(line.size() == 1) {
		// Sets where the next segment starts.
		width = startWidth + Pica.font.stringWidth(((StringBuffer) line.lastElement()).toString());
	    } else {
		width = 5 + Pica.font.stringWidth(((StringBuffer) line.lastElement()).toString());
	    }
	    // The first line shares a row with the end of the previous segment, so it is not counted
	    // twice.
	    scrollOffset--;
	}
    }

    // Builds the shown text out of sender, time, body and the attached text.
    private String buildText() {
	String result = null;
	String date = NetworkUtils.formatDate(time);
	String dateNow = NetworkUtils.formatDate(new java.util.Date());
	String timeStr;
	// When the first ten characters of both formatted stamps match, characters 11 to 15 are shown,
	// otherwise 5 to 9. The formatted date needs at least 16 characters.
	if(date.substring(0, 10).equals(dateNow.substring(0, 10))) {
	    timeStr = date.substring(11, 16);
	} else {
	    timeStr = date.substring(5, 10);
	}

	String sub = null;
	String bod = null;

	boolean url = text2.startsWith("ptt://");
	bod = body.length() > 0? body + " ": url? Pica.strings[190]: "";
	if(text2.length() > 0 && !url) {
	    if(sender.equals("pica") && kind != 1) {
		bod = body.length() > 0? bod + "\n" + Pica.strings[191] + "\n" + text2 + "\n": bod + Pica.strings[191] + "\n" + text2 + "\n";
	    } else {
		bod = body.length() > 0? bod + "\n" + Pica.strings[192] + "\n" + text2 + "\n": bod + Pica.strings[192] + "\n" + text2 + "\n";
	    }
	}

	if(kind == 1) {
	    result = Pica.lastCommand + "(" + NetworkUtils.formatDate(time).substring(11, 16) + "):\n" + bod + "\n";
	} else if(system) {
	    sub = "";
	    if(kind == 1) {
		sub = Pica.lastCommand;
	    } else if(sender.indexOf('%') != -1) {
		// The part of the sender before '%', unless a display name is given.
		sub = displayName != null && displayName.length() > 0? displayName: sender.substring(0, sender.indexOf('%'));
	    } else if(sender.equals(Pica.savedUrl)) {
		sub = "[\u516c\u544a]";
	    }
	    // Senders equal to Pica.savedUrl get no time in their header.
	    if(sender.equals(Pica.savedUrl) && kind != 1) {
		result = MainCanvas.truncateText(sub, MainCanvas.ALIGN_RIGHT) + ":\n" + bod + "\n";
	    } else {
		result = MainCanvas.truncateText(sub, MainCanvas.ALIGN_RIGHT) + "(" + timeStr + "):\n" + bod + "\n";
	    }
	} else if(kind == 1) {
	    result = Pica.lastCommand + "(" + NetworkUtils.formatDate(time).substring(11, 16) + "):\n" + bod + "\n";
	} else {
	    ListItem item = Pica.historyStack.findContact(sender);
	    result = MainCanvas.truncateText(item.dbid, MainCanvas.ALIGN_RIGHT) + "(" + NetworkUtils.formatDate(time).substring(11, 16) + "):\n" + bod + "\n";
	}
	return result;
    }

    // Replaces the smiley codes in the text by markers with the smiley index.
    private static String replaceEmoji(String s2) {
	String sub2;
	int ix, ni2;
	// Codes are replaced one after another over the whole string, so earlier entries in
	// smileyCodes match first.
	for(ni2 = 0; ni2 < SmileyPicker.smileyCodes.length; ni2++) {
	    ix = 0;
	    while(!(ix > s2.length() - SmileyPicker.smileyCodes[ni2].length())) {
		sub2 = s2.substring(ix, ix + SmileyPicker.smileyCodes[ni2].length());
		if(sub2.equals(SmileyPicker.smileyCodes[ni2])) {
		    // parseSegments reads exactly two digits after the marker. Below index 28 a "0" goes
		    // before the label index to make two.
		    if(ni2 < 28) {
			s2 = s2.substring(0, ix) + "<$%&@>:0" + SmileyPicker.labelIndexes[ni2] + s2.substring(ix + SmileyPicker.smileyCodes[ni2].length());
		    } else {
			s2 = s2.substring(0, ix) + "<$%&@>:" + SmileyPicker.labelIndexes[ni2] + s2.substring(ix + SmileyPicker.smileyCodes[ni2].length());
		    }
		    // Skips the marker so the same code is not matched inside it.
		    ix = ix + 7;
		} else {
		    ix++;
		}
	    }
	}
	return s2;
    }

 }
