/*
 * Static helpers for a MIDP user interface: drawing single cells or rows of cells from a sprite
 * sheet, drawing gradient bars, and loading images. It also formats times, wraps, splits, shortens
 * and XML-escapes text, matches emoticon codes in a char array, and decodes base64. linkify splits
 * a message into plain-text components and link items and adds them in reading order to a
 * FormCanvas. drawTiled and drawAligned both end in drawImageCell, and linkify relies on
 * isUrlChar, isBreakChar and isPunctuation to decide where a link ends.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.messaging.MainScreen;
import ui.Emoticons;
import ui.FormCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtils {

	/**
	 * Rounds the quotient up. For example, 10 and 4 give 2 remainder 2, so the result is 3; a zero
	 * perPatch throws ArithmeticException.
	 */
	private static int ceilDiv(int howMany, int perPatch) {
		return (howMany % perPatch == 0 ? howMany / perPatch : (howMany / perPatch) + 1);
	}

	/**
	 * Direction 0 lays cells left to right and 1 top to bottom; any other value draws nothing.
	 * Because of the rounding up, the last cell can pass the area: width 50 with 16-pixel tiles
	 * draws 4 cells covering 64 pixels.
	 */
	public static void drawTiled(Graphics target, Image img, int id, int tileWidth, int tileHeight, int x, int y, int width, int height, byte direction) {
		if (direction == 0) {
			final int patches = ceilDiv(width, tileWidth);

			for (int i = 0; i < patches; i++) {
				drawImageCell(img, x + i * tileWidth, y, tileWidth, tileHeight, id, target);
			}

		} else if (direction == 1) {
			final int patches = ceilDiv(height, tileHeight);

			for (int i = 0; i < patches; i++) {
				drawImageCell(img, x, y + i * tileHeight, tileWidth, tileHeight, id, target);
			}
		}
	}

	public static final void drawImageCell(Image image, int x, int y, int width, int height, int id, Graphics g) {
		// The sheet is read row by row with equal cells. With a 64-pixel-wide image and 16-pixel
		// cells there are 4 per line, so id 6 gives column 2 and row 1.
		final int perLine = image.getWidth() / width;
		final int col = id % perLine;
		final int row = (id - col) / perLine;
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		g.setClip(x, y, width, height);
		// Shifting the whole image left and up by the cell's offset puts that cell at x,y, and the
		// temporary clip hides the rest; anchor 0 means top-left in MIDP. The caller's clip is put
		// back afterwards.
		g.drawImage(image, x - col * width, y - row * height, 0);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static String formatTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		StringBuffer b = new StringBuffer();
		// Uses the 24-hour field with both parts zero-padded, so 9:05 in the evening gives "21:05"
		// and 9:05 in the morning gives "09:05".
		appendPadded(b, cal.get(Calendar.HOUR_OF_DAY), ":");
		appendPadded(b, cal.get(Calendar.MINUTE), "");

		return b.toString();
	}

	private static void appendPadded(StringBuffer b, int value, String after) {
		final int pos = b.length();

		b.append(Integer.toString(value));

		// Only a single-digit value gets a leading "0", which is inserted just before that digit,
		// not at the start of the buffer.
		if (b.length() - pos == 1) {
			b.insert(b.length() - 1, "0");
		}

		b.append(after);
	}

	
	/**
	 * A newline ends a line and is dropped. Otherwise a line ends before the first character that
	 * no longer fits in what is left of the width. With 6-pixel characters and width 20, a line
	 * holds 3 characters, since 20 - 18 < 6.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		int w;
		int numLines = 1;
		int lineStart = 0;
		int x = 0;
		char[] textChars = text.toCharArray();
		Vector lines = new Vector();

		for (int i = 0; i < text.length(); i++) {
			if (textChars[i] == '\n') {
				numLines++;
				x = 0;

				lines.addElement(text.substring(lineStart, i));

				lineStart = i + 1;
			} else {
				w = font.charWidth(textChars[i]);

				// A character wider than the whole width still triggers this at x = 0, which adds
				// an empty line before it.
				if (width - x < w) {
					numLines++;
					x = 0;

					lines.addElement(text.substring(lineStart, i));

					lineStart = i;
				}

				x += w;
			}
		}

		lines.addElement(text.substring(lineStart));
		String[] ret = new String[numLines];

		for (int i = 0; i < lines.size(); i++) {
			ret[i] = (String) lines.elementAt(i);
		}

		return ret;
	}
	
	/**
	 * Word-aware variant: measures each line with stringWidth and moves a word that overflows to
	 * the next line instead of splitting it.
	 */
	public static String[] wrapTextLines(String str, int width, Font f)
	{
		try
		{
			int charwidth;
			char[] chars = str.toCharArray();
			
			Vector sLines = new Vector();
			sLines.addElement(new StringBuffer(""));
			for(int i=0;i<str.length();i++)
			{
				//a newline starts a new line
				if(chars[i]=='\n')
				{
					sLines.addElement(new StringBuffer(""));
				}
				else
				{
					charwidth = f.charWidth(chars[i]);
					StringBuffer line = (StringBuffer)sLines.lastElement();
					int linelength = line.length();
				
					if(f.stringWidth(line.toString())+charwidth > width)
					{
						// Example: the line "go home" is full and 's' arrives, so the scan backs
						// up to the space; "homes" starts the next line and "go " keeps its
						// trailing space.
						if(MainScreen.isAsciiLetter(chars[i]))
						{
							boolean splitFound = false;
							//inside a word: back track to the word's start and move the word to a new line
							int j=linelength-1;
							while(j>=0)
							{
								if(MainScreen.isAsciiLetter(line.charAt(j)))
									j--;
								else
								{
									//split
									sLines.addElement(new StringBuffer(""));
									((StringBuffer)sLines.lastElement()).append(line.toString().substring(j+1));
									
									((StringBuffer)sLines.lastElement()).append(chars[i]);
									line.delete(j+1, linelength);
									splitFound = true;
									break;
								}
							}
							// A line made only of letters has no split point, so the word is
							// broken and the current character starts the new line.
							if(!splitFound)
							{
								sLines.addElement(new StringBuffer(""));
								((StringBuffer)sLines.lastElement()).append(chars[i]);
							}
						}
						else
						{
							sLines.addElement(new StringBuffer(""));
							((StringBuffer)sLines.lastElement()).append(chars[i]);
						}
					}
					else
						((StringBuffer)sLines.lastElement()).append(chars[i]);
				}
			}
			String[] ret = new String[sLines.size()];
			for(int i=0;i<sLines.size();i++)
			{
				ret[i] = sLines.elementAt(i).toString();
			}
				
			return ret;
		}
		catch(Exception e)
		{
			// Any exception during wrapping is printed and the method returns null, so callers
			// must check for null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Every part is trimmed and empty parts are dropped, so " a, ,b ," split on ',' gives {"a",
	 * "b"}; null or "" gives an empty array.
	 */
	public static String[] splitTrimmed(String target, char on) {
		if (target == null || target.length() == 0) {
			return new String[0];
		}

		final Vector parts = new Vector();
		final StringBuffer sb = new StringBuffer();
		final int len = target.length();

		for (int i = 0; i < len; i++) {
			final char c = target.charAt(i);

			if (c == on) {
				final String part = sb.toString().trim();

				if (part.length() > 0) {
					parts.addElement(part);
				}

				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}

		// Handles the text after the last separator, which the loop never flushes.
		if (sb.length() > 0) {
			final String part = sb.toString().trim();

			if (part.length() > 0) {
				parts.addElement(part);
			}

			sb.setLength(0);
		}

		final String[] ret = new String[parts.size()];
		parts.copyInto(ret);
		return ret;
	}

	/**
	 * Replaces the five XML predefined entities. '&' is escaped too, so "&lt;" becomes "&amp;lt;".
	 * A null argument throws NullPointerException.
	 */
	public static String escapeXml(String means) {
		final StringBuffer safeValue = new StringBuffer();

		for (int i = 0; i < means.length(); i++) {
			final char charValue = means.charAt(i);

			switch (charValue) {
			case '<':
				safeValue.append("&lt;");
				break;
			case '>':
				safeValue.append("&gt;");
				break;
			case '&':
				safeValue.append("&amp;");
				break;
			case '\'':
				safeValue.append("&apos;");
				break;
			case '"':
				safeValue.append("&quot;");
				break;
			default:
				safeValue.append(charValue);
				break;
			}
		}

		
		String str;
		if (safeValue.length() > 0) {
			str = safeValue.toString();
		} else {
			str = "";
		}

		return str;
	}

	public static boolean isInsideRect(int xPos, int yPos, int x, int y, int width, int height) {
		// Both edges are inclusive, so x = 10 with width 5 accepts 10 through 15, which is width +
		// 1 pixels.
		if (xPos >= x && xPos <= (x + width) && yPos >= y && yPos <= (y + height)) return true;
		return false;
	}

	public static void drawAligned(Graphics target, Image img, int x, int y, int id, int w, int h, int alignmentSettings) {
		try {
			// The flag bits have the values of Graphics.RIGHT (8), BOTTOM (32), HCENTER (1) and
			// VCENTER (2). Set flags add up, so 8|1 shifts left by w + w/2. Any exception while
			// drawing is printed and swallowed.
			if ((alignmentSettings & 8) == 8) {
				x -= w;
			}

			if ((alignmentSettings & 32) == 32) {
				y -= h;
			}

			if ((alignmentSettings & 1) == 1) {
				x -= (w / 2);
			}

			if ((alignmentSettings & 2) == 2) {
				y -= (h / 2);
			}

			drawImageCell(img, x, y, w, h, id, target);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the longest prefix, plus "...", that the loop lets fit, or just "..." when even the
	 * first character with the ellipsis is too wide.
	 */
	public static String ellipsize(int width, Font font, String t) {
		if (font.stringWidth(t) <= width) {
			return t;
		}

		final String ellipsis = "...";
		final int ellipsisW = font.stringWidth(ellipsis);
		int lineW = 0;
		int i = 0;
		int charW = font.charWidth(t.charAt(i));
		lineW += charW;

		// Exits once characters 0..i plus the ellipsis exceed width, so the prefix is 0..i-1. With
		// 5-pixel characters, a 9-pixel ellipsis and width 30, it keeps 4 characters: 20 + 9 = 29.
		while (i < t.length() && lineW + ellipsisW <= width) {
			i++;
			charW = font.charWidth(t.charAt(i));
			lineW += charW;
		}

		
		final StringBuffer w;
		String line = (w = new StringBuffer()).append(t.substring(0, i)).append(ellipsis).toString();
		return (line);
	}

	/**
	 * Looks up the code starting at chars[i] in Emoticons.codes and returns {Boolean found,
	 * Integer id, Integer length matched}. When nothing matches, flag, value and n come back
	 * unchanged. The length bounds keep every lookup inside the array.
	 */
	public static Object[] matchEmoticon(char[] chars, int i, int n, Integer value, int length, int wcount, boolean flag) {
		boolean found = flag;
		Integer id = value;
		int pos = n;

		switch (chars[i]) {
		case '8':
			if (i < length - 2) {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 3))) != null) {
					id = idx;
					found = true;
					pos = 3;
				}
			}

			break;

		case ':':
			// Once ':' is followed by '-' or by "'(", only that 3-character code is tried; there
			// is no fallback to the 2-character form.
			if (i < length - 2 && chars[i + 1] == '-') {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 3))) != null) {
					id = idx;
					found = true;
					pos = 3;
				}
			} else if (i < length - 2 && chars[(i + 1)] == '\'' && chars[(i + 2)] == '(') {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 3))) != null) {
					id = idx;
					found = true;
					pos = 3;
				}
			} else if (i < length - 1) {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 2))) != null) {
					id = idx;
					found = true;
					pos = 2;
				}
			}

			break;

		case ';':
			if (i < length - 2 && chars[i + 1] == '-' && chars[(i + 2)] == ')') {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 3))) != null) {
					id = idx;
					found = true;
					pos = 3;
				}
			} else if (i < length - 1 && chars[i + 1] == ')') {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 2))) != null) {
					id = idx;
					found = true;
					pos = 2;
				}
			}

			break;

		case '<':
			if (i < length - 3 && chars[i + 1] == ':' && chars[(i + 2)] == 'o' && chars[(i + 3)] == ')') {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 4))) != null) {
					id = idx;
					found = true;
					pos = 4;
				}
			}

			break;

		case '(':
			if (i < length - 2) {
				// Tries only the first ')' at offset 2 to 4, so codes such as "(y)" are 3 to 5
				// characters long; a miss at that ')' stops the search.
				for (int n2 = i + 2; n2 < i + 5 && n2 != length; ++n2) {
					if (chars[n2] == ')') {
						final Integer idx;

						if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, n2 + 1 - i))) != null) {
							id = idx;
							found = true;
							pos = n2 + 1 - i;
						}

						break;
					}
				}

			}

			break;

		case '*':
			if (i < length - 2) {
				// Tries lengths 3 through 7 and keeps the shortest code that matches.
				for (int n2 = i + 2; n2 < i + 7 && n2 != length; ++n2) {
					final Integer idx;

					if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, n2 + 1 - i))) != null) {
						id = idx;
						found = true;
						pos = n2 + 1 - i;
						break;
					}
				}
			}

			break;

		case 10:
			// A newline gives id -1 with length 1, so callers get a line-break marker from the
			// same result array.
			id = new Integer(-1);
			found = true;
			pos = 1;
			break;

		default:

			if (i < length - 2) {
				final Integer idx;

				if ((idx = (Integer) Emoticons.codes.get(new String(chars, i, 3))) != null) {
					id = idx;
					found = true;
					pos = 3;
				}
			}

			break;
		}

		
		final Object[] array = new Object[3];
		array[0] = new Boolean(found);

		array[1] = id;

		array[2] = new Integer(pos);

		return array;
	}

	/**
	 * Maps the standard base64 alphabet to 0..63. Padding '=' counts as 0 so it adds zero bits,
	 * and any other character throws RuntimeException.
	 */
	private static int base64Value(char code) {

		if (code >= 'A' && code <= 'Z') {

			return (code - 'A');

		}

		if (code >= 'a' && code <= 'z') {

			return (26 + (code - 'a'));

		}

		if (code >= '0' && code <= '9') {

			return (52 + (code - '0'));

		}

		switch (code) {

		case '+':

			return (62);

		case '/':

			return (63);

		case '=':

			return (0);

		default:

			throw (new RuntimeException(new StringBuffer().append("unexpected code: ").append(code).toString()));

		}

	}

	/**
	 * Returns null if decoding reports an IOException; a malformed character still escapes as
	 * RuntimeException from base64Value.
	 */
	public static byte[] decodeBase64(String data) {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {
			decodeBase64To(data, output);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		final byte[] ret = output.toByteArray();

		try {
			output.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	private static void decodeBase64To(String data, OutputStream output) throws IOException {
		final int len = data.length();
		int i = 0;
		int value;

		do {
			// Whitespace and control characters are skipped only between 4-character groups. After
			// skipping, the group must be complete or charAt throws
			// StringIndexOutOfBoundsException.
			while (i < len && data.charAt(i) <= ' ') {
				++i;
			}

			if (i == len) {
				break;
			}

			// Four 6-bit values fill a 24-bit number; the bytes written are its top, middle and
			// low 8 bits, in that order.
			value = (base64Value(data.charAt(i)) << 18) + (base64Value(data.charAt(i + 1)) << 12) + (base64Value(data.charAt(i + 2)) << 6) + base64Value(data.charAt(i + 3));

			output.write(((value >> 16) & 255));

			// Padding in the third or fourth position ends decoding after 1 or 2 bytes, and any
			// text after that group is ignored.
			if (data.charAt(i + 2) == '=') {
				break;
			}

			output.write(((value >> 8) & 255));

			if (data.charAt(i + 3) == '=') {
				break;
			}

			output.write((value & 255));

			i += 4;
		} while (true);
	}

	
	static final String urlStart1 = "http://";
	static final String urlStart2 = "https://";
	
	
	/**
	 * Text is emitted in order: plain runs go through addComponent and links through addTextItem.
	 * Scheme matching ignores case.
	 */
	public static void linkify(String text, FormCanvas form) {
		text.toCharArray();
		StringBuffer link = new StringBuffer();
		StringBuffer nonLink = new StringBuffer();

		String str = text;
		
		// With no scheme anywhere, the whole text becomes one plain component.
		if (str.toLowerCase().indexOf(urlStart1) == -1 && str.toLowerCase().indexOf(urlStart2) == -1) {
			form.addComponent(text, null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
			return;
		}

		int idx = 0;
		for (; idx < str.length();) {
			final char[] chars = str.toCharArray();

			//does not start with a link
			if (!str.toLowerCase().startsWith(urlStart1) && !str.toLowerCase().startsWith(urlStart2)) {
				//compute first occurence of http://
				int pos1 = str.toLowerCase().indexOf(urlStart1);

				int pos2 = str.toLowerCase().indexOf(urlStart2);
				
				String url1 = null;
				String url2 = null;
				if (pos1 != -1) {
					url1 = str.substring(pos1, pos1 + urlStart1.length());
				}
				if (pos2 != -1) {
					url2 = str.substring(pos2, pos2 + urlStart2.length());
				}
				

				if (pos1 != -1 && pos2 != -1) {
					final int pos = (pos1 < pos2 ? pos1 : pos2);
					
					// pos is at least 1 here because the text does not start with a scheme, so pos
					// - 1 is a valid index.
					char c = str.charAt(pos - 1);

					//url follows a break or punctuation character
					if ((isBreakChar(c) == false && isPunctuation(c) == false) == false) {
						nonLink.append(str.substring(0, pos));
						form.addComponent(nonLink.toString(), null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
						str = str.substring(pos);
						idx = 0;
						nonLink = new StringBuffer();
					} else { //scheme is glued to a word: keep it as plain text
						String url_to_paste = pos1 < pos2 ? url1 : url2;
						nonLink.append(new StringBuffer().append(str.substring(0, pos)).append(url_to_paste).toString());
						
						if(pos == str.length()-url_to_paste.length())
						{
							form.addComponent(nonLink.toString(), null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
							break;
						}
						str = str.substring(pos + url_to_paste.length());
						idx = 0;
					}
					
				} else if (pos1 == -1 && pos2 == -1) {
					nonLink.append(str);
					form.addComponent(nonLink.toString(), null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
					break;
				} else {
					int pos = pos1 == -1 ? pos2 : pos1;
					String url_to_paste = pos1 == -1 ? url2 : url1;
					char c = str.charAt(pos - 1);

					//url follows a break or punctuation character
					if ((isBreakChar(c) == false && isPunctuation(c) == false) == false) {
						nonLink.append(str.substring(0, pos));
						form.addComponent(nonLink.toString(), null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
						str = str.substring(pos);
						idx = 0;
						nonLink = new StringBuffer();

					} else { //scheme is glued to a word: keep it as plain text
						nonLink.append(new StringBuffer().append(str.substring(0, pos)).append(url_to_paste).toString());
						
						//end if end is reached
						if(pos == str.length()-url_to_paste.length())
						{
							form.addComponent(nonLink.toString(), null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
							break;
						}
						str = str.substring(pos + url_to_paste.length());
						idx = 0;
					}
				}
				continue;
			}
			

			//text starts with a link
			if (str.toLowerCase().startsWith(urlStart1)) {
				// The scheme is copied from str, so its original case is kept in the link text.
				link.append(str.substring(0, urlStart1.length()));
				idx += urlStart1.length();
			} else {
				link.append(str.substring(0, urlStart2.length()));
				idx += urlStart2.length();
			}
			
			//end of string. add link
			if(idx==str.length())
			{
				form.addTextItem(link.toString(), link.toString(), 26265, (byte) 0, (byte) 36, null, 0, 0, null);
				break;
			}

			boolean found = false;
			for (int i = idx; i < str.length(); i++) {
				//its acceptable in url
				if (isUrlChar(chars[i])) {
					link.append(chars[i]);
					//end of string. add link
					if(i==str.length()-1)
					{
						form.addTextItem(link.toString(), link.toString(), 26265, (byte) 0, (byte) 36, null, 0, 0, null);
						return;
					}
				}
				else if(i==str.length()-1 || isBreakChar(chars[i]))
				{
					// The break character stays at the start of the rest of the text, so it goes
					// out as plain text on the next pass.
					form.addTextItem(link.toString(), link.toString(), 26265, (byte) 0, (byte) 36, null, 0, 0, null);
					str = str.substring(i);
					idx = 0;
					link = new StringBuffer();
					//start loop again
					break;
				}
				else if(isPunctuation(chars[i])) {
					// Looks ahead across a run of punctuation. If a URL character follows, only
					// chars[i] is added and the scan goes on; if a break or the end of the text
					// comes first, the run is trailing punctuation.
					found = false;
					for(int j=i+1;j<str.length();j++)
					{
						if(j == str.length()-1 || isBreakChar(chars[j]))
						{
							boolean contains_alpha = false;
							int k = j-1;
							while(k>=i)
							{
								//skip trailing punctuation
								if(isPunctuation(chars[k]))
								{
									k--;
								}
								else
								{
									contains_alpha = true;
									link.append(str.substring(i, k));
									form.addTextItem(link.toString(), link.toString(), 26265, (byte) 0, (byte) 36, null, 0, 0, null);
									str = str.substring(k);
									link = new StringBuffer();
									break;
								}
							}//end of while loop
							if(!contains_alpha)
							{
								//all punctuation. add link and ignore the rest
								if(isUrlChar(chars[j]))
								{
									// The last character is a URL character, so the whole
									// punctuation run up to it stays part of the link.
									link.append(str.substring(i, j+1));
									form.addTextItem(link.toString(), link.toString(), 26265, (byte) 0, (byte) 36, null, 0, 0, null);
									idx = j+1;
								}
								else
								{
									// The trailing punctuation is left out of the link, and the
									// rest of the text from i is handled as plain text.
									form.addTextItem(link.toString(), link.toString(), 26265, (byte) 0, (byte) 36, null, 0, 0, null);
									idx = i;
								}
								str = str.substring(idx);
								link = new StringBuffer();
							}
							found = true;
							idx = 0;
							break;
						}
						else if(isUrlChar(chars[j]))
						{
							//this is a punctuation
							link.append(chars[i]);
							//a word follows after the punctuation
							break;
						}
					}//end of for loop
					if(found)
						break;
				}
			}//end of for loop
			
		}//end of for loop
	}
	/**
	 * A URL character is anything that is neither a break character nor listed punctuation, so
	 * '/', '=' and '&' stay inside links.
	 */
	private static boolean isUrlChar(char c)
	{
		if((isBreakChar(c) == false && isPunctuation(c) == false))
			return true;
		return false;
	}
	
	private static boolean isBreakChar(char c)
	{
		//non-ASCII characters end a link
		if(c >= 128)
		{ 
			return true;
		}
		if(c==' ' || c=='\n')
			return true;
		return false;
	}
	private static boolean isPunctuation(char c)
	{
		char[] punctuation = new char[] {'!','"', '\'','(',')',',','-','.',':',';','<','>','?','[',']','{','}'};
		for(int i=0;i<punctuation.length;i++)
			if(c==punctuation[i])
				return true;
		return false;
	}
	
	public static Image loadBigImage(String file) {
		Image i = null;
		try {
			i = Image.createImage("/big/" + file + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Draws height/freq bands, each freq pixels tall and full width. Each band adds er, eg and eb
	 * to the colour, and values above 255 are capped; freq must be positive. Example: height 25
	 * and freq 4 give 6 bands covering 24 pixels.
	 */
	public static void drawGradientBar(Graphics g, int y, int width, int height, int sr, int sg, int sb, int er, int eg, int eb, int freq, int aColor)
	{
		int ypoint = y;
		int n_freq = height/freq;
		for (int i = 0; i < n_freq; i++) {
			g.setColor(sr, sg, sb);

			g.fillRect(0, ypoint, width, freq);
			ypoint += freq;
			sr += er;
			if (sr > 255)
				sr = 255;
			sg += eg;
			if (sg > 255)
				sg = 255;
			sb += eb;
			if (sb > 255)
				sb = 255;

		}
		// The leftover height % freq pixels are filled with aColor, and a line in aColor is drawn
		// at y + height.
		g.setColor(aColor);
		//fill bottom portion
		g.fillRect(0, y + freq * n_freq, width, height % freq);
		g.drawLine(0, y + freq * n_freq + height % freq, width, y + freq * n_freq + height % freq);
	}
}
