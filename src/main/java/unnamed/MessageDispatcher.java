package unnamed;

import java.util.Vector;

/**
 * Offers each message received to the registered handlers, in the order they were registered,
 * until one of them takes it.
 */
public final class MessageDispatcher
{
    private static MessageDispatcher instance;
    private Vector handlers;

    private MessageDispatcher() {
        this.handlers = new Vector();
    }

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    public final void register(PacketHandler handler) {
        this.handlers.addElement(handler);
    }

    public final void dispatch(PacketReader reader) {
        for (int i = 0; i < this.handlers.size(); i++) {
            // Every handler reads the message from its first field.
            reader.reset();
            if (((PacketHandler) this.handlers.elementAt(i)).handleMessage(reader)) {
                return;
            }
        }
    }
}
