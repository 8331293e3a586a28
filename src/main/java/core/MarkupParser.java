/*
 * Splits a string of angle-bracket markup into tokens, one per nextToken call, which the caller
 * reads back through getTagName, getAttribute and getText. The scanner keeps a one-character
 * lookahead in currentChar and a read index in position, and each helper leaves currentChar on the
 * character that stopped it, so the next step starts there. It recognises tag names, single-quoted
 * attributes and text and skips declarations and comments. Entities become single characters,
 * while backslash sequences are copied through.
 */
package core;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class MarkupParser {
    /**
     * Index of the next unread character; currentChar already holds the one before it.
     */
    private int position;
    /**
     * One table reused for every token and cleared on each new tag or text, so attributes must be
     * read before the next nextToken call.
     */
    private Hashtable attributes;
    private String tagName;
    private String text;
    private int currentChar;
    private int previousChar;
    /**
     * Last token code and nextToken's return value; after a skipped declaration, the recursive
     * call sets it for the outer call.
     */
    private int state;
    public String input;
    /**
     * Stays true after a start tag that stopped on '/', so the following '>' is reported as an end
     * tag: for <br/> the calls yield 2 and then 3, with tagName still br.
     */
    private boolean inTag;

    public MarkupParser(String input) throws Exception, UnsupportedEncodingException {
        this.attributes = new Hashtable();
        this.state = 0;
        this.inTag = false;
        this.input = input;
        this.position = 0;
    }

    private int readChar() {
        if (this.position >= this.input.length()) {
            return -1;
        }
        return this.input.charAt(this.position++);
    }

    // Returns 1 at end of input, 2 for a start tag, 3 for an end tag and 4 for text.
    public final int nextToken() throws Exception {
        this.previousChar = this.currentChar;
        // A '<' left behind by text scanning starts the next tag, so it is kept instead of being
        // read past.
        if (this.currentChar != 60) {
            this.currentChar = this.readChar();
        }
        // currentChar starts at 0, so the first call reads here; -1 also counts as at most 32, so
        // end of input stops the loop as well.
        if (this.currentChar <= 32) {
            while ((this.currentChar = this.readChar()) <= 32 && this.currentChar != -1) {
            }
        }
        if (this.currentChar == -1) {
            this.state = 1;
            return this.state;
        }
        if (this.currentChar == 60 || (this.previousChar == 60 && this.currentChar == 47 && !this.inTag)) {
            this.inTag = true;
            this.tagName = null;
            this.text = null;
            this.attributes.clear();
            if (this.currentChar == 60) {
                this.currentChar = this.readChar();
            }
            if (this.currentChar == 47) {
                this.state = 3;
                this.inTag = false;
                this.currentChar = this.readChar();
                this.tagName = this.readName(62);
            } else if (this.currentChar == 63 || this.currentChar == 33) {
                // Skip declarations and comments
                while ((this.currentChar = this.readChar()) != 62 && this.currentChar != -1) {
                }
                // Its result is dropped, but it sets state, which this call returns below.
                this.nextToken();
            } else {
                this.state = 2;
                this.tagName = this.readName(32);
                String value = null;
                String name = null;
                // Each attribute must be one space, a name, '=' and a single-quoted value; the two
                // reads after the name step over '=' and the opening quote. For <a href='x' id=''>
                // this stores href as x, then sees the closing quote at once and stores id as
                // empty.
                while (this.currentChar == 32) {
                    this.currentChar = this.readChar();
                    name = this.readName(61);
                    this.currentChar = this.readChar();
                    this.currentChar = this.readChar();
                    if (this.currentChar == 39) {
                        value = "";
                    } else {
                        value = this.readQuotedValue(39);
                    }
                    // Steps past the closing quote onto the space, '>' or '/' that follows.
                    this.currentChar = this.readChar();
                    this.attributes.put(name, value);
                }
                if (this.currentChar != 47) {
                    this.inTag = false;
                }
            }
        } else if (this.currentChar == 62 && this.inTag) {
            // A '>' reached while inTag is still set ends a self-closing tag; tagName from the
            // start tag is left in place.
            this.state = 3;
            this.inTag = false;
        } else {
            this.tagName = null;
            this.attributes.clear();
            this.state = 4;
            // Reads up to the next '<' and leaves it in currentChar for the next call; leading
            // whitespace was already skipped, but trailing whitespace is kept.
            this.text = this.readQuotedValue(60);
        }
        return this.state;
    }

    public final String getTagName() {
        return this.tagName;
    }

    public final String getAttribute(String name) {
        return (String)this.attributes.get(name);
    }

    public final String getText() {
        return this.text;
    }

    // Reads up to endChar, decoding entities and keeping backslash escapes.
    private String readQuotedValue(int endChar) throws Exception {
        // The first character is appended before any end check, so an empty value must never reach
        // here, which is why the attribute path tests for an immediate quote itself.
        StringBuffer buff = new StringBuffer("");
        while (true) {
            if (this.currentChar == 38) {
                this.currentChar = this.readChar();
                switch (this.currentChar) {
                    case 97: {
                        // Only the letter after 'a' is checked, so &amp; gives '&' and any other
                        // entity starting with 'a' gives an apostrophe.
                        if (this.readChar() == 109) {
                            buff.append('&');
                        } else {
                            buff.append('\'');
                        }
                        break;
                    }
                    case 103: {
                        buff.append('>');
                        break;
                    }
                    case 108: {
                        buff.append('<');
                        break;
                    }
                    case 110: {
                        buff.append(' ');
                        break;
                    }
                    case 113: {
                        buff.append('\"');
                        break;
                    }
                    default: {
                        buff.append('?');
                        break;
                    }
                }
                // Skips the rest of the entity through ';', so &lt; adds '<' and reading resumes
                // after the semicolon.
                while ((this.currentChar = this.readChar()) != 59 && this.currentChar != -1) {
                }
            } else if (this.currentChar == 92) {
                this.currentChar = this.readChar();
                // A backslash directly before the end character keeps the backslash and ends the
                // value, leaving currentChar on that end character.
                if (this.currentChar == endChar) {
                    buff.append('\\');
                    break;
                }
                // The '&' is left in currentChar, and the step below keeps it, so the next pass
                // decodes the entity: a backslash then &amp; gives a backslash then '&'.
                if (this.currentChar == 38) {
                    buff.append('\\');
                } else {
                    if (this.currentChar == 60) {
                        buff.append('\\');
                        break;
                    }
                    if (this.currentChar == 92) {
                        buff.append("\\\\");
                    } else {
                        buff.append('\\');
                        buff.append((char)this.currentChar);
                    }
                }
            } else {
                buff.append((char)this.currentChar);
            }
            this.currentChar = ((this.currentChar == 38) ? 38 : this.readChar());
            if (this.currentChar == endChar || this.currentChar == -1) {
                break;
            }
        }
        String value = "";
        try {
            value = buff.toString();
        }
        catch (Exception ex) {}
        return value;
    }

    /**
     * Appends currentChar before reading, so the caller must already have placed it on the first
     * character of the name; stops at the given character, '>', '/' or end of input and leaves
     * that stopper in currentChar.
     */
    private String readName(int endChar) throws Exception {
        StringBuffer buff = new StringBuffer("");
        while (true) {
            buff.append((char)this.currentChar);
            if ((this.currentChar = this.readChar()) == endChar || this.currentChar == 62 || this.currentChar == 47 || this.currentChar == -1) {
                break;
            }
        }
        return buff.toString();
    }

    public final String readChars(final int count) {
        String result = null;
        // Takes count raw characters starting at position, which is one past currentChar, and does
        // not update currentChar; substring throws if fewer than count characters remain.
        result = this.input.substring(this.position, this.position + count);
        this.position += count;
        return result;
    }
}
