// Stand-in for the phone's SMS transport behind sms:// URLs: sent messages are
// recorded and printed, nothing is received.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** Every message sent, as "address text". */
    public static Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name.substring(6); // after "sms://"
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        return new SmsMessage(address);
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * Throws at once, unlike a JSR-120 MessageConnection, whose receive blocks until a message
     * arrives.
     */
    public Message receive() throws IOException {
        throw new IOException("no inbox");
    }

    public void send(Message msg) throws IOException {
        String text = ((TextMessage) msg).getPayloadText();
        sent.addElement(msg.getAddress() + " " + text);
        System.out.println("SMS to " + msg.getAddress() + ": " + text);
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }
}
