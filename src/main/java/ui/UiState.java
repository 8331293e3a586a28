/*
 * Plain mutable record of public fields with no methods, so other code reads and writes them
 * directly. Only columns, enabled, active, selected, locked and animated have explicit initial
 * values. The rest start at Java defaults: null for references, zero for numbers and false for
 * booleans.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class UiState {
  public byte kind;
  public String title;
  public byte level;
  public String label;
  /**
   * Starts at 6 rather than zero.
   */
  public byte columns = 6;
  public String subtitle;
  public String caption;
  public String hint;
  public byte style;
  public boolean visible;
  public short timeout;
  public String iconName;
  public String url;
  public String host;
  public String port;
  public String path;
  public byte mode;
  public String header;
  public String footer;
  public String prefix;
  public String suffix;
  public String value;
  public String format;
  public byte[] data;
  public boolean enabled = false;
  public boolean active = false;
  public byte state;
  public String nick;
  public String email;
  public String phone;
  public String address;
  public boolean selected = false;
  public String group;
  public String status;
  public byte priority;
  public String tag;
  /**
   * Like entries, children and history, this Vector starts null, so it must be created before
   * anything is added.
   */
  public Vector items;
  public String name;
  public Vector entries;
  public Vector children;
  public String description;
  public Vector history;
  public boolean dirty;
  public String region;
  public String language;
  public String category;
  public byte source;
  public String target;
  public String text;
  /**
   * Two-dimensional string table, null until assigned.
   */
  public String[][] table;
  public boolean loaded;
  public boolean connected;
  public String sessionKey;
  public String token;
  public String secret;
  public boolean locked = false;
  public String greeting;
  public byte rank;
  public boolean muted;
  public boolean hidden;
  public boolean editable;
  public boolean readonly;
  public String message;
  public String reply;
  public String statusText;
  public String avatar;
  public String background;
  public String foreground;
  public String font;
  public String align;
  public boolean scrollable;
  /**
   * The only boolean field that starts true.
   */
  public boolean animated = true;
  public byte speed;
  public String sound;
  public String theme;
  /**
   * Holds a loaded lcdui Image itself, while iconName holds only a string.
   */
  public Image icon;
  public String emoticon;
  public String link;
  public String note;
}
