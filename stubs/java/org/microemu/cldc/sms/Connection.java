/*
 * Stand-in for the device's SMS service (JSR-120 "sms://" connections) in MicroEmulator, which
 * opens a "sms://" URL with this class. It sends nothing: each message is printed to stdout and
 * appended to the file sms-outbox.txt in the emulator's working directory, where the user can
 * read it. Not part of the MIDlet's jar.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        this.address = name;
        return this;
    }

    public Message newMessage(String type) {
        final String[] fields = { this.address, "" };
        return new TextMessage() {
            public String getAddress() { return fields[0]; }
            public void setAddress(String address) { fields[0] = address; }
            public String getPayloadText() { return fields[1]; }
            public void setPayloadText(String data) { fields[1] = data; }
        };
    }

    public void send(Message message) throws IOException {
        String line = "SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText();
        System.out.println(line);
        FileWriter out = new FileWriter("sms-outbox.txt", true);
        out.write(line + "\n");
        out.close();
    }

    public void close() {
    }
}
