/*
 * Runs a background thread that takes Task objects from a shared queue in arrival order, polling
 * every 50 ms while the queue is empty. Each task's kind picks how it is handled. typeDeleted
 * downloads the contact's image from its reminder URL, stores it and sets the contact's icon.
 * typeTitle posts the task's title and text to the sender's server URL. Any other kind hands the
 * task's bytes to the sender on a new worker thread. Other code adds work only through the three
 * enqueue methods.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.messaging.MainScreen;
import ui.Contact;

public final class RequestDispatcher extends Thread {

	public CommandDispatcher sender;

	public volatile Vector queue = new Vector();

	public Thread worker;

	public RequestDispatcher(CommandDispatcher sender) {
		this.sender = sender;
	}

	public final void run() {
		Task task = null;
		while (true) {
			try {
				while (true) {
					// wait until the queue has tasks
					while (queue.isEmpty()) {
						Thread.sleep(50);
					}
					// get new task
					task = (Task) queue.firstElement();
					// The task is taken from the front of the queue, so work runs first in, first
					// out, and a null entry is simply dropped.
					queue.removeElementAt(0);

					if (task == null) {
						continue;
					}
					// download and store contact icon
					else if (task.kind == AppConstants.typeDeleted) {
						Contact contact = task.contact;
						if (contact != null) {
							try {
								// receive
								byte data[] = MainScreen.session.sender
										.download(contact.reminder);
								if (data != null && data.length != 3) {
									// save
									MessengerStore.writeRecord("coupon_image"
											+ contact.badge, data);

									Image myImage = Image.createImage(
											data, 0, data.length);
									contact.icon = myImage;
									MainScreen.session.sendInvitation(contact);
								}
							} catch (Exception e) {
								contact.icon = null;
								e.printStackTrace();
							}
						}
						continue;
					}

					// post request
					else if (task.kind == AppConstants.typeTitle) {
						try {
							MainScreen.session.sender.post(
									MainScreen.session.sender.serverUrl,
									task.title, task.text);
						} catch (Exception localOtherException) {
							localOtherException.printStackTrace();
						}
						continue;
					}

					// wait for the previous worker
					while ((worker != null) && worker.isAlive()) {
						// pause
						Thread.sleep(100);
						// Waiting stops once the sender has shown no activity for over 3000 ms, so
						// a stalled worker cannot hold up the queue; the new worker may then start
						// while the old one is still alive.
						if ((System.currentTimeMillis() - sender.lastActivity) > 3000) {
							break;
						}
					}
					// sending data
					worker = null;
					// The sender takes its input from params, so they are set before the worker
					// starts: an empty string, the queued bytes and the task's dataKey.
					sender.params = new Object[] { "", task.data.toByteArray(),
							task.dataKey };

					worker = new Thread(sender);
					worker.start();
				}
			} catch (InterruptedException e) {
				// An interrupt ends only the inner loop, and the outer loop then goes back to
				// taking tasks from the queue.
				e.printStackTrace();
			}
		}
	}

	/** Enqueue data to send later */
	public final void enqueueData(String temp, ByteArrayOutputStream data) {
		Task task = new Task(temp, data);
		queue.addElement(task);
	}

	/** Enqueue icon download for the contact */
	public final void enqueueContact(Contact item) {
		Task task = new Task(item);
		queue.addElement(task);
	}

	/** Enqueue request to post later */
	public final void enqueueRequest(String text) {
		Task task = new Task(text, AppConstants.typeTitle);
		queue.addElement(task);
	}
}
