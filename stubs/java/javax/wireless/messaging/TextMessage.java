/*
 * Stand-in for the device API javax.wireless.messaging (JSR-120), which no package registry
 * serves. Only the members the MIDlet calls. Not part of the MIDlet's jar.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    String getPayloadText();

    void setPayloadText(String data);
}
