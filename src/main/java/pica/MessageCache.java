package pica;

/**
 * 消息缓存
 */
public final class MessageCache extends PagedList {

	public MessageCache() {
		super(Pica.screenHeight);

		initCache();
	}

	public final void addMessage(Message message) {
		try {
			// Handle memory cleaning
			System.gc();

			long freeMemory = Runtime.getRuntime().freeMemory();
			// drop the oldest message when the cache is full or memory is low
			if ((Pica.messageCache.size2() >= 80)
					|| (freeMemory <= 1024L)) {

				Message m = (Message) Pica.messageCache.getItem(0);
				if (m != null) {
					markPending(m);

					m.type = -1;

					remove2(m);
				}
			}

			synchronized (this) {
				// add last
				add2(message);
			}
		} catch (Exception e) {
		}
	}

	private void initCache() {
		clear();
	}

	/**
	 * 重画列表行。
	 * 
	 * @param row
	 *            MainCanvas
	 * @param i
	 *            int
	 */
	public final void drawRow(MainCanvas row, int i) {

	}

	public final void fillRow(MainCanvas row, int i) {
	}

	public final void refresh(Message message) {
		markPending(message);
	}

	// changes a message of type 0 to type 2
	private static void markPending(Message message) {
		if (message.type == 0) {
			message.type = 2;
		}
	}

	public final Message getMessage(int i) {
		return (Message) getItem(i);
	}
}
