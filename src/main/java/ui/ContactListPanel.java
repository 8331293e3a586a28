/*
 * Draws a scrollable list from a ContactList model onto a Graphics canvas and moves its selection
 * with keys. The model stores entries flat: a kind 1 header is followed by `timeout` child
 * entries, which are skipped as one row while the header is not `visible`. updateLayout walks the
 * entries to recount the rows (model.total), find selectedItem and shrink visibleRows when a
 * selected kind 2 level 9 row takes the taller expandedRowHeight; paintList then draws from row
 * model.cursor. Key handlers change model.offset (selected row) and model.cursor (first shown
 * row), then call updateLayout and send the screen event 12. loadImages must run before painting,
 * and showImpresa/invoke drive a timer that scrolls the selected row's header text.
 */
package ui;

import app.messenger.MessengerScreen;
import core.AccountCache;
import core.AppConfig;
import core.ContactList;
import core.TextUtil;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static images, icon positions, highlight bounds, timer and scroll state are shared by every
 * instance of this panel.
 */
public final class ContactListPanel extends BasePanel implements Callback {
	public ContactList model;
	private short listHeight;
	public short listWidth;
	public static Image groupIcon;
	public static Image stateIcon;
	public static Image stateMiddleIcon;
	public static Image defaultHeadIcon;
	public static Image clusterIcon;
	public static Image clusterMiddleIcon;
	public static Image spaceIcon;
	public static Image spaceMiddleIcon;
	/**
	 * Height in pixels of a normal row; paintList, updateLayout and the paging methods all count
	 * rows in this unit.
	 */
	public static int rowHeight;
	/**
	 * Height of a selected kind 2 level 9 row, which shows a second line of text.
	 */
	private int expandedRowHeight;
	/**
	 * Rows that fit in the panel right now; updateLayout lowers it while an expanded row is
	 * selected and puts it back to defaultVisibleRows afterwards.
	 */
	public int visibleRows;
	public int defaultVisibleRows;
	private int backgroundColor = 0xFFFFFF;
	private boolean highlightEnabled = true;
	private static int clusterIconSize;
	private static int clusterIconX;
	private static int spaceIconX;
	private static int stateIconSize;
	private static int stateIconX;
	private static int textX;
	/**
	 * Entry that the last updateLayout or paintList found at row model.offset; the fire key acts
	 * on it.
	 */
	public UiState selectedItem = null;
	/**
	 * Static copy of the rows actually filled, which paintList reports with event 17.
	 */
	public static int visibleRowCount;
	/**
	 * Top and height of the last drawn selection highlight, set by drawRowBackground.
	 */
	public static int highlightY = 0;
	public static int highlightHeight = 0;
	/**
	 * Timer that advances scrollOffset through invoke; showImpresa and stopImpresa cancel it
	 * before replacing or clearing it.
	 */
	public static Timer animTimer;
	public static UiState impresaItem;
	/**
	 * Visible text width (scrollStart) and full laid-out header width (scrollEnd), which invoke
	 * uses to know when scrolling has run its course.
	 */
	int scrollStart;
	int scrollEnd;
	public static int scrollOffset;

	/**
	 * Keeps the height as listHeight and the width as listWidth, then works out how many rows fit.
	 * updateLayout runs last, so the list must not be null.
	 */
	public ContactListPanel(ContactList list, BaseScreen screen, String label,
			short x, short y, short width, short height) {
		super(screen, label);
		this.model = list;
		this.x = x;
		this.y = y;
		this.width = width;
		this.listHeight = height;
		this.listWidth = width;

		// Rows are at least 28 pixels tall. A font height of 20 gives 28, and a font height of 26
		// gives 30.
		rowHeight = AppConfig.defaultFontHeight < 24 ? 28
				: AppConfig.defaultFontHeight + 4;
		// Two text lines plus spacing, at least 36 pixels. A font height of 14 gives 30, so 36 is
		// used; a font height of 20 gives 42 + 4 = 46.
		expandedRowHeight = AppConfig.defaultFontHeight * 2 + 2 < 32 ? 36
				: AppConfig.defaultFontHeight * 2 + 2 + 4;
		// Integer division drops a part row: a height of 300 with 28-pixel rows gives 10 rows.
		visibleRows = height / rowHeight;
		visibleRowCount = visibleRows;
		defaultVisibleRows = visibleRows;
		updateLayout();
	}

	public static void loadImages() {
		try {
			stateIcon = MessengerScreen.loadImage("state");
			groupIcon = MessengerScreen.loadImage("group");
			defaultHeadIcon = MessengerScreen.loadImage("default_head");
			spaceIcon = MessengerScreen.loadImage("space");
			clusterIcon = MessengerScreen.loadImage("clustericon");
			spaceMiddleIcon = MessengerScreen.loadImage("space-middle");
			clusterMiddleIcon = MessengerScreen.loadImage("clustericon-middle");
			stateMiddleIcon = MessengerScreen.loadImage("state-middle");
			// Icon positions come from the middle icon heights. A cluster height of 16 gives
			// clusterIconX 36, spaceIconX and stateIconX 44 (the icon centre) and textX 56.
			clusterIconSize = clusterMiddleIcon.getHeight();
			stateIconSize = stateMiddleIcon.getHeight();
			clusterIconX = 34 + 2;
			spaceIconX = clusterIconX + clusterIconSize / 2;
			stateIconX = clusterIconX + clusterIconSize / 2;
			textX = clusterIconX + clusterIconSize + 2 + 2;
		} catch (Exception e) {

		}
	}

	/**
	 * Rows before model.cursor are counted but not drawn. Then up to visibleRows rows are drawn
	 * downward from y + 2, each moving currentY by its own height. Any exception ends painting at
	 * that point.
	 */
	protected final void paintList(Graphics g) {
		try {
			g.setFont(AppConfig.defaultFont);
			fillBackground(g);
			// Event 17 receives the last row index and the last shown row index, both shifted by
			// model.pages; event 18 receives the first shown row.
			int maxIndex = model.total - 1 + model.pages;
			screen.notifyEvent((byte) 17, new Integer[] { new Integer(maxIndex), new Integer(visibleRowCount - 1 + model.pages)});
			screen.notifyEvent((byte) 18, new Integer(model.cursor));
			int currentY = y + 2;
			int remainingRows = visibleRows;
			int rowIndex = 0;
			UiState item;
			if (model.size() > 0) {
				for (int i = 0; i < model.size(); i++) {
					if ((item = model.getItem(i)) == null)
						break;
					// A collapsed header counts as a single row, so its children are jumped over
					// and not counted.
					if (rowIndex < model.cursor) {
						rowIndex++;
						if (item.kind == 1 && !item.visible) {
							i += item.timeout;
						}
						continue;
					}
					if (remainingRows > 0 && rowIndex >= model.cursor) {
						remainingRows--;
						// The selection is matched by row number, not by entry index.
						boolean selected = model.offset == rowIndex;
						// Draw background highlight if selected
						if (selected) {
							drawRowBackground(item, g, currentY);
							selectedItem = item;
						}
						if (item.kind == 1) {
							// Item kind 1: group header, or an image entry when style is 5
							drawItemText(g, item, currentY);
							if (model.offset == rowIndex && item.kind == 1
									&& item.style == 5) {
								drawCenteredNotice(g, item, currentY);
							}
							// Children of a collapsed header take no rows and are skipped.
							if (!item.visible) {
								i += item.timeout;
							}
							// An image entry is as tall as its icon plus 4 pixels; other headers
							// use rowHeight.
							if (item.style == 5) {
								currentY += item.icon.getHeight() + 4;
							} else {
								currentY += rowHeight;
							}
						} else if (item.kind == 2) {
							// Item kind 2: contact row
							drawRow(g, item, currentY, model.offset == rowIndex);
							// Only the selected level 9 row grows, which matches the smaller
							// visibleRows that updateLayout sets for that case.
							if (model.offset == rowIndex && item.level == 9) {
								currentY += expandedRowHeight;
							} else {
								currentY += rowHeight;
							}
						} else if (item.kind == 3) {
							// Item kind 3: row drawn according to the list kind
							drawContactRow(g, item, currentY);
							currentY += rowHeight;
						}
						rowIndex++;
					}
					// Stop once the visible rows are used up.
					if (remainingRows <= 0)
						break;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The row's content depends on model.kind: 4 draws a cluster icon with a state icon if locked,
	 * 2 draws a joined or single host name, and 3 draws the description. Text sits at rowY +
	 * (rowHeight - fontHeight) / 2 - 2, so a 28-pixel row with a 16-pixel font puts it at rowY +
	 * 4.
	 */
	private void drawContactRow(Graphics g, UiState item, int rowY) {
		g.setColor(0);
		if (model.kind == 4) {
			UiState itemObj = item;
			TextUtil.drawAligned(g, clusterIcon, 2,
					rowY, 4, 24, 24, 0);
			if (itemObj.locked) {
				TextUtil.drawAligned(g, stateIcon, 14,
						rowY+12, 2, 12, 12, 0);
			}
			g.setColor(0);
			EmotionPicker.drawText(g, itemObj.token, 22 + 8, rowY
					+ (rowHeight - AppConfig.defaultFontHeight) / 2 - 2,
					0, listWidth - 2);
			return;
		}
		if (model.kind == 2) {
			UiState itemObj1 = item;
			byte aserveType;
			// Priority 1 joins the host of every non-null child with commas; priority 2 shows only
			// the first child's host.
			if ((aserveType = item.priority) == 1) {
				Vector serveList = itemObj1.items;
				StringBuffer joinSb = new StringBuffer();
				for (int i = 0; i < serveList.size(); i++) {
					UiState uiState;
					if ((uiState = (UiState) serveList.elementAt(i)) != null)
						joinSb.append(uiState.host + ",");
				}
				// The name must parse as an integer, or NumberFormatException ends paintList; a
				// positive value selects image argument 7 instead of 6.
				if (Integer.parseInt(itemObj1.name) > 0) {
					TextUtil.drawAligned(g, MessengerScreen.tabItemsImage,
                            2, rowY, 7, 24, 24, 0);
				} else {
					TextUtil.drawAligned(g, MessengerScreen.tabItemsImage,
                            2, rowY, 6, 24, 24, 0);
				}
				g.setColor(0);
				// The trailing comma is cut off; if items is empty, the text is empty.
				EmotionPicker.drawText(g,
						joinSb.toString().substring(0, Math.max(0, joinSb.length() - 1)),
						22 + 8, rowY
								+ (rowHeight - AppConfig.defaultFontHeight) / 2
								- 2, 0,
						listWidth - 2);

			} else if (aserveType == 2) {
				Vector serveList1 = itemObj1.items;
				// firstElement throws on an empty vector, which also stops paintList.
				UiState serveItem = (UiState) serveList1.firstElement();
				if (Integer.parseInt(itemObj1.name) > 0) {
					TextUtil.drawAligned(g, MessengerScreen.tabItemsImage,
                            2, rowY, 4, 24, 24, 0);
				} else {
					TextUtil.drawAligned(g, MessengerScreen.tabItemsImage,
                            2, rowY, 5, 24, 24, 0);
				}
				g.setColor(0);
				EmotionPicker.drawText(g, serveItem.host, 22 + 8, rowY
						+ (rowHeight - AppConfig.defaultFontHeight) / 2 - 2,
						0, listWidth - 2);
			}
		} else if (model.kind == 3) {
			UiState itemObj2 = item;
			TextUtil.drawAligned(g, MessengerScreen.tabItemsImage,
                    2, rowY, 5, 24, 24, 0);
			g.setColor(0);
			EmotionPicker.drawText(g, itemObj2.description, 22 + 8, rowY
					+ (rowHeight - AppConfig.defaultFontHeight) / 2 - 2,
					0, listWidth - 2);
		}
	}

	/**
	 * Clears the whole list area before rows are drawn over it.
	 */
	private void fillBackground(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(x, y, listWidth, listHeight);
	}

	/**
	 * Paints the highlight only when highlighting is on and the top bar is off. Its height matches
	 * the row height paintList uses for the same item, and its bounds are stored in
	 * highlightY/highlightHeight. The caller's color is restored at the end.
	 */
	private void drawRowBackground(UiState item, Graphics g, int rowY) {
		if (highlightEnabled && !MessengerScreen.window.topBarEnabled) {
			int savedColor = g.getColor();
			if (item.kind == 2 && item.level == 9) {
				g.setColor(210, 234, 246);
				g.fillRect(0, rowY - 2, listWidth + 18, expandedRowHeight);
				highlightY = rowY - 2;
				highlightHeight = expandedRowHeight;
			} else if (item.kind == 1 && item.style == 5) {
				int imgHeight = item.icon.getHeight();
				g.setColor(210, 234, 246);
				g.fillRect(x + 1, rowY - 2, listWidth - 2 + 18,
						imgHeight + 4);
                highlightY = rowY - 2;
				highlightHeight = imgHeight + 4;
			} else {
				g.setColor(210, 234, 246);
				g.fillRect(0, rowY - 2, listWidth + 18, rowHeight);
				highlightY = rowY - 2;
				highlightHeight = rowHeight;
			}
			g.setColor(savedColor);
		}
	}

	/**
	 * Headers other than image entries get a 24x24 clip at x = 2. Moving groupIcon by 24 pixels
	 * shows a different part of it for expanded and collapsed groups, and the old clip is restored
	 * afterwards. Image entries just draw their own icon.
	 */
	private void drawItemText(Graphics g, UiState item, int rowY) {
		UiState itemObj = item;
		if (item.style != 5) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			if (itemObj.visible) {
				g.setClip(2, rowY, 24, 24);
				g.drawImage(groupIcon, -24, rowY, 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				g.setClip(2, rowY, 24, 24);
				g.drawImage(groupIcon, 0, rowY, 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			g.setColor(0);
			String styleFlag = "";
			// A label is built only for model.kind 1, so other kinds draw an empty string.
			if (model.kind == 1) {
				// Style 2 shows iconName/timeout unless the subtitle is one of the two ids or the
				// profile mode is 2. For example hint "Friends", iconName 3 and timeout 10 give
				// "Friends(3/10)".
				if (itemObj.style == 2) {
					if (itemObj.subtitle != null
							&& itemObj.subtitle.equals("grouponlineid")
							|| itemObj.subtitle != null
							&& itemObj.subtitle.equals("groupofflineid")) {
						styleFlag = itemObj.hint + "(" + itemObj.timeout + ")";
					} else {
						if (MessengerScreen.session.getProfile().getMode() == 2) {
							styleFlag = itemObj.hint + "(" + itemObj.timeout + ")";
						} else {
							styleFlag = itemObj.hint + "(" + itemObj.iconName
									+ "/" + itemObj.timeout + ")";
						}
					}
				} else {
					styleFlag = itemObj.hint + "(" + itemObj.timeout + ")";
				}
			}
			int textY = rowY + (rowHeight - AppConfig.defaultFontHeight)
					/ 2 - 2;
			g.drawString(styleFlag, 22 + 6, textY, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawImage(item.icon, x + 2, rowY,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Shows rowObj.language after the cluster icon, cut to fit listWidth - 76 pixels; a 240-pixel
	 * list leaves 164.
	 */
	private void drawTitleRow(Graphics g, UiState rowObj, int rowY) {
		TextUtil.drawAligned(g, clusterIcon, 26, rowY,
                0, 24, 24, 0);
		g.setColor(0);
		int textY = rowY + (rowHeight - AppConfig.defaultFontHeight) / 2
				- 2;
		String trimmed = TextUtil.truncateText(
				listWidth - 2 - 24 - 24 - 2 - 24, g.getFont(),
				rowObj.language);
		g.drawString(trimmed, 26 + 24 + 2, textY, 0);
	}

	private void drawWapRow(Graphics g, UiState rowObj, int rowY) {
		String platform;
		// table[0][0] picks the channel image: "wap" uses argument 2, "ivr" uses 1, and any other
		// value draws no icon before the sessionKey text.
		if ((platform = rowObj.table[0][0]).equals("wap"))
			TextUtil.drawAligned(g, MessengerScreen.channelImage, 26,
                    rowY, 2, 24, 24, 0);
		else if (platform.equals("ivr"))
			TextUtil.drawAligned(g, MessengerScreen.channelImage, 26,
                    rowY, 1, 24, 24, 0);
		g.setColor(0);
		int textY = rowY + (rowHeight - AppConfig.defaultFontHeight) / 2
				- 2;
		String trimmed = TextUtil.truncateText(
				listWidth - 2 - 24 - 24 - 2 - 24, g.getFont(),
				rowObj.sessionKey);
		g.drawString(trimmed, 26 + 24 + 2, textY, 0);
	}

	/**
	 * The selected level 9 row. It shows a 32-pixel head image, the cluster and state icons
	 * stacked to its right, the host on the first line and the header on the second, scrolled by
	 * scrollOffset while selected with highlighting on.
	 */
	private void drawDetailedRow(Graphics g, UiState rowObj, int rowY,
			boolean selected) {
		byte sex = rowObj.columns;
		boolean login2 = rowObj.suffix.equals("1");
		int headSize = 32;
		int iconY = rowY;
		// columns 6 always uses the default head and cluster argument 5; other values use argument
		// 4.
		if (sex == 6) {
			TextUtil.drawAligned(g, defaultHeadIcon, 2, rowY,
					0, headSize, headSize, 0);
			TextUtil.drawAligned(g, clusterMiddleIcon,
					clusterIconX, iconY, 5, clusterIconSize, clusterIconSize, 0);
		}
		// suffix "1" adds the space icon just below the cluster icon, centred on spaceIconX.
		int spaceY = rowY + clusterIconSize + 2;
		if (login2)
			g.drawImage(spaceMiddleIcon, spaceIconX, spaceY,
					Graphics.HCENTER | Graphics.TOP);
		if (sex != 6) {
			// The decoded portrait is shown only if the row is selected, enabled, not mode 1 and
			// has data; bytes that fail to decode draw no head.
			if (rowObj.mode != 1 && selected && rowObj.enabled && rowObj.data != null) {
				try {
					TextUtil.drawAligned(g, Image.createImage(
							rowObj.data, 0, rowObj.data.length), 2,
							rowY, 0, 32, 32, 0);
				} catch (Exception exception) {
				}
			} else {
				TextUtil.drawAligned(g, defaultHeadIcon, 2,
						rowY, 0, headSize, headSize, 0);
			}
			TextUtil.drawAligned(g, clusterMiddleIcon,
					clusterIconX, iconY, 4, clusterIconSize, clusterIconSize, 0);
		}
		// State icon argument: mode 1 gives 2, otherwise columns 1 or 4 give 1 and columns 2, 3 or
		// 5 give 0; any other columns value draws no state icon.
		iconY = rowY + clusterIconSize / 2;
		if (rowObj.mode != 1) {
			if (sex == 1 || sex == 4) {
				TextUtil.drawAligned(g, stateMiddleIcon,
						stateIconX, iconY, 1, stateIconSize, stateIconSize, 0);
			} else if (sex == 2 || sex == 5 || sex == 3) {
				TextUtil.drawAligned(g, stateMiddleIcon,
						stateIconX, iconY, 0, stateIconSize, stateIconSize, 0);
			}
		}
		if (rowObj.mode == 1) {
			TextUtil.drawAligned(g, stateMiddleIcon,
					stateIconX, iconY, 2, stateIconSize, stateIconSize, 0);
		}
		g.setColor(0x000000);
		EmotionPicker.drawText(g, rowObj.host, textX, rowY, 0, listWidth);
		g.setColor(0x999999);
		if (rowObj.header != null)
			if (selected && highlightEnabled) {
				EmotionPicker.drawScrollingText(g, rowObj.header,
						textX - scrollOffset, rowY + AppConfig.defaultFontHeight,
						0, listWidth, true);
			} else {
				EmotionPicker.drawScrollingText(g, rowObj.header, textX,
						rowY + AppConfig.defaultFontHeight, 0, listWidth, true);
			}
	}

	/**
	 * The unselected form of a level 9 row: fixed 24-pixel cluster icon at x = 26, space icon
	 * right-aligned at x = 24, 12-pixel state icon at x = 38, and the host at x = 52. The icon
	 * choices follow the same columns, suffix and mode rules as drawDetailedRow.
	 */
	private void drawCompactRow(Graphics g, UiState rowObj, int rowY) {
		byte sex = rowObj.columns;
		boolean login2 = rowObj.suffix.equals("1");
		if (sex == 6) {
			TextUtil.drawAligned(g, clusterIcon, 26, rowY, 5,
                    24, 24, 0);
		} else {
			TextUtil.drawAligned(g, clusterIcon, 26, rowY, 4,
                    24, 24, 0);
		}
		if (login2)
			g.drawImage(spaceIcon, 24, rowY + 12, Graphics.RIGHT
					| Graphics.VCENTER);
		if (rowObj.mode != 1) {
			if (sex == 1 || sex == 4) {
				TextUtil.drawAligned(g, stateIcon, 38,
						rowY + 12, 1, 12, 12, 0);
			} else if (sex == 2 || sex == 3 || sex == 5) {
				TextUtil.drawAligned(g, stateIcon, 38,
						rowY + 12, 0, 12, 12, 0);
			}
		} else {
			TextUtil.drawAligned(g, stateIcon, 38,
					rowY + 12, 2, 12, 12, 0);
		}
		g.setColor(0);
		int textY = rowY + (rowHeight - AppConfig.defaultFontHeight) / 2
				- 2;
		EmotionPicker.drawText(g, rowObj.host, 40 + 12, textY,
				0, listWidth);
	}

	/**
	 * Draws something only when model.kind is 1 and the level is 7, 8 or 9; any other case leaves
	 * the row empty apart from its highlight.
	 */
	private void drawRow(Graphics g, UiState rowObj, int rowY,
			boolean selected) {
		if (model.kind == 1) {
			if (rowObj.level == 7) {
				drawTitleRow(g, rowObj, rowY);
				return;
			} else if (rowObj.level == 9) {
				if (selected) {
					drawDetailedRow(g, rowObj, rowY, selected);
				} else {
					drawCompactRow(g, rowObj, rowY);
				}
				return;
			} else if (rowObj.level == 8) {
				drawWapRow(g, rowObj, rowY);
				return;
			}
		}
	}

	public final void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	/**
	 * Only command 0 passes its key on, and only while highlighting is on; the result is false in
	 * every case.
	 */
	protected final boolean handleCommand(byte cmd, int key) {
		switch (cmd) {
			case 0 :
				if (highlightEnabled)
					handleKey(key);
				return false;
		}
		return false;
	}

	/**
	 * With a hidden chat set on a kind 2 list, the edge is passed to the screen as event 26 (true
	 * for down-type keys, false for up-type keys) and the key counts as handled.
	 */
	private boolean handleEdge(boolean isEdge) {
		boolean consumed = false;
		if (MessengerScreen.prefs.hiddenChat != null && model.kind == 2) {
			if (screen != null) {
				screen.notifyEvent((byte) 26, new Boolean(isEdge));
			}
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Keys are handled only when the list has entries or a kind 2 list has a hidden chat.
	 * Down-type keys ('8', '7', '9') at the last row first offer the edge to handleEdge. Up-type
	 * keys report the edge with false but go on moving. Any exception is dropped.
	 */
	private void handleKey(int key) {
		if (model.size() != 0
				|| model.kind == 2
				&& MessengerScreen.prefs.hiddenChat != null) {
			try {
				switch (key) {
					case -2 :
					case '8' :
						if (model.size() == 0) {
							if (handleEdge(true)) {
								return;
							}
						}
						// At the last row a down key can be taken by handleEdge instead of moving.
						if (model.offset == model.total - 1) {
							if (handleEdge(true)) {
								return;
							}
						}
						moveDown();
						updateLayout();
						screen.notifyEvent((byte) 12, null);
						return;
					case -1 :
					case '2' :
						handleEdge(false);
						if (model.size() == 0) {
							return;
						}
						moveUp();
						updateLayout();
						screen.notifyEvent((byte) 12, null);
						return;
					case '1' :
						handleEdge(false);
						if (model.size() == 0) {
							return;
						}
						pageUp();
						updateLayout();
						screen.notifyEvent((byte) 12, null);
						return;
					case '3' :
						handleEdge(false);
						if (model.size() == 0) {
							return;
						}
						resetSelection();
						updateLayout();
						screen.notifyEvent((byte) 12, null);
						return;
					case '5' :
					case -5 :
						if (model.size() == 0) {
							return;
						}
						UiState selectedEntry;
						// Toggle expansion of a group, or open an image entry
						if ((selectedEntry = selectedItem).kind == 1) {
							if (selectedEntry.style != 5) {
								selectedEntry.visible = !selectedEntry.visible;
								updateLayout();
							} else {
								openItem(selectedEntry);
							}
						}
						if (screen != null) {
							screen.notifyEvent((byte) 6, null);
						}
						return;
					case '7' :
						if (model.size() == 0) {
							if (handleEdge(true)) {
								return;
							}
						}
						if (model.offset == model.total - 1) {
							if (handleEdge(true)) {
								return;
							}
						}
						pageDown();
						updateLayout();
						screen.notifyEvent((byte) 12, null);
						return;
					case '9' :
						if (model.size() == 0) {
							if (handleEdge(true)) {
								return;
							}
						}
						if (model.size() < 0)
							return;
						if (model.offset == model.total - 1) {
							if (handleEdge(true)) {
								return;
							}
						}
						selectLast();
						updateLayout();
						screen.notifyEvent((byte) 12, null);
						return;
				} // end switch
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Moves the selection up one row and scrolls the view when the selection goes above it. At
	 * offset 0, cursor 0 both become -1 and are put back to 0.
	 */
	private void moveUp() {
		if (model.size() == 0) {
			model.offset = -1;
			return;
		}
		model.offset--;
		if (model.offset < model.cursor) {
			model.cursor--;
		}
		if (model.offset < 0 || model.cursor < 0) {
			model.offset = 0;
			model.cursor = 0;
		}
	}

	/**
	 * Moves the selection down one row and scrolls when it passes the bottom of the view.
	 */
	private void moveDown() {
		if (model.size() == 0) {
			model.offset = -1;
			return;
		}
		model.offset++;
		if (model.offset != model.total) {
			if (model.offset >= model.cursor + visibleRows) {
				model.cursor++;
			}
		}
		int pages = model.pages;
		// On the last row the view scrolls until model.pages extra rows fit below it. With total
		// 20, visibleRows 8, pages 2 and cursor 11, the loop stops at cursor 13, since 19 + 2 = 21
		// is not more than 13 + 8.
		if (model.offset == model.total - 1) {
			for (; model.offset + pages > model.cursor
					+ visibleRows; model.cursor++) {
			}
		}
		// Going past the end leaves the selection on the last row.
		if (model.offset >= model.total) {
			model.offset = model.total - 1;
		}
	}

	/**
	 * Walks all entries, counting rows as paintList does, to set model.total and selectedItem.
	 * visibleCount counts the row slots still free from model.cursor. It also switches visibleRows
	 * between its default and a smaller count while a level 9 row is selected. Call it after any
	 * change to the model, offset, cursor or expansion.
	 */
	public final void updateLayout() {
		int visibleCount = visibleRows;
		visibleRowCount = visibleRows;
		int rowIndex = 0;

		// Handle empty list
		if (model.size() == 0) {
			selectedItem = null;
			return;
		}

		int viewStart;

		// Entry index of the first shown row, so an expanded group that starts above the view is
		// walked only from that entry.
		viewStart = findItemIndex(model.cursor);
		UiState item;

		for (int i = 0; i < model.size(); i++) {
			item = model.getItem(i);
			if (item.kind == 1) {
				// A collapsed header above the view takes one row and hides its children.
				if (!item.visible && rowIndex < model.cursor) {
					rowIndex++;
					i += item.timeout;
					continue;
				}
				// A collapsed header in view takes one slot; if it is selected, the default row
				// count comes back.
				if (!item.visible && rowIndex >= model.cursor) {
					if (model.offset == rowIndex) {
						selectedItem = model.getItem(i);
						if (visibleRows != defaultVisibleRows) {
							visibleCount += defaultVisibleRows - visibleRows;
							visibleRows = defaultVisibleRows;
							visibleRowCount = defaultVisibleRows;
						}
					}
					i += item.timeout;
					rowIndex++;
					visibleCount--;
					continue;
				} else if (item.visible) {
					// expanded group lying wholly above the first visible row
					if (rowIndex + 1 + item.timeout < model.cursor) {
						// Skips the header and all its children as 1 + timeout rows.
						rowIndex += 1 + item.timeout;
						i += item.timeout;
						continue;
					}
					if (visibleCount > 0) {
						int itemStartRow = rowIndex;
						int innerIdx = i;
						// Starting mid-group moves rowIndex forward by the number of skipped
						// entries so row numbers stay in line.
						if (i < viewStart) {
							innerIdx = viewStart;
							rowIndex += viewStart - i;
						}
						for (int j = innerIdx; j < i + 1 + item.timeout; j++) {
							if (model.offset == rowIndex) {
								selectedItem = model.getItem(j);
								if (selectedItem.kind == 2
										&& selectedItem.level == 9) {
									// Rows that fit next to one tall row: listHeight 280,
									// rowHeight 28 and expandedRowHeight 46 give 234 / 28 + 1 = 9,
									// one fewer than the default 10.
									int h = (listHeight - expandedRowHeight)
											/ rowHeight + 1;
									if (visibleRows != h) {
										visibleCount += h - visibleRows;
										visibleRowCount = h;
										visibleRows = h;
										// If the smaller count leaves no free slot, the view moves
										// down one row so the selected row stays on screen.
										if (visibleCount == 0) {
											model.cursor++;
											viewStart = findItemIndex(model.cursor);
										}
									}
								} else if (visibleRows != defaultVisibleRows) {
									visibleCount += defaultVisibleRows
											- visibleRows;
									visibleRows = defaultVisibleRows;
									visibleRowCount = defaultVisibleRows;
								}
							}
							visibleCount--;
							rowIndex++;
							if (visibleCount <= 0)
								break;
						}
						// rowIndex is reset to the row after the group, even when the inner loop
						// stopped early.
						i += item.timeout;
						rowIndex = itemStartRow + 1 + item.timeout;
						continue;
					}
					// With no free slots left, the group's rows are still counted so model.total
					// stays correct.
					i += item.timeout;
					rowIndex += 1 + item.timeout;
					continue;
				}
			} else if (item.kind == 3) {
				// Kind 3 entries are single rows; they use a slot only once they are in view.
				if (visibleCount > 0 && rowIndex >= model.cursor) {
					visibleCount--;
				}
				if (model.offset == rowIndex) {
					selectedItem = model.getItem(i);
				}
				rowIndex++;
			}
		}
		model.total = rowIndex;
		// After rows vanish, for example when a group collapses, the selection moves back inside
		// the list and drags the view with it.
		while (model.offset > model.total - 1) {
			model.offset--;
			if (model.offset < model.cursor) {
				model.cursor--;
			}
		}
		// When the view is scrolled or longer than the list, the reported count shrinks to the
		// rows actually filled. For example, visibleRows 10 with 3 free slots gives 7.
		if (visibleCount > 0
				&& (model.cursor != 0 || model.cursor == 0
						&& model.total > visibleRows)) {
			visibleRowCount = visibleRows - visibleCount;
		}
	}

	private void resetSelection() {
		model.offset = 0;
		model.cursor = 0;
	}

	/**
	 * Selects the last row, unless handleEdge takes the key. The view jumps only if it does not
	 * already reach the end. With total 30, pages 0, visibleRows 10 and cursor 0, 10 < 29 holds,
	 * so cursor becomes 29.
	 */
	private void selectLast() {
		if (handleEdge(true))
			return;
		model.offset = model.total - 1;
		if (model.cursor + visibleRows < model.total - 1 + model.pages) {
			model.cursor = model.offset;
		}
	}

	/**
	 * Moves the view back one page and selects its bottom row; for example cursor 12 with
	 * visibleRows 10 gives cursor 2 and offset 11. If the view would pass the top, both are set to
	 * 0.
	 */
	private void pageUp() {
		model.cursor -= visibleRows;
		if (model.cursor < 0) {
			model.cursor = 0;
			model.offset = model.cursor;
		} else {
			model.offset = model.cursor + visibleRows - 1;
		}
	}

	/**
	 * Moves forward one page and selects its top row, for example cursor 0, visibleRows 10, total
	 * 30 gives cursor 10. When the view already reaches the end, only the last row is selected.
	 */
	private void pageDown() {
		if (model.cursor + visibleRows < model.total - 1 + model.pages) {
			model.cursor += visibleRows;
			if (model.cursor >= model.total)
				model.cursor = model.total - 1;
			model.offset = model.cursor;
		} else {
			model.offset = model.total - 1;
		}
	}

	/**
	 * Passes the entry to the screen as event 30.
	 */
	private void openItem(UiState item) {
		screen.notifyEvent((byte) 30, item);
	}

	/**
	 * Replaces the model and recounts rows at once, so model.total and selectedItem match the new
	 * list.
	 */
	public final void setModel(ContactList list) {
		model = list;
		updateLayout();
	}

	/**
	 * Turns a row number into an entry index by walking headers: a collapsed header takes one row,
	 * an expanded one takes 1 + timeout rows. For example, a collapsed header at entry 0 with 3
	 * children and an expanded header at entry 4 with 2 children put row 3 at entry 4 + (3 - 1) =
	 * 6. The result is -1 for an empty model or no match.
	 */
	private int findItemIndex(int targetRow) {
		try {
			if (model.size() == 0)
				return -1;
			int currentRow = 0;
			for (int i = 0; i < model.size(); i++) {
				UiState item = model.getItem(i);
				short count = item.timeout;
				if (item.kind == 1) {
					if (currentRow == targetRow)
						return i;
					if (!item.visible) {
						i += count;
						currentRow++;
						continue;
					}
					if (targetRow > currentRow
							&& targetRow <= currentRow + count) {
						return i + (targetRow - currentRow);
					}
					i += count;
					currentRow += count + 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Looks up by entry index, while getSelectedIndex returns a row number.
	 */
	public final UiState getItem(int index) {
		return model.getItem(index);
	}

	public final int getSelectedIndex() {
		return model.offset;
	}

	/**
	 * Starts the header scroll for an item. scrollStart is the width left after textX, and
	 * scrollEnd is the second value from laying out the header. Any running timer is cancelled and
	 * scrolling restarts at 0. Timer.schedule then calls first after `delay` ms and every 200 ms
	 * after that; a null item only clears impresaItem.
	 */
	public final void showImpresa(UiState item, int delay) {
		impresaItem = null;
		impresaItem = item;
		if (impresaItem != null) {
			scrollStart = listWidth - textX;
			String header = item.header == null ? "" : item.header;
			Object[] scrollInfo = TextUtil.layoutWithSmileys(header, 5000,
                    AppConfig.defaultFont, false);
			scrollEnd = ((Integer) scrollInfo[1]).intValue();
			if (animTimer != null) {
				animTimer.cancel();
				animTimer = null;
			}
			scrollOffset = 0;
			animTimer = new Timer();
			animTimer.schedule(new DelayedCall(this, "impresaTimer"), delay, 200L);
		}
	}

	/**
	 * Stops scrolling for all panels, since the timer and offset are static.
	 */
	public static void stopImpresa() {
		impresaItem = null;
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
		scrollOffset = 0;
	}

	/**
	 * Each "impresaTimer" tick moves the header 2 pixels and repaints the canvas, even once the
	 * timer has been cleared.
	 */
	public final void invoke(Object callback) {
		try {
			if (callback.equals("impresaTimer")) {
				if (animTimer != null) {
					scrollOffset += 2;
					// Scrolling ends after passing the hidden width plus 10 pixels. With scrollEnd
					// 300 and scrollStart 184 the limit is 126, so tick 64 (offset 128) stops it.
					if (scrollOffset > scrollEnd - scrollStart + 10) {
						scrollOffset = 0;
						if (animTimer != null) {
							animTimer.cancel();
							animTimer = null;
						}
					}
					// Portrait data is dropped unless prefs report encrypted, the row is not
					// columns 6 and not mode 1. Otherwise an enabled row loads stored data once.
					if (!MessengerScreen.prefs.isEncrypted()
							|| impresaItem.columns == 6
							|| impresaItem.mode == 1) {
						impresaItem.data = null;
					} else if (impresaItem.enabled) {
						if (impresaItem.data == null) {
							UiState cached = MessengerScreen.prefs
									.loadContact(impresaItem.label);
							impresaItem.data = cached.data;
						}
					} else if (!impresaItem.active && impresaItem.format != null) {
						// A portrait is requested once: active marks the request so later ticks do
						// not repeat it.
						MessengerScreen.session.requestPortrait(impresaItem.label);
						impresaItem.active = true;
					}
					// Header text that already fits stops the timer after the first tick.
					if (scrollEnd <= scrollStart) {
						scrollOffset = 0;
						if (animTimer != null) {
							animTimer.cancel();
							animTimer = null;
						}
					}
				}
				canvas.repaint();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a pale box with a black border around a notice whose text depends on item.speed (0, 3
	 * or any other value). The box is centred on the icon with 5 pixels of padding on each side.
	 */
	private void drawCenteredNotice(Graphics g, UiState item, int rowY) {
		int iconWidth = item.icon.getWidth();
		int iconHeight = item.icon.getHeight();
		// For width 240, x 0 and an icon 100 pixels wide, centerX is 70, so the box is centred on
		// x = 120.
		int centerX = (width - x - iconWidth) / 2;
		int centerY = rowY;
		int savedColor = g.getColor();
		String text = null;
		if (item.speed == 0) {
			text = AccountCache.resources.speedZeroNotice;
		} else if (item.speed == 3) {
			text = AccountCache.resources.speedThreeNotice;
		} else {
			text = AccountCache.resources.defaultSpeedNotice;
		}
		g.setColor(255, 255, 225);
		g.fillRect(
				centerX + iconWidth / 2 - AppConfig.defaultFont.stringWidth(text)
						/ 2 - 5,
				centerY + iconHeight / 2 - AppConfig.defaultFontHeight / 2 - 5,
				AppConfig.defaultFont.stringWidth(text) + 10,
				AppConfig.defaultFontHeight + 10);
		g.setColor(0, 0, 0);
		g.drawRect(
				centerX + iconWidth / 2 - AppConfig.defaultFont.stringWidth(text)
						/ 2 - 5,
				centerY + iconHeight / 2 - AppConfig.defaultFontHeight / 2 - 5,
				AppConfig.defaultFont.stringWidth(text) + 10,
				AppConfig.defaultFontHeight + 10);
		g.setColor(0, 0, 0);
		// Bottom-aligned at the icon centre plus half the font height, which centres the text
		// vertically in the box.
		g.drawString(text, centerX + iconWidth / 2,
				centerY + iconHeight / 2 + AppConfig.defaultFontHeight / 2,
				Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(savedColor);
	}

}
