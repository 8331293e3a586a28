/*
 * Shows one contact's conversation on a scrollable canvas. The constructor gathers that contact's
 * cached messages, each already laid out by Message. paint draws them under a tiled title bar,
 * with a scrollbar when they overflow. The vertical scroll offset lives in contact.count rather
 * than on the canvas. It is zero or negative, and keyPressed moves it in 20-pixel steps. drawLines
 * both measures and renders, and resetScroll uses its measuring mode to jump to the bottom.
 * Commands open the editor, go back, or confirm block and unblock through an AlertScreen before
 * starting Pica.worker.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas2 extends Canvas implements CommandListener {
  public int marginLeft = 5;
  public int marginTop = 30;
  public int viewWidth = Pica.screenWidth - 16 - marginLeft;
  /**
   * The 28 pixels match the title bar that paint tiles at the top.
   */
  public int viewHeight = Pica.screenHeight - 28;
  /**
   * Set only by paint, so downward scrolling in keyPressed works only after a first paint.
   */
  private static int contentHeight;
  Command backCommand;
  Command replyCommand;
  Command blockCommand;
  Command unblockCommand;
  Command confirmBlockCommand;
  Command cancelBlockCommand;
  Command confirmUnblockCommand;
  Command cancelUnblockCommand;
  public Vector lines;
  public AccountItem contact;
  public String title;
  /**
   * Thumb geometry from the most recent drawScrollbar call.
   */
  public static int scrollThumbHeight;
  public static int scrollThumbOffset;

  public MessageCanvas2(AccountItem account) {
    this.backCommand = new Command(Pica.strings[85], 2, 0);
    this.replyCommand = new Command(Pica.strings[91], 1, 1);
    this.blockCommand = new Command(Pica.strings[55], 1, 2);
    this.unblockCommand = new Command(Pica.strings[56], 1, 2);
    this.confirmBlockCommand = new Command(Pica.strings[0], 1, 1);
    this.cancelBlockCommand = new Command(Pica.strings[1], 2, 0);
    this.confirmUnblockCommand = new Command(Pica.strings[0], 1, 1);
    this.cancelUnblockCommand = new Command(Pica.strings[1], 2, 0);
    this.addCommand(this.backCommand);
    this.addCommand(this.replyCommand);
    // Block is offered to unflagged contacts not of kind 8 and unblock to unflagged contacts of
    // kind 8; flagged contacts get neither.
    if (account.kind != 8 && account.flag == 0) {
      this.addCommand(this.blockCommand);
    } else if (account.kind == 8 && account.flag == 0) {
      this.addCommand(this.unblockCommand);
    }

    this.setCommandListener(this);
    this.contact = account;
    // Null when the contact has no messages, which paint treats as an empty conversation and
    // answers with a hint.
    this.lines = loadMessages(account.key);
  }

  /**
   * Scrolls to the end. It measures the content without drawing, and when the content is taller
   * than the view it sets the offset to viewHeight minus height. For example, 500 pixels of
   * content in a 292-pixel view gives -208.
   */
  public final void resetScroll() {
    // Measuring draws nothing, so the offset does not affect the measured height.
    this.contact.count = 0;
    int left = this.marginLeft;
    int right = this.marginLeft + this.viewWidth;
    int top = this.marginTop;
    int bottom = this.marginTop + this.viewHeight;
    int height;
    int maxHeight;
    if ((height = this.drawLines(null, left, right, top, bottom, this.contact.count, this.lines, Pica.font, false)) > (maxHeight = this.viewHeight)) {
      this.contact.count = maxHeight - height;
    }
  }
  public final void paint(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.setFont(Pica.font);
    graphics.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
    graphics.setColor(0, 0, 0);
    // Content is drawn in unscrolled coordinates shifted by the offset. drawLines subtracts the
    // same offset from its clip, so the clip stays on the fixed screen region.
    graphics.translate(0, this.contact.count);
    // Despite their names, these four are the left, right, top and bottom bounds.
    int xVal = this.marginLeft;
    int yVal = this.marginLeft + this.viewWidth;
    int width = this.marginTop;
    int height = this.marginTop + this.viewHeight;
    contentHeight = this.drawLines(graphics, xVal, yVal, width, height, this.contact.count, this.lines, Pica.font, true);
    // Undoes the translation so the scrollbar and title stay fixed.
    graphics.translate(0, -this.contact.count);
    int tileCount;
    int scroll;
    if (contentHeight > this.viewHeight) {
      scroll = this.contact.count;
      int listHeight = Pica.screenHeight - 28;
      // The track starts at y 43 and is 30 pixels shorter than the list area; the offset is passed
      // as a positive number.
      drawScrollbar(graphics, Pica.screenWidth - 15, 43, 14, listHeight - 30, contentHeight, -scroll, this.viewHeight);
      PagedList.drawCorners(graphics);
    }

    // Rounds the tile count up: a 240-pixel screen with 50-pixel tiles gives 4, plus 1 for the
    // remainder.
    if ((tileCount = Pica.screenWidth / Pica.titleImage.getWidth()) * Pica.titleImage.getWidth() != Pica.screenWidth) {
      ++tileCount;
    }

    for(int i = 0; i < tileCount; ++i) {
      graphics.drawImage(Pica.titleImage, i * Pica.titleImage.getWidth(), 0, 20);
    }

    graphics.setColor(0);
    // Flag 1 uses the cell at offset 24; otherwise the cell is chosen by kind, 24 pixels per kind.
    if (this.contact.flag == 1) {
      Pica.drawClippedImage(graphics, ContactRow.iconX, 2, Pica.stateImage, 24, 0, 24, 24);
    } else {
      Pica.drawClippedImage(graphics, ContactRow.iconX, 2, Pica.stateImage, 24 * this.contact.kind, 0, 24, 24);
    }

    this.title = MainCanvas.truncateText(contactName(this.contact), 0);
    // The shift binds looser than the subtraction, so this is (28 - fontHeight) / 2, which is 6
    // for a 16-pixel font.
    graphics.drawString(this.title, ContactRow.iconX + 24 + 5, 28 - Pica.font.getHeight() >> 1, 20);
    if (this.lines == null || this.lines.size() == 0) {
      try {
        String tipText;
        // Chooses the hint by language index: 0, 1 or any other value.
        if (Pica.languageIndex == 0) {
          tipText = "按“发消息”输入消息内容，然后按“选项”-“发送”";
        } else if (Pica.languageIndex == 1) {
          tipText = "\u6309\u201c\u767c\u8a0a\u606f\u201d\u8f38\u5165\u8a0a\u606f\u5185\u5bb9\uff0c\u7136\u5f8c\u6309\u9078\u9805 > \u767c\u9001";
        } else {
          tipText = "Press “send” to input messages,then press Options-Send.";
        }

        // A hint that fits is drawn centred on one line; anchor 17 is TOP | HCENTER.
        if (Pica.font.stringWidth(tipText) <= Pica.screenWidth) {
          graphics.drawString(tipText, Pica.screenWidth / 2, this.marginTop + 5, 17);
        } else {
          // A wider hint is wrapped with the same rules as Message.layout, using 5-pixel margins
          // on both sides.
          char[] chars = tipText.toCharArray();
          graphics.setColor(0);
          int x = 2;
          int y = this.marginTop + 5;
          int fontHeight = Pica.font.getHeight();
          int lineHeight = 22 > fontHeight ? 22 : fontHeight + 1;

          Vector vect = new Vector();
          // becomes 5 once the first line has been moved down
          int firstLineIndent = 2;
          vect.addElement(new StringBuffer(""));

          for (int i = 0; i < tipText.length(); ++i) {
            if (chars[i] != '\n') {
              if (vect.size() != 1) {
                x = 5;
              }

              int charWidth = Pica.font.charWidth(chars[i]);
              StringBuffer whatever = (StringBuffer)vect.lastElement();
              int lastLength = whatever.length();
              if (x + Pica.font.stringWidth(whatever.toString()) + charWidth > Pica.screenWidth - 5) {
                if (Pica.isAsciiLetter(chars[i])) {
                  boolean split = false;
                  for (int j = lastLength - 1; j >= 0; --j) {
                    if (!Pica.isAsciiLetter(whatever.charAt(j))) {
                      vect.addElement(new StringBuffer(""));
                      ((StringBuffer)vect.lastElement()).append(whatever.toString().substring(j + 1));
                      ((StringBuffer)vect.lastElement()).append(chars[i]);
                      whatever.delete(j, lastLength);
                      split = true;
                      break;
                    }
                  }

                  if (!split) {
                    // Only the first line can take this step, and only once: the whole hint drops
                    // one row and restarts at x 5.
                    if (vect.size() == 1 && firstLineIndent != 5) {
                      y += lineHeight;
                      firstLineIndent = 5;
                      x = 5;
                      ((StringBuffer)vect.lastElement()).append(chars[i]);
                      continue;
                    }

                    vect.addElement(new StringBuffer(""));
                    ((StringBuffer)vect.lastElement()).append(chars[i]);
                  }
                } else {
                  vect.addElement(new StringBuffer(""));
                  ((StringBuffer)vect.lastElement()).append(chars[i]);
                }
              } else {
                ((StringBuffer)vect.lastElement()).append(chars[i]);
              }
            } else {
              vect.addElement(new StringBuffer(""));
            }
          }

          // Every line is drawn at the x left by the wrapping loop, not at a per-line x.
          for (int i = 0; i < vect.size(); ++i) {
            graphics.drawString(((StringBuffer)vect.elementAt(i)).toString(), x, y, 20);
            y += lineHeight;
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Game action 1 (UP) raises the offset by 20, up to 0. Action 6 (DOWN) lowers it by 20, but not
   * below viewHeight minus contentHeight. Action 8 (FIRE) replies. For example, with 500 pixels of
   * content in a 292-pixel view, DOWN from -200 gives -220, which is clamped to -208.
   */
  protected final void keyPressed(int keyCode) {
    int action = this.getGameAction(keyCode);
    if (action == 1) {
      // Already at the top: returns without repainting.
      if (this.contact.count == 0)
        return;
      this.contact.count += 20;
      if (this.contact.count > 0)
        this.contact.count = 0;
      this.repaint();
    } else if (action == 6 && contentHeight > this.viewHeight) {
      if (this.contact.count == this.viewHeight - contentHeight)
        return;
      this.contact.count -= 20;
      if (contentHeight + this.contact.count < this.viewHeight) {
        this.contact.count = this.viewHeight - contentHeight;
      }

      this.repaint();
    } else if (action == 8) {
      reply();
    }
  }

  /**
   * Lays out every message's items with the same rules Message.layout used and returns the total
   * height. With g null or isDraw false it only measures. An item is drawn only when its offset
   * from top plus the non-positive scroll lies within 0 to viewHeight. Each message starts on a
   * new row.
   */
  private int drawLines(Graphics g, int left, int right, int top, int bottom, int scroll, Vector lines, Font font, boolean isDraw) {
    if (lines == null) {
      return 0;
    } else {
      int oldClipX = 0;
      int oldClipY = 0;
      int oldclipWidth = 0;
      int oldclipHeight = 0;
      if (g != null) {
        oldClipX = g.getClipX();
        oldClipY = g.getClipY();
        oldclipWidth = g.getClipWidth();
        oldclipHeight = g.getClipHeight();
        // The clip is shifted by the scroll because the Graphics was already translated by it.
        g.setClip(left, top - scroll, right - left, bottom - top);
      }

      int x = left;
      int y = top;
      int oldy = top;
      int lineHeight = font.getHeight();
      // Rows are at least 22 pixels, the emoticon height; taller fonts get their height plus 1.
      int lineSpace = 22 > lineHeight ? 22 : lineHeight + 1;
      Object last = null;

      for (int i = 0; i < lines.size(); ++i) {
        Vector line = (Vector) lines.elementAt(i);

        for (int item = 0; item < line.size(); ++item) {
          if (!(last = line.elementAt(item)).equals("")) {
            if (last instanceof Byte) {
              byte idx = (Byte) last;
              if (x + 22 >= right) {
                x = left;
                y += lineSpace;
              }

              if (isDraw && y - oldy + scroll <= this.viewHeight && y - oldy + scroll >= 0) {
                // This branch does not check g, so callers passing isDraw true must pass a
                // Graphics.
                Pica.drawClippedImage(g, x, y, Pica.emotionImage, idx * 22, 0, 22, 22);
              }

              x += 22;
            } else {
              int itemX = x;
              Vector vect = (Vector) last;
              int itemY = y;

              for (int k = 0; k < vect.size(); ++k) {
                if (k == 0) {
                  // A first segment that no longer fits after the preceding content drops to the
                  // next row at the left edge, matching the case where layout moved it to the
                  // margin.
                  if (itemX + font.stringWidth(((StringBuffer) vect.elementAt(k)).toString()) > right) {
                    itemY += lineSpace;
                    itemX = left;
                    x = left;
                    if (g != null && isDraw && itemY - oldy + scroll <= this.viewHeight && itemY - oldy + scroll >= 0) {
                      g.drawString(((StringBuffer) vect.elementAt(k)).toString(), itemX, itemY, 20);
                    }
                  } else {
                    if (g != null && isDraw && itemY - oldy + scroll <= this.viewHeight && itemY - oldy + scroll >= 0) {
                      g.drawString(((StringBuffer) vect.elementAt(k)).toString(), itemX, itemY, 20);
                    }

                    // When there are several segments, the ones after the first start at the left
                    // edge.
                    if (vect.size() != 1) {
                      itemX = left;
                      x = left;
                    }
                  }
                } else {
                  if (g != null && isDraw && itemY - oldy + scroll <= this.viewHeight && itemY - oldy + scroll >= 0) {
                    g.drawString(((StringBuffer) vect.elementAt(k)).toString(), x, itemY, 20);
                  }
                }

                itemY += lineSpace;
              }

              if (vect.size() == 1) {
                x = itemX + font.stringWidth(((StringBuffer) vect.lastElement()).toString());
              } else {
                x = left + font.stringWidth(((StringBuffer) vect.lastElement()).toString());
              }

              // Steps back one row, since the loop advanced past the last segment and later items
              // continue on that row.
              y = itemY - lineSpace;
            }
          }
        }

        x = left;
        // Ends each message with a row break.
        y += lineSpace;
      }

      // Adds one more row when the last item seen was not an empty string.
      if (last != null && !last.equals("")) {
        y += lineSpace;
      }

      if (g != null) {
        g.setClip(oldClipX, oldClipY, oldclipWidth, oldclipHeight);
      }

      return y - oldy;
    }
  }

  /**
   * Fills the track and, when content exceeds the view, draws a thumb scaled by height / total.
   * For example, a track of 234 with total 500, visible 292 and offset 100 puts the thumb at 46
   * with height 136.
   */
  private static void drawScrollbar(Graphics g, int x, int y, int width, int height, int total, int offset, int visible) {
    g.setColor(237, 240, 249);
    g.fillRect(x, y, width, height);
    if (visible < total) {
      scrollThumbOffset = offset * height / total;
      scrollThumbHeight = visible * height / total;
      g.setColor(226, 233, 246);
      g.fillRect(x, y + scrollThumbOffset, width, scrollThumbHeight);
      g.setColor(91, 104, 177);
      g.drawRect(x, y + scrollThumbOffset, width, scrollThumbHeight);
    }
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == this.backCommand) {
      // Dropping Pica.chatView before leaving lets a later visit create a fresh canvas.
      Pica.chatView = null;
      Pica.display.setCurrent(Pica.statusBar);
      if (this.contact.hidden) {
        this.contact.hidden = false;
      }
    } else if (c == this.replyCommand) {
      reply();
    } else if (c == this.blockCommand) {
      block();
    } else if (c == this.unblockCommand) {
      unblock();
    } else if (c == this.confirmBlockCommand) {
      try {
        // Pica.worker's action was registered by block() before the alert was shown, so here it
        // only has to start.
        Pica.session.sendContactCommand(this.contact.key, "block");
        Pica.display.setCurrent(Pica.worker);
        Pica.worker.start();
      } catch (Exception e) {
      }
    } else if (c != this.cancelBlockCommand && c != this.cancelUnblockCommand) {
      if (c == this.confirmUnblockCommand) {
        try {
          Pica.session.sendContactCommand(this.contact.key, "unblock");
          Pica.display.setCurrent(Pica.worker);
          Pica.worker.start();
        } catch (Exception e) {
        }
      }
    } else {
      // Both cancels return to Pica.chatView.
      Pica.display.setCurrent(Pica.chatView);
    }
  }

  private void reply() {
    String editorTitle;
    // Contacts of kind 7 or 8, and view mode 9, get a 3-second alert instead of the editor. The
    // view-mode alert returns to the status bar.
    if (this.contact.kind == 7) {
      Pica.showInfoAlert(Pica.strings[8], 3000, this);
    } else if (this.contact.kind == 8) {
      Pica.showInfoAlert(Pica.strings[9], 3000, this);
    } else if (Pica.viewMode == 9) {
      Pica.showInfoAlert(Pica.strings[94], 3000, Pica.statusBar);
    } else {
      editorTitle = new StringBuffer().append(Pica.strings[95]).append(this.contact.displayName).toString();
      Pica.display.setCurrent(new MessageEditor(editorTitle, this.contact.key, null, this, this.contact));
    }
  }

  private void block() {
    // Registers worker action 1 together with the current screen before asking, so the confirm
    // branch only needs to start the worker.
    Pica.worker.setAction(1, Pica.display.getCurrent());
    String text = Pica.strings[96];
    showConfirm(Pica.strings[35], text, this.confirmBlockCommand, this.cancelBlockCommand);
  }

  private void unblock() {
    // Same as block, with worker action 2.
    Pica.worker.setAction(2, Pica.display.getCurrent());
    String text = Pica.strings[97];
    showConfirm(Pica.strings[35], text, this.confirmUnblockCommand, this.cancelUnblockCommand);
  }

  private void showConfirm(String title, String text, Command okCommand, Command cancelCommand) {
    // If the alert cannot be built or shown, the exception is swallowed and the current screen
    // stays.
    try {
      AlertScreen confirmAlert = new AlertScreen(title, text);
      confirmAlert.setCommand(okCommand);
      confirmAlert.setCommand(cancelCommand);
      confirmAlert.setListener(this);
      Pica.display.setCurrent(confirmAlert);
    } catch (Exception e) {
    }
  }

  /**
   * Collects the parts of every cached message whose sender equals the key, in cache order. Type-1
   * messages are added without refresh; the others are passed to refresh. Returns null when
   * nothing matches or any exception occurs.
   */
  public static Vector loadMessages(String from) {
    try {
      Vector messages = new Vector();

      for(int i = 0; i < Pica.messageCache.count(); ++i) {
        Message message;
        if ((message = Pica.messageCache.getMessage(i)) != null && message.type == 1) {
          if (message.sender.equals(from)) {
            messages.addElement(message.parts);
          }
        } else if (message != null && message.sender.equals(from)) {
          messages.addElement(message.parts);
          Pica.messageCache.refresh(message);
        }
      }

      return messages.size() == 0 ? null : messages;
    } catch (Exception e) {
      return null;
    }
  }

  private static String contactName(AccountItem account) {
    String name = null;
    if (account == null) {
      return null;
    } else {
      // Kinds 7 and 8 use displayName, all others label; a null account gives null.
      return account.kind != 7 && account.kind != 8 ? account.label : account.displayName;
    }
  }
}
