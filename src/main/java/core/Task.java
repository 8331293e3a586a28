/*
 * Holds one unit of work for RequestDispatcher. Each constructor fills only some of the fields and
 * sets kind, which the dispatcher reads to choose how to handle the task.
 */
package core;

import java.io.ByteArrayOutputStream;

import ui.Contact;

/** Work item queued for the request dispatcher. */
public final class Task {

    public Contact contact = null;
    public String name = "";
    public String title = "";
    public String text = "";
    public ByteArrayOutputStream data = null;
    public byte kind;
    public String dataKey = null;
    String owner = "";
    String group = "";
    String hostName = "";
    String status = "";
    String account = "";
    String subject;

    public Task(String name, String text, String media) {
        this.name = name;
        this.title = text;
        this.text = media;
        /** Type of action. */
        this.kind = AppConstants.typeNormal;
    }

    public Task(String text) {
        this.title = text;
        /** Type of action. */
        this.kind = AppConstants.typeGroup;//3
    }

    /**
     * The title is a fixed path and the subject becomes the body. enqueueRequest uses this
     * constructor with typeTitle, so the dispatcher posts both to the server URL.
     */
    public Task(String subject, byte kind) {
        this.title = "/advjava";
        this.text = subject;
        this.kind = kind;
    }

    public Task(byte kind, String contactId, String email, String subject, String text, String mute, String streamId, String thread, String recent) {
        this.title = contactId;
        this.owner = email;
        this.group = subject;
        this.hostName = text;
        this.status = mute;
        this.account = thread;
        this.subject = recent;

        /** Type of action. */
        this.kind = kind;
    }

    /**
     * kind is not set here, so it keeps the default 0. Because 0 matches neither typeDeleted nor
     * typeTitle, the dispatcher sends these bytes through a worker thread.
     */
    public Task(String dataKey, ByteArrayOutputStream data) {
        this.title = "";
        this.dataKey = dataKey;
        this.data = data;
    }

    public Task(Contact contact) {
        this.contact = contact;
        // Setting typeDeleted makes the dispatcher download and store an icon for this contact.
        this.kind = AppConstants.typeDeleted;
    }
}
