/*
 * Parses a length-tagged binary record stream into items on a FormScreen, and runs an optional
 * timer that later opens a link through the MessengerScreen client. readStream reads a 2-byte tag
 * and a 4-byte length for each record and hands the payload to one handler per tag. It updates a
 * progress value on the screen until length bytes have been counted. Each handler reads its
 * fields, subtracts their sizes from the record length and skips what is left, so the next header
 * is read at the right position. Handlers that build items call an add or insert method on the
 * screen and then layoutItems. readStartTimer and invoke share timerTarget and autoTimer.
 */
package ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import core.c.Texts;
import javax.microedition.lcdui.Image;
import app.messenger.MessengerScreen;

public final class ScreenStack
  implements Callback {

  private MessengerScreen client;

  /**
   * Link target read by the latest 0x3008 record and opened by invoke when the timer fires.
   */
  private String timerTarget;

  /**
   * Pending auto timer, or null when none is scheduled; cancelTimer cancels and clears it.
   */
  public Timer autoTimer;

  public ScreenStack(MessengerScreen client) {
    this.client = client;
  }

  /**
   * Reads a tagged binary record stream and dispatches to per-record handlers
   * that configure the FormScreen UI items.
   */
  public final void readStream(DataInputStream stream, int length, FormScreen screen)
      throws Exception {
    // Counts header bytes and record lengths together; it is compared with length to stop the loop
    // and is used for the progress value.
    int bytesRead = 0;

    // The banner stays shown for the whole parse and is hidden only after the loop ends normally.
    screen.showBanner();

    try {
      while (true) {
        short tag = stream.readShort();
        int recordLen = stream.readInt();
        // Each header is a 2-byte tag plus a 4-byte length, hence 6 per record.
        bytesRead += 6;

        // An unrecognised tag returns from readStream at once, leaving the banner shown, skipping
        // the final layout and leaving later bytes unread.
        switch (tag) {
          case 0x1000:
            skipGroupHeader(stream, recordLen);
            break;

          case 0x1001:
            skipHeader(stream, recordLen);
            break;

          case 0x1002:
            skipIntPair(stream, recordLen);
            break;

          case 0x1003:
            skipByteTriple(stream, recordLen);
            break;

          case 0x1004:
            skipShortPair(stream, recordLen);
            break;

          case 0x1005:
            skipShort(stream, recordLen);
            break;

          case 0x2000:
            readImage(stream, recordLen, screen);
            break;

          case 0x2001:
            skipInfoRecord(stream, recordLen);
            break;

          case 0x3000:
            skipStringRecord(stream, recordLen);
            break;

          case 0x3001:
            appendTextLine(screen);
            break;

          case 0x3002:
            skipShortRecord(stream, recordLen);
            break;

          case 0x3003:
            skipPairWithFlags(stream, recordLen);
            break;

          case 0x3004:
            readTitle(stream, recordLen, screen);
            break;

          case 0x3005:
            readChatEntry(stream, recordLen, screen);
            break;

          case 0x3006:
            skipSingleString(stream, recordLen);
            break;

          case 0x3007:
            readCommerceItem(stream, recordLen, screen);
            break;

          case 0x3008:
            readStartTimer(stream, recordLen);
            break;

          case 0x4000:
            readEntryField(stream, recordLen, screen);
            break;

          case 0x4001:
            readDropdown(stream, recordLen, screen);
            break;

          case 0x4002:
            skipEntryField2(stream, recordLen);
            break;

          case 0x4003:
            readSimpleEntry(stream, recordLen, screen);
            break;

          case 0x4004:
            skipTripleRecord(stream, recordLen);
            break;

          case 0x4005:
            skipTripleRecordB(stream, recordLen);
            break;

          case 0x4006:
            skipTripleRecordC(stream, recordLen);
            break;

          case 0x4007:
            skipPairRecordB(stream, recordLen);
            break;

          case 0x4008:
            skipTripleRecordD(stream, recordLen);
            break;

          case 0x4009:
            readButton(stream, recordLen, screen);
            break;

          case 0x400A:
            readCheckbox(stream, recordLen, screen);
            break;

          case 0x5000:
            skipStatusLine(stream, recordLen);
            break;

          default:
            // Unknown tag -- return without further processing
            return;
        }

        // Report parsing progress
        bytesRead += recordLen;
        // Scales progress to the view width; for example, after 100 of 400 bytes with viewWidth
        // 240, 100 * 240 / 400 gives 60. length is the divisor here.
        screen.setScrollX((short) (bytesRead * screen.viewWidth / length));

        // Periodic memory management
        if (Runtime.getRuntime().freeMemory() < 20000L) {
          // Garbage collection is requested after a record whenever less than 20000 bytes of heap
          // are free.
          System.gc();
        }

        // The loop ends once the counted bytes reach length; a stream that ends sooner throws from
        // readShort or readInt instead.
        if (bytesRead >= length) {
          break;
        }
      }
    } catch (Exception ex) {
      // Rethrowing lets the caller see the failure, and hideBanner and layoutItems below do not
      // run in that case.
      throw ex;
    }

    // Finalize the form
    screen.hideBanner();
    screen.layoutItems();
  }

  // ---------------------------------------------------------------
  //  Tag 0x3006 -- skip single string record
  // ---------------------------------------------------------------
  private static void skipSingleString(DataInputStream stream, int recordLen)
      throws IOException {
    // readUTF consumes a 2-byte length prefix plus the encoded bytes, so consumed is the UTF-8
    // byte length plus 2; for example, "abc" uses 5 bytes, and a recordLen of 8 leaves 3 to skip.
    String field1 = stream.readUTF();
    int consumed = field1.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - consumed;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3000 -- skip string record
  // ---------------------------------------------------------------
  private static void skipStringRecord(DataInputStream stream, int recordLen) throws IOException {
    // Same layout as tag 0x3006: one string, with any trailing bytes skipped.
    String s1 = stream.readUTF();
    int consumed = s1.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - consumed;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3007 -- read commerce item and push to FormScreen
  // ---------------------------------------------------------------
  private static void readCommerceItem(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    String title = stream.readUTF();
    int iconId = stream.readInt();
    short field2 = stream.readShort();
    short field3 = stream.readShort();
    String text = stream.readUTF();
    String value = stream.readUTF();
    byte iconType = stream.readByte();
    String extra = stream.readUTF();

    // Compute bytes consumed for remaining skip
    int consumed = 4 + 2 + 2 + 1
        + title.getBytes("UTF-8").length + 0x02
        + text.getBytes("UTF-8").length + 0x02
        + value.getBytes("UTF-8").length + 0x02
        + extra.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - consumed;
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // iconType picks the byte passed to addImageItem: -1 gives 22, -16 gives 23, -15 gives 24, -14
    // gives 25, and any other value keeps 3.
    int defaultIconOffset = 22;
    int highIconOffset = 23;
    int lowIconOffset = 24;
    int offset = 3;
    if (iconType == -1) {
      offset = defaultIconOffset;
    } else if (iconType == -16) {
      offset = highIconOffset;
    } else if (iconType == -15) {
      offset = lowIconOffset;
    } else if (iconType == -14) {
      offset = 25;
    }

    byte apiByte = (byte) offset;

    // The two shorts, icon id, value, iconType, the chosen byte and extra are passed, with nulls
    // and zeros in the other positions.
    screen.addImageItem(
        field2, field3, iconId,
        null, value,
        iconType, null, 0, 0,
        apiByte, extra
    );
    screen.layoutItems();

    // The form's canvas is repainted only when MessengerScreen.currentScreenId() returns 13;
    // otherwise the item is added and laid out without a repaint.
    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x5000 -- skip status line record
  // ---------------------------------------------------------------
  private static void skipStatusLine(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();   // flag
    stream.readByte();   // flag
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();

    // The 2 counts the two flag bytes read above.
    int consumed = 2 + s1.getBytes("UTF-8").length + 0x02 + s2.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - consumed;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x1005 -- skip single short record
  // ---------------------------------------------------------------
  private static void skipShort(DataInputStream stream, int recordLen) throws IOException {
    // Fixed 2-byte payload; any extra bytes in the record are skipped.
    stream.readShort();
    int remaining = recordLen - 2;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x1004 -- skip two-short record
  // ---------------------------------------------------------------
  private static void skipShortPair(DataInputStream stream, int recordLen) throws IOException {
    stream.readShort();
    stream.readShort();
    // Two shorts make 4 bytes.
    int remaining = recordLen - 4;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3005 -- read chat entry and push to FormScreen
  // ---------------------------------------------------------------
  private static void readChatEntry(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    String title = stream.readUTF();
    byte iconType = stream.readByte();
    String s3 = stream.readUTF();
    String s4 = stream.readUTF();

    // The 1 counts the iconType byte read between title and s3.
    int consumed = 1 + title.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02
        + s4.getBytes("UTF-8").length + 0x02;
    // The skip runs before the empty-title check, so the record is fully consumed even when no
    // item is created.
    int remaining = recordLen - consumed;
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // Empty title -- do not create the item
    if (title.length() == 0) {
      return;
    }

    // iconType picks the byte passed on: -1 gives 18, -16 gives 19, -15 gives 20, -14 gives 21,
    // and any other value keeps 2.
    int defaultIconOffset = 18;
    int highIconOffset = 19;
    int lowIconOffset = 20;
    int offset = 2;
    if (iconType == -1) {
      offset = defaultIconOffset;
    } else if (iconType == -16) {
      offset = highIconOffset;
    } else if (iconType == -15) {
      offset = lowIconOffset;
    } else if (iconType == -14) {
      offset = 21;
    }

    // The title, s3, the fixed value 32960, iconType, the chosen byte and s4 are passed, with
    // nulls and zeros elsewhere.
    screen.addTitledItem(
        title, s3,
        32960, iconType,
        (byte) offset, null, 0, 0, s4
    );
    screen.layoutItems();

    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x1001 -- skip header record
  // ---------------------------------------------------------------
  private static void skipHeader(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    stream.readByte();
    // Two single bytes make 2.
    int remaining = recordLen - 2;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x2000 -- read image and store on FormScreen
  // ---------------------------------------------------------------
  private static void readImage(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    int imageId = stream.readInt();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    int dataLen = stream.readInt();

    // The 8 counts the imageId and dataLen ints, so remaining is what follows the two strings and
    // the length field.
    int consumed = 8 + s1.getBytes("UTF-8").length + 0x02 + s2.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - consumed;

    // The image bytes must fit in the record; a negative length or one larger than remaining
    // throws IOException, which ends readStream.
    if (dataLen < 0 || dataLen > remaining) {
      throw new IOException("Invalid image length");
    }

    byte[] imageData = new byte[dataLen];

    // Each byte read lowers remaining, so afterwards it holds only trailing bytes; for example,
    // recordLen 120 with strings of 3 and 5 bytes gives 120 - (8 + 5 + 7) = 100, and a dataLen of
    // 90 leaves 10 to skip.
    for (int i = 0; i < dataLen; i++) {
      imageData[i] = stream.readByte();
      remaining -= 1;
    }

    if (remaining > 0) {
      stream.skip(remaining);
    }

    // Create the image and push it to the matching item
    try {
      // Data that cannot be decoded is ignored: no image is set and parsing continues.
      Image img = Image.createImage(imageData, 0, imageData.length);
      screen.setItemImage(imageId, img);
    } catch (Exception ex) {
      // Image creation failed -- silently ignore
    }

    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3001 -- append a text line unless the last entry already is one
  // ---------------------------------------------------------------
  private static void appendTextLine(FormScreen screen) throws IOException {
    // Each entry is an Object array whose element 0 is a Byte type code; when the last one already
    // has code 5 nothing is added, so back-to-back 0x3001 records give one line. No payload bytes
    // are read from the stream here.
    if (screen.entries != null && screen.entries.size() > 0
        && ((Byte) ((Object[]) screen.entries.lastElement())[0]).byteValue() == 5) {
      return;
    }
    // Inserts an empty text item with type code 5, the code checked above.
    screen.insertTextItem("", null, 0, (byte) 0, (byte) 5, null, 0, 0, (byte) -1);
    screen.layoutItems();
  }

  // ---------------------------------------------------------------
  //  Tag 0x3003 -- skip two strings followed by two bytes and a short
  // ---------------------------------------------------------------
  private static void skipPairWithFlags(DataInputStream stream, int recordLen) throws IOException {
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    stream.readByte();
    stream.readByte();
    stream.readShort();

    // The 4 counts the two bytes and the short read after the strings.
    int remaining = recordLen - (4 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3004 -- read title text and push to FormScreen
  // ---------------------------------------------------------------
  private static void readTitle(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    String title = stream.readUTF();
    // The payload is one string; an empty one is still consumed but creates no item.
    int remaining = recordLen - (title.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // Empty title -- do not create the item
    if (title.length() == 0) {
      return;
    }

    // Type code 1 is also used for the welcome text in showWelcome.
    screen.insertTextItem(title, null, 0, (byte) 0, (byte) 1, null, 0, 0, (byte) -1);
    screen.layoutItems();

    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3008 -- read auto timer target and delay, then start the timer
  // ---------------------------------------------------------------
  private void readStartTimer(DataInputStream stream, int recordLen) throws IOException {
    // Each 0x3008 record overwrites timerTarget, which invoke reads when the timer fires.
    timerTarget = stream.readUTF();
    short delaySeconds = stream.readShort();

    // The string with its 2-byte prefix, plus 2 for the delay short.
    int remaining = recordLen - (timerTarget.getBytes("UTF-8").length + 0x02 + 2);
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // Cancelling first keeps at most one pending auto timer; a later record replaces the earlier
    // schedule.
    cancelTimer();
    autoTimer = new Timer();
    // Seconds to milliseconds by appending "000"
    long delayMillis = Long.parseLong(
        new StringBuffer().append(delaySeconds).append("000").toString());
    // For example, a delay of 5 becomes "5000" and 5000 ms, and 0 becomes "0000" and 0 ms; the
    // task is tagged "autoTimer", the id that invoke checks.
    autoTimer.schedule(new CallbackTask(this, "autoTimer"), delayMillis);
  }

  // ---------------------------------------------------------------
  //  Tag 0x4003 -- read simple entry and push to FormScreen
  // ---------------------------------------------------------------
  private static void readSimpleEntry(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    byte iconType = stream.readByte();
    String title = stream.readUTF();
    String s3 = stream.readUTF();

    // The 1 counts the leading iconType byte.
    int remaining = recordLen - (1 + title.getBytes("UTF-8").length + 0x02 + s3.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // The marker is added with zero numeric arguments and laid out, without the repaint other
    // handlers do.
    screen.addMarker(iconType, title, s3, 0, 0, 0);
    screen.layoutItems();
  }

  // ---------------------------------------------------------------
  //  Tag 0x4000 -- read text entry field and push to FormScreen
  // ---------------------------------------------------------------
  private static void readEntryField(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    byte flags = stream.readByte();
    String s1  = stream.readUTF();
    String s2  = stream.readUTF();
    byte keyCode = stream.readByte();
    stream.readByte();
    int maxLen = stream.readInt();

    // The 7 counts the flags byte, the keyCode byte, the unnamed byte and the 4-byte maxLen.
    int remaining = recordLen - (7 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // When the key byte is 0x23 or 0x2A, 65536 goes in the fifth argument instead of 0; all other
    // arguments match the branch below.
    if (keyCode == 0x23 || keyCode == 0x2A) {
      // Password field
      screen.addTextField(
          "", s1, s2, maxLen, 65536,
          100, flags,
          16777215, 0, 0
      );
    } else {
      screen.addTextField(
          "", s1, s2, maxLen, 0,
          100, flags,
          16777215, 0, 0
      );
    }

    screen.layoutItems();

    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x1000 -- skip group header record
  // ---------------------------------------------------------------
  private static void skipGroupHeader(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();

    stream.readInt();
    stream.readInt();
    stream.readInt();

    stream.readByte();
    stream.readByte();
    stream.readByte();

    // 16 is one byte, three 4-byte ints and three more bytes.
    int remaining = recordLen - 16;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4004 -- skip triple-string record
  // ---------------------------------------------------------------
  private static void skipTripleRecord(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    String s3 = stream.readUTF();

    // Layout is one byte followed by three strings, each counted as its UTF-8 length plus 2.
    int remaining = recordLen - (1 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4005 -- skip triple-string record
  // ---------------------------------------------------------------
  private static void skipTripleRecordB(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    String s3 = stream.readUTF();

    // Same layout as tag 0x4004.
    int remaining = recordLen - (1 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4006 -- skip triple-string record
  // ---------------------------------------------------------------
  private static void skipTripleRecordC(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    String s3 = stream.readUTF();

    // Same layout as tag 0x4004.
    int remaining = recordLen - (1 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4007 -- skip dual-string record
  // ---------------------------------------------------------------
  private static void skipPairRecordB(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();

    // One byte followed by two strings.
    int remaining = recordLen - (1 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4008 -- skip triple-string record
  // ---------------------------------------------------------------
  private static void skipTripleRecordD(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    String s3 = stream.readUTF();

    // Same layout as tag 0x4004.
    int remaining = recordLen - (1 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4009 -- read button and push to FormScreen
  // ---------------------------------------------------------------
  private static void readButton(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    byte flags = stream.readByte();
    String label = stream.readUTF();
    String s2 = stream.readUTF();
    byte config = stream.readByte();

    // The 2 counts flags and config, so remaining is whatever follows config.
    int remaining = recordLen - (2 + label.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02);

    // Only an exact zero remainder means the record ends at config; the button is then added with
    // nulls and -1 for the icon fields.
    if (remaining == 0) {
      // No icon info -- add with null icon parameters
      screen.addButton(
          label, flags,
          s2, 0, 0, 0,
          config,
          null, null, (byte) -1, null
      );
      screen.layoutItems();

      if (MessengerScreen.currentScreenId() == 13) {
        screen.screen.repaint();
      }
      return;
    }

    // Remaining: title + marker + iconType + text
    String title = stream.readUTF();
    String marker = stream.readUTF();
    byte iconType = stream.readByte();
    String text = stream.readUTF();

    // The optional tail is three strings plus the 1-byte iconType.
    remaining -= (1 + title.getBytes("UTF-8").length + 0x02
        + marker.getBytes("UTF-8").length + 0x02
        + text.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }

    // Add with icon info (all parameters present)
    screen.addButton(
        label, flags,
        s2, 0, 0, 0,
        config,
        title, marker, iconType, text
    );
    screen.layoutItems();
    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x400A -- read toggle checkbox and push to FormScreen
  // ---------------------------------------------------------------
  private static void readCheckbox(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    byte flags = stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    // The byte length is taken from the string as received, before the "on" fallback, so the skip
    // matches the stream even when s2 is replaced; an empty s2 counts 0 + 2 although "on" is
    // passed on.
    int s2Len = s2.getBytes("UTF-8").length;
    // Handle missing/empty value by falling back to "on"
    if (s2 == null || s2.length() == 0) {
      s2 = "on";
    }
    byte state = stream.readByte();

    // The 2 counts flags and state.
    int remaining = recordLen - (2 + s1.getBytes("UTF-8").length + 0x02
        + s2Len + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }

    screen.addCheckbox(
        "",
        state != 0,            // state flag (0 → false, nonzero → true)
        0,
        0,
        0,
        null,
        s1,
        s2,
        flags
    );
    screen.layoutItems();
    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4002 -- skip four-string field record
  // ---------------------------------------------------------------
  private static void skipEntryField2(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    String s1 = stream.readUTF();
    String s2 = stream.readUTF();
    stream.readByte();
    stream.readByte();
    String s3 = stream.readUTF();
    String s4 = stream.readUTF();

    // The 3 counts the leading byte and the two bytes between the string pairs.
    int remaining = recordLen - (3 + s1.getBytes("UTF-8").length + 0x02
        + s2.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02
        + s4.getBytes("UTF-8").length + 0x02);
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x4001 -- read dropdown (combo) field with options
  // ---------------------------------------------------------------
  private static void readDropdown(DataInputStream stream, int recordLen, FormScreen screen)
      throws IOException {
    byte flags = stream.readByte();
    String s1 = stream.readUTF();
    String label = stream.readUTF();
    stream.readByte();
    stream.readByte();
    byte optionCount = stream.readByte();

    // optionCount is a signed byte, so at most 127 options are read; a negative count throws
    // IOException.
    if (optionCount < 0) {
      throw new IOException("Invalid option count");
    }

    String[] ids = new String[optionCount];
    String[] values = new String[optionCount];

    // The 4 counts flags, the two unnamed bytes and optionCount.
    int totalRead = 0x04 + s1.getBytes("UTF-8").length + 0x02 + label.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - totalRead;

    // Read option pairs: each is (id UTF, value UTF)
    for (int i = 0; i < optionCount; i++) {
      ids[i] = stream.readUTF();
      values[i] = stream.readUTF();
      // Each option pair is deducted as it is read; for example, id "a" and value "xy" take 3 + 4
      // = 7 bytes.
      remaining -= (ids[i].getBytes("UTF-8").length + 0x02
          + values[i].getBytes("UTF-8").length + 0x02);
    }

    if (remaining > 0) {
      stream.skip(remaining);
    }

    // A dropdown with no options is left out: its List would have nothing to select or show.
    if (optionCount == 0) {
      return;
    }

    // Use first value as label if original label is empty
    if (label.length() == 0) {
      // optionCount is at least 1 here, so values[0] exists.
      label = values[0];
    }

    // Option ids and values go in as parallel arrays with the same index, along with flags and the
    // fixed value 16777215.
    screen.addDropdown(
        "", s1, label,
        ids, null, values,
        flags, 16777215, 0, 0
    );
    screen.layoutItems();

    if (MessengerScreen.currentScreenId() == 13) {
      screen.screen.repaint();
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x1002 -- skip dual-int record
  // ---------------------------------------------------------------
  private static void skipIntPair(DataInputStream stream, int recordLen) throws IOException {
    stream.readInt();
    stream.readInt();

    // Two ints make 8 bytes.
    int remaining = recordLen - 8;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x1003 -- skip byte triple record
  // ---------------------------------------------------------------
  private static void skipByteTriple(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    stream.readByte();
    stream.readByte();

    // Three single bytes.
    int remaining = recordLen - 3;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x3002 -- skip two-byte record
  // ---------------------------------------------------------------
  private static void skipShortRecord(DataInputStream stream, int recordLen) throws IOException {
    stream.readByte();
    stream.readByte();

    // Two single bytes.
    int remaining = recordLen - 2;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  // ---------------------------------------------------------------
  //  Tag 0x2001 -- skip info record
  // ---------------------------------------------------------------
  private static void skipInfoRecord(DataInputStream stream, int recordLen) throws IOException {
    String s1 = stream.readUTF();
    stream.readByte();
    stream.readByte();
    stream.readInt();
    stream.readByte();
    String s2 = stream.readUTF();
    String s3 = stream.readUTF();
    String s4 = stream.readUTF();

    // The 7 counts the two bytes, the int and the byte read between s1 and s2.
    int consumed = s1.getBytes("UTF-8").length + 0x02
        + 7
        + s2.getBytes("UTF-8").length + 0x02
        + s3.getBytes("UTF-8").length + 0x02
        + s4.getBytes("UTF-8").length + 0x02;
    int remaining = recordLen - consumed;
    if (remaining > 0) {
      stream.skip(remaining);
    }
  }

  public final void invoke(Object timerId) {
    // Only the "autoTimer" id, the one given to CallbackTask in readStartTimer, opens timerTarget
    // through client.openLink; other ids are ignored.
    if (timerId.equals("autoTimer")) {
      client.openLink(timerTarget, null, (byte) 0);
    }
  }

  public final void cancelTimer() {
    // Does nothing when no timer is pending; afterwards autoTimer is null, so readStartTimer can
    // schedule a fresh one.
    if (autoTimer != null) {
      autoTimer.cancel();
      autoTimer = null;
    }
  }

  /**
   * Clears the FormScreen and shows the default text.
   */
  public static void showWelcome(FormScreen screen) {
    // Hides the banner and clears the form, then adds the welcome text with type code 1 and lays
    // it out.
    screen.hideBanner();
    screen.clear();
    screen.insertTextItem(
        Texts.welcomeText,
        null, 0, (byte) 0,
        (byte) 1, null, 0, 0,
        (byte) -1
    );
    screen.layoutItems();
  }
}
