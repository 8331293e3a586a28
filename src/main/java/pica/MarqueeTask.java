/*
 * Timer task that scrolls one overlong text left by 2 pixels per run and repaints the canvas. Once
 * the end of the text has passed, the task resets to the left edge and pauses 2 s, which also
 * delays the timer's next runs. The no-argument form scrolls Pica.networkTask's text on the
 * contact list; the width form moves Pica.retryLimit on a chat screen.
 */
package pica;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class MarqueeTask extends TimerTask {
	int scrollMode = 0, scrollWidth, scrollOffset;

	/**
	 * The visible width ends 1 px short of the screen edge when every row fits from the top, and
	 * 12 px short otherwise.
	 */
	public MarqueeTask() {
		if (MainCanvas.currentScreen.rowCount <= ScrollList.visibleRows
				&& MainCanvas.currentScreen.topIndex <= 0) {
			scrollOffset = Pica.screenWidth - BaseRow.textLeft - 1;
		} else {
			scrollOffset = Pica.screenWidth - BaseRow.textLeft - 12;
		}
	}

	public MarqueeTask(int width) {
		scrollWidth = width;
		scrollOffset = Pica.screenWidth - BaseRow.iconX;
		scrollMode = 1;
	}

	public final void run() {
		if (MainCanvas.currentScreen instanceof ContactListScreen) {
			try {
				if (Pica.networkTask instanceof ListItem) {
					Pica.networkTask.left -= 2;

					if (BaseRow.textLeft - Pica.networkTask.left > Pica.font
							.stringWidth(Pica.networkTask.text) - scrollOffset) {
						Pica.networkTask.left = BaseRow.textLeft;

						Thread.sleep(2000);
					}
				} else if (Pica.networkTask instanceof NamedItem) {
					Pica.networkTask.left -= 2;

					if (BaseRow.textLeft - Pica.networkTask.left > Pica.font
							.stringWidth(Pica.networkTask.text) - scrollOffset) {
						Pica.networkTask.left = BaseRow.textLeft;

						Thread.sleep(2000);
					}
				}

				((Canvas) Pica.statusBar).repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (scrollMode == 1
				&& MainCanvas.currentScreen instanceof ChatListScreen) {
			try {
				Pica.retryLimit -= 2;

				// Example: with scrollWidth 200 and scrollOffset 150, the reset happens once
				// Pica.retryLimit has moved more than 50 px left of ScrollList.margin.
				if (ScrollList.margin - Pica.retryLimit > scrollWidth
						- scrollOffset) {
					Pica.retryLimit = BaseRow.textX;

					Thread.sleep(2000);
				}

				((Canvas) Pica.statusBar).repaint();
			} catch (Exception e) {
			}
		}
	}
}
