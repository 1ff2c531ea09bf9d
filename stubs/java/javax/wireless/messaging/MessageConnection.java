/*
 * Stand-in for the device API javax.wireless.messaging (JSR-120), which no package registry
 * serves. Only the members the MIDlet calls. Not part of the MIDlet's jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
