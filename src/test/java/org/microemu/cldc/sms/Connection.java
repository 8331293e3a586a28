package org.microemu.cldc.sms;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test double for the phone's SMS sending: MicroEmulator's own sms:// connection (microemu-jsr-120)
 * opens nothing, so the tests put this one, found first on the class path, in its place. Each
 * text sent is kept in SENT as "address|text".
 */
public class Connection implements MessageConnection, ClosedConnection {
    public static final List<String> SENT = new Vector<String>();

    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            String text, addr = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String data) {
                text = data;
            }

            public String getAddress() {
                return addr;
            }

            public void setAddress(String a) {
                addr = a;
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    public void send(Message message) {
        SENT.add(message.getAddress() + "|" + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
