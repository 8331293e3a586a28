package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for the phone's SMS sender (a device), for "sms://" connections. MicroEmulator's own
 * class of this name (microemu-jsr-120 2.0.3) opens no connection (open returns null), so on the
 * class path ahead of MicroEmulator's jars this one takes its place (README's start commands, and
 * the tests through pom.xml): it prints each sent text message on the console, number and text,
 * and keeps it as "address text".
 */
public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {
    /** Every message sent, as "sms://number text". */
    public static final List<String> sent = new ArrayList<String>();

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
            private String text, where = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getAddress() {
                return where;
            }

            public void setAddress(String a) {
                where = a;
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
        String text = ((TextMessage) message).getPayloadText();
        System.out.println("SMS sent to " + message.getAddress() + ": " + text);
        synchronized (sent) {
            sent.add(message.getAddress() + " " + text);
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
