/*
 * Builds request records that go out to the session and turns an incoming stream of page records
 * into items on Pica.contentView. writeRecord writes an optional header record (from writeHeader)
 * and one request record into a memory buffer, then passes the buffer to Pica.session.sendRecord.
 * load reads records in a loop; each record starts with a short id and an int length, and a
 * private static reader is chosen by that id. Some readers add TextItem, ImageItem2 or FormField
 * items and refresh the view; the others read and discard their record. readImage can only attach
 * decoded bytes to image items that readMediaItem has already added with the same slot, so the
 * media record has to come before its image data.
 */
package pica;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import utils.NetworkUtils;

public final class ProjectFile {
    public static String saveTag = "";
    public String name = null, caption = "", description = "";
    private long lastSaveTime = 0;
    public boolean saved = false;
    public String path = null;
    /**
     * Shared by all instances: writeRecord sends an action-16 item only when it is this exact
     * object, so the item chosen among such items must be stored here before sending.
     */
    public static FormField selectedItem = null;
    public boolean enabled = true;
    /**
     * Created empty by the constructor, so it is never null on a fresh instance.
     */
    public Vector items = null;
    public boolean ready = true;
    // the portal session the server hands out, and whether a page needs one or may be cached
    public String session = null;
    public boolean needsLogin = true;
    public boolean cacheable = true;

    public ProjectFile() {
        items = new Vector();
    }

    /**
     * Writes a record with id 1 whose length counts every byte after the int length field. The
     * constant 24 covers the fixed fields (1+2 bytes, four shorts = 8, three bytes, eight bytes)
     * plus the 2-byte length prefix of Pica.lastInput. The other three strings add their UTF-8
     * length plus 2 each. For example, "j2meV0.1" (8), "png" (3), "amr;midi;wav" (12) and a
     * lastInput of "ab" (2) give 24+10+5+14+2 = 55.
     */
    private static void writeHeader(DataOutputStream h) throws java.io.IOException {
        String version = "j2meV0.1";

        String imageFormat = "png";
        String mediaFormat = "amr;midi;wav";

        // Computed before any byte is written, because the length field comes before the data it
        // measures; a field added below must also be added here.
        int size = 24 + version.getBytes("UTF-8").length + 2 + imageFormat.getBytes("UTF-8").length + 2
                + mediaFormat.getBytes("UTF-8").length + 2 + Pica.lastInput.getBytes("UTF-8").length;

        h.writeShort(1);
        h.writeInt(size);

        h.writeByte(1);
        h.writeShort(5);
        h.writeUTF(version);
        h.writeShort(Pica.screenWidth);
        h.writeShort(Pica.screenHeight);
        // The last two shorts derive from the screen: the width less 10, and the height less one
        // list row.
        h.writeShort(Pica.screenWidth - 10);
        h.writeShort(Pica.screenHeight - ScrollList.rowHeight);
        h.writeByte(Pica.fontHeight);
        h.writeByte(Pica.fontHeight);
        h.writeByte(255);
        h.writeUTF(imageFormat);
        h.writeUTF(mediaFormat);
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(1);
        h.writeByte(1);
        h.writeByte(1);
        h.writeByte(1);
        h.writeUTF(Pica.lastInput);
    }

    /**
     * Builds the request in a ByteArrayOutputStream so that the size fields can be written ahead
     * of their data, then sends it in one call. vid2 chooses how name/value pairs are gathered: a
     * value of 0 or more collects form fields of that kind from Pica.contentView, -2 parses vid as
     * a query string, and any other negative value sends only the url with zero pairs.
     */
    public final void writeRecord(byte type, String url, byte vid2, String vid) throws java.io.IOException {
        FormField field;
        java.io.ByteArrayOutputStream bs;
        DataOutputStream h;

        bs = new java.io.ByteArrayOutputStream();
        h = new DataOutputStream(bs);

        // lastSaveTime starts at 0, so the first call always takes the elapsed-time branch (at
        // least 900000 ms) and sets saved. While saved stays true, every call puts a header in
        // front of the request.
        if (saved || (System.currentTimeMillis() - lastSaveTime) >= 15 * 60 * 1000l) {
            saved = true;
            lastSaveTime = System.currentTimeMillis();
            writeHeader(h);
        }
        // Record id 2; its int length follows in each branch and counts everything after that int.
        h.writeShort(2);

        Vector fv = null;
        int size = 0;
        // Each collected pair costs name bytes + 2, then 1 zero byte, then text3 bytes + 2. For
        // example, name "q" and text3 "abc" add 1+2+3+2+1 = 9 to size.
        if (vid2 >= 0) {
            int fields = 0;
            fv = new Vector();
            for (int k = 0; k < Pica.contentView.getItemCount(); k++) {
                SendScreen item = (SendScreen) Pica.contentView.getItem(k);
                // Actions 7, 6 and 32 are sent whenever the kind matches. Action 8 also needs
                // checked, and action 16 needs to be the selectedItem. Items with any other action
                // are never sent.
                if (item.action == 7 || item.action == 6 || item.action == 32) {
                    field = (FormField) item;
                    if (field.kind == vid2) {
                        fv.addElement(item);
                        size += field.name.getBytes("UTF-8").length + 2 +
                                field.text3.getBytes("UTF-8").length + 2 + 1;
                        fields++;
                    }
                } else if (item.action == 8) {
                    field = (FormField) item;
                    if (field.kind == vid2 && field.checked) {
                        fv.addElement(item);
                        size += field.name.getBytes("UTF-8").length + 2 +
                                field.text3.getBytes("UTF-8").length + 2 + 1;
                        fields++;
                    }
                } else if (item.action == 16) {
                    if (selectedItem != null && selectedItem == item) {
                        fv.addElement(item);
                        size += ((FormField) item).name.getBytes("UTF-8").length + 2 +
                                ((FormField) item).text3.getBytes("UTF-8").length + 2 + 1;
                        fields++;
                    }
                }
            }
            // type byte, interval int and three bytes, plus the name
            int fieldsBytes = url.getBytes("UTF-8").length + 2;
            // With no matching fields and url "x", size is 8 + 0 + 3 = 11.
            size = 8 + size + fieldsBytes;
            h.writeInt(size);
            h.writeByte(type);
            h.writeUTF(url);
            h.writeInt(1000);
            h.writeByte(0);
            h.writeByte(0);
            // The pair count goes out as a single byte and comes before the pairs it counts.
            h.writeByte(fields);
            for (int k = 0; k < fv.size(); k++) {
                // Every element of fv was cast to FormField when it was added, so this check
                // passes for each one and the count written above matches the pairs written.
                if (fv.elementAt(k) instanceof FormField) {
                    field = (FormField) fv.elementAt(k);
                    h.writeUTF(field.name);
                    h.writeByte(0);
                    h.writeUTF(field.text3);
                }
            }
        } else if (vid2 == -2) {
            int fields = 0;
            String[] fv2 = null;
            String[] fv3 = null;
            String[] fv4 = null;
            Hashtable fv5 = null;
            if (vid != null && vid.length() != 0) {
                fv5 = new Hashtable();
                // name=value pairs separated by '&'; a value $(name) takes the text of the field with that name
                fv2 = NetworkUtils.splitString(vid, '&');
                fv3 = new String[fv2.length];
                fv4 = new String[fv2.length];
                for (int j = 0; j < fv2.length; j++) {
                    if (fv2[j].indexOf("$(") != -1) {
                        fv3[j] = fv2[j].substring(0, fv2[j].indexOf("="));
                        // Takes the text between "=$(" and the last character, so "b=$(user)"
                        // yields the field name "user".
                        fv4[j] = fv2[j].substring(
                                fv2[j].indexOf("=$(") + 3, fv2[j].length() - 1);
                        // fv5 caches resolved names, so a name used twice in vid only scans the
                        // content view once.
                        if (fv5.containsKey(fv4[j])) {
                            fv4[j] = (String) fv5.get(fv4[j]);
                        } else {
                            for (int k = 0; k < Pica.contentView.getItemCount(); k++) {
                                SendScreen item = (SendScreen) Pica.contentView.getItem(k);
                                if (item.action == 7 || item.action == 6 || item.action == 16 || item.action == 8) {
                                    field = (FormField) item;
                                    // If no field carries the name, fv4[j] keeps the bare name.
                                    // For example, "b=$(user)" is sent as b=user when no field is
                                    // named user.
                                    if (field.name.equals(fv4[j])) {
                                        fv5.put(fv4[j], field.text3);
                                        fv4[j] = field.text3;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        fv3[j] = fv2[j].substring(0, fv2[j].indexOf("="));
                        fv4[j] = fv2[j].substring(fv2[j].indexOf("=") + 1);
                    }
                    fields++;
                    // Per-pair cost is the same as in the form branch: key + 2, value + 2, plus
                    // the zero byte written between them.
                    size += fv3[j].getBytes("UTF-8").length + 2 + fv4[j].getBytes("UTF-8").length + 2 + 1;
                }
            }
            int fieldsBytes = url.getBytes("UTF-8").length + 2;
            size = 8 + size + fieldsBytes;
            h.writeInt(size);
            h.writeByte(type);
            h.writeUTF(url);
            h.writeInt(1000);
            h.writeByte(0);
            h.writeByte(0);
            // fv2, fv3 and fv4 are only filled when vid is non-empty, so this check guards against
            // reading null arrays.
            if (vid != null && vid.length() != 0) {
                h.writeByte(fields);
                for (int k = 0; k < fv2.length; k++) {
                    h.writeUTF(fv3[k]);
                    h.writeByte(0);
                    h.writeUTF(fv4[k]);
                }
                fv5.clear();
            } else {
                h.writeByte(0);
            }
        } else {
            // Covers every negative vid2 other than -2. The type byte is written as 0 here,
            // whatever type the caller passed.
            int fieldsBytes = url.getBytes("UTF-8").length + 2;
            // For url "x" the length is 8 + 3 = 11, the same layout as the other branches with no
            // pairs.
            size = 8 + fieldsBytes;
            h.writeInt(size);
            h.writeByte(0);
            h.writeUTF(url);
            h.writeInt(1000);
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
        }

        Pica.session.sendRecord("", bs);
    }

    /**
     * Reads records until an unknown id, until the byte count reaches NetworkUtils.responseLength,
     * or until any exception, including the end of the stream. Only the responseLength exit resets
     * the progress bar and refreshes the view; the unknown-id exit returns without a refresh.
     */
    public final void load(DataInputStream h) {
        short id;
        int context = 0;

        try {
            while (true) {
                id = h.readShort();
                int size = h.readInt();

                // len is handed to every reader; a reader is expected to consume exactly len bytes
                // after the header so that the next readShort lands on a record id.
                int len = size;
                // six bytes of record header
                int readLength = context + 6;

                switch (id) {
                    case 12288: {
                        readTitle(h, len);
                        break;
                    }
                    case 12289: {
                        addSeparator();
                        break;
                    }
                    case 12291: {
                        skipTwoStrings(h, len);
                        break;
                    }
                    case 12292: {
                        readLabel(h, len);
                        break;
                    }
                    case 12295: {
                        readMediaItem(h, len);
                        break;
                    }
                    case 12293: {
                        readText(h, len);
                        break;
                    }
                    case 12290: {
                        skipPair(h, len);
                        break;
                    }
                    case 8192: {
                        readImage(h, len);
                        break;
                    }
                    case 8193: {
                        skipImageRecord(h, len);
                        break;
                    }
                    case 12294: {
                        skipString(h, len);
                        break;
                    }
                    case 16384: {
                        readField(h, len);
                        break;
                    }
                    case 16390: {
                        skipStringPairTwo(h, len);
                        break;
                    }
                    case 16388: {
                        skipStringPair(h, len);
                        break;
                    }
                    case 16394: {
                        readToggle(h, len);
                        break;
                    }
                    case 16385: {
                        readChoice(h, len);
                        break;
                    }
                    case 16387: {
                        readSimpleField(h, len);
                        break;
                    }
                    case 16393: {
                        readGroupField(h, len);
                        break;
                    }
                    case 16391: {
                        skipByteStringPair(h, len);
                        break;
                    }
                    case 16386: {
                        skipNamed(h, len);
                        break;
                    }
                    case 16392: {
                        skipStringTrio(h, len);
                        break;
                    }
                    case 16389: {
                        skipStringTriple(h, len);
                        break;
                    }
                    case 12296: {
                        skipRecord(h, len);
                        break;
                    }
                    case 20480: {
                        skipBytesAndStrings(h, len);
                        break;
                    }
                    case 4096: {
                        skipMetrics(h, len);
                        break;
                    }
                    case 4097: {
                        skipFlags(h, len);
                        break;
                    }
                    case 4101: {
                        skipShort(h, len);
                        break;
                    }
                    case 4100: {
                        skipShortPair(h, len);
                        break;
                    }
                    case 4099: {
                        skipTripleBytes(h, len);
                        break;
                    }
                    case 4098: {
                        skipLongValue(h, len);
                        break;
                    }
                    default: { // unknown record ends loading
                        Pica.contentView.showError = false;
                        return;
                    }
                }

                // context counts the bytes consumed so far. For example, a first record of len 20
                // gives 6+20 = 26, and a second record of len 10 gives 26+6+10 = 42.
                context = readLength + len;

                // Scales progress to pixels: 500 of 1000 bytes on a 240-wide screen gives 120.
                // responseLength must be non-zero, or this division throws and load ends in the
                // error branch.
                Pica.contentView.footerHeight = context * Pica.screenWidth / NetworkUtils.responseLength;
                Pica.statusBar.show(Pica.contentView);

                if (context >= NetworkUtils.responseLength) {
                    // Pauses for 500 ms with the full bar shown before it is cleared and the final
                    // view is drawn.
                    Thread.sleep(500);
                    Pica.contentView.showError = false;
                    Pica.contentView.footerHeight = 0;
                    Pica.statusBar.show(Pica.contentView);
                    Pica.contentView.refresh();
                    return;
                }

                // Asks for collection when free heap drops below 10000 bytes between records.
                if (Runtime.getRuntime().freeMemory() < 10000) {
                    System.gc();
                }
            }
        } catch (Exception e) {
            // Any read or parse failure, including end of stream before responseLength, replaces
            // everything added so far with the single message Pica.strings[210].
            Pica.contentView.clearItems();
            Pica.contentView.showError = false;
            Pica.contentView.addItem(new TextItem(Pica.strings[210], null, null, (byte) 1));
            Pica.contentView.refresh();
            Pica.statusBar.show(Pica.contentView);
            return;
        }
    }

    /**
     * Sets the view title and adds no item; bytes after the string that still fall inside len are
     * skipped.
     */
    private static void readTitle(DataInputStream h, int len) throws java.io.IOException {
        String title = h.readUTF();

        if ((len - (title.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (title.getBytes("UTF-8").length + 2)]);
        }

        Pica.contentView.title = title;
    }

    /**
     * The 9 fixed bytes are the int id, two shorts and the cachednum byte. Each added ImageItem2
     * starts without image data; readImage fills it later by slot.
     */
    private static void readMediaItem(DataInputStream h, int len) throws java.io.IOException {
        String recHeader = h.readUTF();
        int itemId = h.readInt();
        short width = h.readShort();
        short height = h.readShort();
        String name = h.readUTF();
        String ext = h.readUTF();
        byte cachednum = h.readByte();
        String path = h.readUTF();

        if ((len - (recHeader.getBytes("UTF-8").length + 2 + 9 + name.getBytes("UTF-8").length + 2 + ext.getBytes("UTF-8").length + 2 + path.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (recHeader.getBytes("UTF-8").length + 2 + 9 + name.getBytes("UTF-8").length + 2 + ext.getBytes("UTF-8").length + 2 + path.getBytes("UTF-8").length + 2)]);
        }

        // Maps cachednum -1, -16, -15 and -14 to actions 22 to 25, and any other value to 3.
        // readImage searches for exactly these five actions, so a new mapping here must be added
        // there too.
        if (cachednum == -1) {
            Pica.contentView.addItem(new ImageItem2(width, height, itemId, ext, path,
                    (byte) 22));
        } else if (cachednum == -16) {
            Pica.contentView.addItem(new ImageItem2(width, height, itemId, ext, path,
                    (byte) 23));
        } else if (cachednum == -15) {
            Pica.contentView.addItem(new ImageItem2(width, height, itemId, ext, path,
                    (byte) 24));
        } else if (cachednum == -14) {
            Pica.contentView.addItem(new ImageItem2(width, height, itemId, ext, path,
                    (byte) 25));
        } else {
            Pica.contentView.addItem(new ImageItem2(width, height, itemId, ext, path,
                    (byte) 3));
        }

        Pica.contentView.refresh();
    }

    private static void skipRecord(DataInputStream h, int len) throws java.io.IOException {
        String recHeader = h.readUTF();

        // The short is read only to advance the stream; the record adds nothing to the view.
        short recordLen = h.readShort();

        if ((len - (recHeader.getBytes("UTF-8").length + 2 + 2)) > 0) {
            h.readFully(new byte[len - (recHeader.getBytes("UTF-8").length + 2 + 2)]);
        }
    }

    private static void addSeparator() throws java.io.IOException {
        Pica.contentView.addItem(new TextItem(null, null, null, (byte) 5));
        Pica.contentView.refresh();
    }

    /**
     * The text, id and param strings are each followed by 2 length bytes, and there is 1 byte for
     * kind.
     */
    private static void readText(DataInputStream h, int len) throws java.io.IOException {
        String text = h.readUTF();
        byte kind = h.readByte();
        String id = h.readUTF();
        String param = h.readUTF();

        // Padding is skipped before the empty-text check below, so a skipped record still leaves
        // the stream aligned on the next header.
        if ((len - (1 + text.getBytes("UTF-8").length + 2 + id.getBytes("UTF-8").length + 2 + param.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + text.getBytes("UTF-8").length + 2 + id.getBytes("UTF-8").length + 2 + param.getBytes("UTF-8").length + 2)]);
        }

        if (text.length() == 0) {
            return;
        }

        // Uses the same negative codes as readMediaItem, mapped here to text actions 18 to 21,
        // with 2 as the default.
        if (kind == -1) {
            Pica.contentView.addItem(new TextItem(text, id, param, (byte) 18));
        } else if (kind == -16) {
            Pica.contentView.addItem(new TextItem(text, id, param, (byte) 19));
        } else if (kind == -15) {
            Pica.contentView.addItem(new TextItem(text, id, param, (byte) 20));
        } else if (kind == -14) {
            Pica.contentView.addItem(new TextItem(text, id, param, (byte) 21));
        } else {
            Pica.contentView.addItem(new TextItem(text, id, param, (byte) 2));
        }
        Pica.contentView.refresh();
    }

    /**
     * Reads two bytes and skips the rest of len, adding nothing to the view.
     */
    private static void skipPair(DataInputStream h, int len) throws java.io.IOException {
        byte checkedB = h.readByte();
        byte enabledB = h.readByte();

        if ((len - 2) > 0) {
            h.readFully(new byte[len - 2]);
        }
    }

    /**
     * The fixed 4 bytes are two single bytes and one short, and each of the two strings adds its
     * length plus 2.
     */
    private static void skipTwoStrings(DataInputStream h, int len) throws java.io.IOException {
        String text = h.readUTF();
        String style = h.readUTF();
        byte textSizeB = h.readByte();
        byte longGapB = h.readByte();
        short textLenShort = h.readShort();

        if ((len - (2 + text.getBytes("UTF-8").length + 2 + 2 + style.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (2 + text.getBytes("UTF-8").length + 2 + 2 + style.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * Reads one string and adds it as a type-1 TextItem when it is non-empty; the trailing bytes
     * are consumed either way.
     */
    private static void readLabel(DataInputStream h, int len) throws java.io.IOException {
        String text = h.readUTF();
        if ((len - (text.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (text.getBytes("UTF-8").length + 2)]);
        }
        if (text.length() == 0) {
            return;
        }

        Pica.contentView.addItem(new TextItem(text, null, null, (byte) 1));
        Pica.contentView.refresh();
    }

    /**
     * The fixed 8 bytes are the slot int and the size int. For example, len 100 with caption "ab"
     * and empty text leaves free = 100 - (8+4+2) = 86; an imgSize of 80 then leaves 6 bytes to
     * skip.
     */
    private static void readImage(DataInputStream h, int len) throws java.io.IOException {
        int slot = h.readInt();
        String caption = h.readUTF();
        String text = h.readUTF();

        int imgSize = h.readInt();
        int free = len - (8 + caption.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2);
        // A negative size or one larger than the rest of the record ends the whole load through
        // its catch block, rather than reading past the record.
        if (imgSize < 0 || imgSize > free) {
            throw new java.io.IOException("image size exceeds record length");
        }
        byte[] imgBuf = new byte[imgSize];
        for (int l = 0; l < imgSize; l++) {
            imgBuf[l] = h.readByte();
            // free is reduced per byte so that only the padding left inside len is skipped after
            // the image.
            free--;
        }
        if (free > 0) {
            h.readFully(new byte[free]);
        }

        try {
            Image img = Image.createImage(imgBuf, 0, imgBuf.length);
            // Every image item with a matching slot gets the same Image, and the view is refreshed
            // once per match; with no match the image is dropped.
            for (int k = 0; k < Pica.contentView.getItemCount(); k++) {
                SendScreen item = (SendScreen) Pica.contentView.getItem(k);
                if (item.action == 3 || item.action == 22 || item.action == 23 || item.action == 25 || item.action == 24) {
                    if (((ImageItem2) item).slot == slot) {
                        ((ImageItem2) item).image = img;
                        // offsetY receives the width and offsetX the height, and later layout uses
                        // these values as they are assigned here.
                        item.offsetY = img.getWidth();
                        item.offsetX = img.getHeight();
                        Pica.contentView.refresh();
                    }
                }
            }
        } catch (Exception e) {
            // image data that cannot be decoded is ignored
            return;
        }
    }

    /**
     * Reads one string and skips the rest of len, adding nothing to the view.
     */
    private static void skipString(DataInputStream h, int len) throws java.io.IOException {
        String time = h.readUTF();
        if ((len - (time.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (time.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * The 7 fixed bytes are kind, the two flag bytes and the int num, and name and text add their
     * lengths plus 2 each.
     */
    private static void readField(DataInputStream h, int len) throws java.io.IOException {
        byte kind = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();
        byte limitB = h.readByte();
        byte disabledB = h.readByte();

        int num = h.readInt();

        if ((len - (7 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (7 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2)]);
        }

        FormField field;
        // When limitB is '#' or '*' the fifth constructor argument is 65536 instead of 0; the
        // width is the screen width less the list margin and 13 pixels.
        if (limitB != 0x23/* '#' */ && limitB != 0x2A/* '*' */) {
            field = new FormField("", name, text, num, 0, Pica.screenWidth - ScrollList.margin - 11 - 2, kind, Pica.statusBar);
        } else {
            field = new FormField("", name, text, num, 65536, Pica.screenWidth - ScrollList.margin - 11 - 2, kind, Pica.statusBar);
        }
        Pica.contentView.addItem(field);
        Pica.contentView.refresh();
    }

    /**
     * The 4 fixed bytes are id, plusB, style and pairsB. A negative pairsB makes the array
     * allocation throw, which ends the load in its error branch.
     */
    private static void readChoice(DataInputStream h, int len) throws java.io.IOException {
        byte id = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();

        byte plusB = h.readByte();
        byte style = h.readByte();
        byte pairsB = h.readByte();

        String[] dropChoices = new String[pairsB];
        String[] values = new String[pairsB];
        int free = len - (4 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2);
        for (int l = 0; l < pairsB; l++) {
            dropChoices[l] = h.readUTF();
            values[l] = h.readUTF();
            // free subtracts each pair as it is read, so only the padding that remains inside len
            // is skipped afterwards.
            free -= (dropChoices[l].getBytes("UTF-8").length + 2 + values[l].getBytes("UTF-8").length + 2);
        }
        if (free > 0) {
            h.readFully(new byte[free]);
        }

        // A choice with no pairs is left out: its List would have nothing to select or show.
        if (pairsB == 0) {
            return;
        }

        // An empty text defaults to the first value.
        if (text.length() == 0) {
            text = values[0];
        }

        // The box height is six times fontHeight + 3 and the row height is fontHeight + 5; with
        // fontHeight 12 these are 90 and 17.
        FormField field = new FormField("", name, text, dropChoices, null, values,
                (Pica.fontHeight + 3) * 6, Pica.fontHeight + 5, id, Pica.statusBar);
        Pica.contentView.addItem(field);
        Pica.contentView.refresh();
    }

    /**
     * The 3 fixed bytes are kind, min and max, and four strings follow; everything is discarded.
     */
    private static void skipNamed(DataInputStream h, int len) throws java.io.IOException {
        byte kind = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();
        byte min = h.readByte();
        byte max = h.readByte();
        String pattern = h.readUTF();
        String uri = h.readUTF();

        if ((len - (3 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + pattern.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (3 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + pattern.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * Reads a kind byte and two strings into a FormField built by the three-argument constructor.
     */
    private static void readSimpleField(DataInputStream h, int len) throws java.io.IOException {
        byte kind = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();

        if ((len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2)]);
        }

        FormField field = new FormField(kind, name, text);
        Pica.contentView.addItem(field);
        Pica.contentView.refresh();
    }

    /**
     * Reads one byte and three strings and skips the padding, adding nothing to the view.
     */
    private static void skipStringPair(DataInputStream h, int len) throws java.io.IOException {
        byte checkedB = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();
        String uri = h.readUTF();

        if ((len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * Same layout and skip rule as skipStringPair: one byte and three strings, all discarded.
     */
    private static void skipStringTriple(DataInputStream h, int len) throws java.io.IOException {
        byte checkedB = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();
        String uri = h.readUTF();

        if ((len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * One byte and three strings are read and then dropped, with the rest of len skipped.
     */
    private static void skipStringPairTwo(DataInputStream h, int len) throws java.io.IOException {
        byte id = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();
        String uri = h.readUTF();

        if ((len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * One byte and two strings are read and discarded, and any remaining bytes inside len are
     * skipped.
     */
    private static void skipByteStringPair(DataInputStream h, int len) throws java.io.IOException {
        byte id = h.readByte();
        String name = h.readUTF();
        String text = h.readUTF();

        if ((len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * The strings arrive as text, name and then uri; only their byte lengths matter, since nothing
     * is kept.
     */
    private static void skipStringTrio(DataInputStream h, int len) throws java.io.IOException {
        byte id = h.readByte();
        String text = h.readUTF();
        String name = h.readUTF();
        String uri = h.readUTF();

        if ((len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + name.getBytes("UTF-8").length + 2 + text.getBytes("UTF-8").length + 2 + uri.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * The 2 fixed bytes are styleB and chain. When the first part fills len exactly, the record is
     * the short form and no second part is read.
     */
    private static void readGroupField(DataInputStream h, int len) throws java.io.IOException {
        byte styleB = h.readByte();
        String tag = h.readUTF();
        String label = h.readUTF();
        byte chain = h.readByte();
        if ((len - (2 + tag.getBytes("UTF-8").length + 2 + label.getBytes("UTF-8").length + 2)) == 0) {
            // short form without the second part
            FormField field = new FormField(tag, label, styleB, chain);
            Pica.contentView.addItem(field);
            Pica.contentView.refresh();
            return;
        }
        String tagTop = h.readUTF();
        String label2 = h.readUTF();
        byte flagsB = h.readByte();
        String text = h.readUTF();

        // The second part adds 1 byte for flagsB and three more strings to the total that is
        // compared with len.
        if ((len - (2 + tag.getBytes("UTF-8").length + 2 + label.getBytes("UTF-8").length + 2
                + 1 + tagTop.getBytes("UTF-8").length + 2 + label2.getBytes("UTF-8").length + 2
                + text.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (2 + tag.getBytes("UTF-8").length + 2 + label.getBytes("UTF-8").length + 2
                    + 1 + tagTop.getBytes("UTF-8").length + 2 + label2.getBytes("UTF-8").length + 2
                    + text.getBytes("UTF-8").length + 2)]);
        }

        FormField field = new FormField(tag, label, styleB, tagTop, label2, flagsB, text, chain);
        Pica.contentView.addItem(field);

        Pica.contentView.refresh();
    }

    /**
     * The 2 fixed bytes are checkedB and style. Any non-zero checkedB makes the toggle start
     * checked.
     */
    private static void readToggle(DataInputStream h, int len) throws java.io.IOException {
        byte checkedB = h.readByte();
        String text = h.readUTF();
        String caption = h.readUTF();
        byte style = h.readByte();

        if ((len - (2 + text.getBytes("UTF-8").length + 2 + caption.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (2 + text.getBytes("UTF-8").length + 2 + caption.getBytes("UTF-8").length + 2)]);
        }
        // An empty caption is replaced with "on" before the field is built.
        if (caption == null || caption.length() == 0) {
            caption = "on";
        }

        FormField field = new FormField(checkedB != 0, "", text, caption, style, Pica.statusBar);
        Pica.contentView.addItem(field);

        Pica.contentView.refresh();
    }

    /**
     * The 16 fixed bytes are three ints and four single bytes; the record is consumed and ignored.
     */
    private static void skipMetrics(DataInputStream h, int len) throws java.io.IOException {
        byte textSizeB = h.readByte();
        int fieldNInteger = h.readInt();
        int flowNInt = h.readInt();
        int viewNInt = h.readInt();
        byte fixedB = h.readByte();
        byte heightB = h.readByte();
        byte bWidthB = h.readByte();

        if ((len - 16) > 0) {
            h.readFully(new byte[len - 16]);
        }
    }

    /**
     * Two bytes are read and the rest of len is skipped, adding nothing to the view.
     */
    private static void skipFlags(DataInputStream h, int len) throws java.io.IOException {
        byte flags = h.readByte();
        byte spanB = h.readByte();

        if ((len - 2) > 0) {
            h.readFully(new byte[len - 2]);
        }
    }

    /**
     * Two ints, 8 bytes, are read and discarded along with any padding.
     */
    private static void skipLongValue(DataInputStream h, int len) throws java.io.IOException {
        int largeInt = h.readInt();
        int anotherInt = h.readInt();

        if ((len - (4 + 4)) > 0) {
            h.readFully(new byte[len - (4 + 4)]);
        }
    }

    /**
     * Three single bytes are read and discarded, and any extra bytes inside len are skipped.
     */
    private static void skipTripleBytes(DataInputStream h, int len) throws java.io.IOException {
        byte left = h.readByte();
        byte top = h.readByte();
        byte right = h.readByte();

        if ((len - 3) > 0) {
            h.readFully(new byte[len - 3]);
        }
    }

    /**
     * Two shorts, 4 bytes, are read and discarded along with any padding.
     */
    private static void skipShortPair(DataInputStream h, int len) throws java.io.IOException {
        short width = h.readShort();
        short height = h.readShort();

        if ((len - (2 + 2)) > 0) {
            h.readFully(new byte[len - (2 + 2)]);
        }
    }

    /**
     * A single short is read and dropped, and the padding after it is skipped.
     */
    private static void skipShort(DataInputStream h, int len) throws java.io.IOException {
        short sval = h.readShort();

        if ((len - (2)) > 0) {
            h.readFully(new byte[len - (2)]);
        }
    }

    /**
     * The 2 fixed bytes are submit and borderB, and two colour strings follow; everything is
     * discarded.
     */
    private static void skipBytesAndStrings(DataInputStream h, int len) throws java.io.IOException {
        byte submit = h.readByte();
        byte borderB = h.readByte();
        String bgcolor = h.readUTF();
        String focuscolor = h.readUTF();

        if ((len - (1 + 1 + bgcolor.getBytes("UTF-8").length + 2 + focuscolor.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (1 + 1 + bgcolor.getBytes("UTF-8").length + 2 + focuscolor.getBytes("UTF-8").length + 2)]);
        }
    }

    /**
     * The 7 fixed bytes are two bytes, the int imgSize and encodingB. imgSize is only read here
     * and nothing further is skipped because of it.
     */
    private static void skipImageRecord(DataInputStream h, int len) throws java.io.IOException {
        String caption = h.readUTF();
        byte borderB = h.readByte();
        byte valignB = h.readByte();
        int imgSize = h.readInt();
        byte encodingB = h.readByte();
        String encoding = h.readUTF();
        String style = h.readUTF();
        String id = h.readUTF();

        if ((len - (caption.getBytes("UTF-8").length + 2 + 7 + encoding.getBytes("UTF-8").length + 2 + style.getBytes("UTF-8").length + 2 + id.getBytes("UTF-8").length + 2)) > 0) {
            h.readFully(new byte[len - (caption.getBytes("UTF-8").length + 2 + 7 + encoding.getBytes("UTF-8").length + 2 + style.getBytes("UTF-8").length + 2 + id.getBytes("UTF-8").length + 2)]);
        }
    }
}
