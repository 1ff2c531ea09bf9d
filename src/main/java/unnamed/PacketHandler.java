package unnamed;

/**
 * A handler of server messages. It reads the fields it needs and returns false when the
 * message is not one of its own.
 */
public interface PacketHandler
{
    boolean handleMessage(PacketReader reader);
}
