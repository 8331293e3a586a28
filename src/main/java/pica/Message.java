/*
 * Builds one chat message for display. The constructor turns null fields into empty strings,
 * stamps the current time and composes a header-plus-body text. It then splits that text into
 * plain strings and Byte emoticon ids, and wraps each string into line segments. Emoticons travel
 * through the text as a seven-character marker followed by a two-character id: encodeEmoticons
 * inserts them into the quote and parseEmoticons cuts them out. After layout, parts holds Vectors
 * of StringBuffer lines, Byte ids and any empty strings, in display order; MessageCanvas2 reads
 * it.
 */
package pica;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import utils.WebUtils;

public final class Message extends ContactRow {
  public String rawText;
  public int marginLeft = 5;
  public int marginTop = 30;
  /**
   * Reserves 16 pixels on the right beside the left margin; on a 240-pixel screen this gives 219.
   */
  public int textWidth = Pica.screenWidth - 16 - this.marginLeft;
  public String sender;
  public String quote;
  public byte type;
  public Date time;
  public Vector parts = null;

  public Message(String sender, String quote, byte type, String text) {
    this.sender = sender == null ? "" : sender;
    this.quote = quote == null ? "" : encodeEmoticons(quote);
    this.rawText = text == null ? "" : text;
    this.type = type;
    this.time = new Date();
    String bodyText = this.buildText();
    // buildText must run first because the quote's emoticon markers are embedded in the composed
    // text; layout then rewrites parts in place.
    this.parts = parseEmoticons(bodyText);
    this.layout(this.parts);
  }

  /**
   * Records each marker's position and its two-digit id, then cuts the text at those positions.
   * For example, "a<$%&@>:05b" gives "a", Byte 5, "b". If the two characters after a marker do not
   * parse, the marker is passed over without being recorded, so it stays in the text.
   */
  private static Vector parseEmoticons(String text) {
    int value = 0;
    Vector parts = new Vector();
    Vector iconIds = new Vector();
    Vector positions = new Vector();
    int index = 0;

    int start;
    // Stops seven characters from the end, so the marker comparison never reads past the string.
    while(index <= text.length() - 7) {
      if (text.substring(index, index + 7).equals("<$%&@>:")) {
        try {
          value = Integer.parseInt(text.substring(index + 7, index + 7 + 2));
          iconIds.addElement(new Integer(value));
          positions.addElement(new Integer(index));
        } catch (Exception e) {
        }

        // Skips the marker and both id characters.
        index += 9;
      } else {
        ++index;
      }
    }

    start = 0;

    for(index = 0; index < positions.size(); ++index) {
      value = (Integer)positions.elementAt(index);
      parts.addElement(text.substring(start, value));
      // Two decimal digits, at most 99, fit in the byte.
      parts.addElement(new Byte((byte)((Integer)iconIds.elementAt(index)).intValue()));
      start = value + 7 + 2;
    }

    // The tail is always added, so n recorded markers give 2n + 1 elements, and the last one is a
    // string that may be empty.
    parts.addElement(text.substring(start));
    return parts;
  }

  /**
   * Wraps each non-empty string part into a Vector of StringBuffer lines. The pen x carries across
   * parts, so text continues after a preceding emoticon. Each emoticon advances x by 22 and first
   * returns to the left edge if it would reach the right bound.
   */
  private void layout(Vector parts) {
    int left = this.marginLeft;
    int right = this.marginLeft + this.textWidth;
    int x = left;
    Pica.font.getHeight();
    Enumeration enumerationVal = parts.elements();
    Object part = null;
    Object nextPart = null;

    for(int startXVal = 0; startXVal < parts.size(); ++startXVal) {
      if (!(part = enumerationVal.nextElement()).equals("")) {
        if (part instanceof Byte) {
          if (x + 22 >= right) {
            x = left;
          }

          x += 22;
        } else {
          char[] chars = ((String)part).toCharArray();
          Vector segments = new Vector();
          segments.addElement(new StringBuffer(""));
          int startX = x;

          for(int i = 0; i < chars.length; ++i) {
            if (chars[i] != '\n') {
              // Once a break has happened, the current line starts at the left margin instead of
              // after the preceding content.
              if (segments.size() != 1) {
                x = left;
              }

              int charWidth = Pica.font.charWidth(chars[i]);
              StringBuffer lastString = (StringBuffer)segments.lastElement();
              int lastStringLength = lastString.length();
              // Tests whether the whole current line plus the new character would cross the right
              // bound.
              if (x + Pica.font.stringWidth(((StringBuffer)lastString).toString()) + charWidth > right) {
                boolean versaFlag = false;
                int idx;
                // For a letter, walks back to the last non-letter and carries the trailing run of
                // letters to a new line, so the word is not split. For example, "hi ther"
                // overflowing on "e" leaves "hi " and starts a line with "there".
                if (Pica.isAsciiLetter(chars[i])) {
                  for(idx = lastStringLength - 1; idx >= 0; --idx) {
                    if (!Pica.isAsciiLetter(lastString.charAt(idx))) {
                      segments.addElement(new StringBuffer(""));
                      ((StringBuffer)segments.lastElement()).append(lastString.toString().substring(idx + 1));
                      ((StringBuffer)segments.lastElement()).append(chars[i]);
                      lastString.delete(idx + 1, lastStringLength);
                      versaFlag = true;
                      break;
                    }
                  }

                  if (versaFlag) {
                    continue;
                  }

                  // There is no break point. If this is already a later line, or the part began at
                  // the left edge, the letter starts a new line. Otherwise the single segment is
                  // moved whole to the left edge, which drawLines reproduces by moving an
                  // overflowing first segment down a row.
                  if (segments.size() != 1 || startX == left) {
                    segments.addElement(new StringBuffer(""));
                    ((StringBuffer)segments.lastElement()).append(chars[i]);
                    continue;
                  }

                  startX = left;
                  x = left;
                  ((StringBuffer)segments.lastElement()).append(chars[i]);
                } else {
                  // Any other character breaks straight onto a new line.
                  segments.addElement(new StringBuffer(""));
                  ((StringBuffer)segments.lastElement()).append(chars[i]);
                }
              } else {
                ((StringBuffer)segments.lastElement()).append(chars[i]);
              }
            } else {
              // A newline only closes the current line; the character itself is not stored.
              segments.addElement(new StringBuffer(""));
            }
          }

          parts.setElementAt(segments, startXVal);

          for(int i = 0; i < segments.size(); ++i) {

          }

          // Leaves x at the end of the last line so the next part continues there. It counts from
          // startX when there was one line and from the left margin otherwise.
          if (segments.size() == 1) {
            x = startX + Pica.font.stringWidth(((StringBuffer)segments.lastElement()).toString());
          } else {
            x = left + Pica.font.stringWidth(((StringBuffer)segments.lastElement()).toString());
          }
        }
      }
    }

  }

  /**
   * Composes the header line and the body. The header is the contact name, or Pica.lastCommand for
   * type 1, followed by characters 11 to 15 of the formatted time in parentheses. The body is the
   * quote plus a space, then a label and the raw text. The label is strings[191] when the sender
   * is "pica" and the type is not 1, and strings[192] otherwise.
   */
  private String buildText() {
    AccountItem account = Pica.contactList.findContact(this.sender);
    StringBuffer spare = null;
    boolean isFileTransfer = this.rawText.startsWith("ptt://");
    String content = this.quote.length() > 0 ? this.quote + " " : (isFileTransfer ? Pica.strings[190] : "");
    StringBuffer buffer;
    if (this.rawText.length() > 0 && !isFileTransfer) {
      if (this.sender.equals("pica") && this.type != 1) {
        if (this.quote.length() > 0) {
          buffer = new StringBuffer();
          content = buffer.append(content).append("\n").append(Pica.strings[191]).append("\n").append(this.rawText).append("\n").toString();
        } else {
          content = content + Pica.strings[191] + "\n" + this.rawText + "\n";
        }
      } else if (this.quote.length() > 0) {
        buffer = new StringBuffer();
        content = buffer.append(content).append("\n").append(Pica.strings[192]).append("\n").append(this.rawText).append("\n").toString();
      } else {
        content = content + Pica.strings[192] + "\n" + this.rawText + "\n";
      }
    }

    String result;
    if (this.type == 1) {
      buffer = new StringBuffer();
      result = buffer.append(Pica.lastCommand).append("(").append(WebUtils.formatDate(this.time).substring(11, 16)).append("):\n").append(content).append("\n").toString();
    } else {
      buffer = new StringBuffer();
      // The name passed here is null when the sender is not found in the contact list.
      result = buffer.append(MainCanvas.truncateText(getContactName(account), 3)).append("(").append(WebUtils.formatDate(this.time).substring(11, 16)).append("):\n").append(content).append("\n").toString();
    }

    return result;
  }

  /**
   * Contacts of kind 7 or 8 show their displayName and all others their label; a null contact
   * gives null.
   */
  private static String getContactName(AccountItem contact) {
    String name = null;
    if (contact == null) {
      return null;
    } else {
      return contact.kind != 7 && contact.kind != 8 ? contact.label : contact.displayName;
    }
  }

  /**
   * Replaces each occurrence of every alias in SmileyPicker.smileyAliases with the marker and the
   * matching aliasToIcon id. Aliases are applied in array order. For alias indexes below 28 a "0"
   * goes between the marker and the id, so an id of 7 is written as 07.
   */
  private static String encodeEmoticons(String text) {
    for(int i = 0; i < SmileyPicker.smileyAliases.length; ++i) {
      int index = 0;
      int aliasLength = SmileyPicker.smileyAliases[i].length();

      while(index <= text.length() - aliasLength) {
        if (text.substring(index, index + aliasLength).equals(SmileyPicker.smileyAliases[i])) {
          if (i < 28) {
            StringBuffer buffer = new StringBuffer();
            text = buffer.append(text.substring(0, index)).append("<$%&@>:0").append(SmileyPicker.aliasToIcon[i]).append(text.substring(index + aliasLength)).toString();
          } else {
            StringBuffer buffer = new StringBuffer();
            text = buffer.append(text.substring(0, index)).append("<$%&@>:").append(SmileyPicker.aliasToIcon[i]).append(text.substring(index + aliasLength)).toString();
          }

          // Steps over the seven-character marker so it is not matched again.
          index += 7;
        } else {
          ++index;
        }
      }
    }

    return text;
  }
}
