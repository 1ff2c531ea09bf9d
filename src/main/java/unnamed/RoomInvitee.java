/*
 * An entry naming one buddy who can be invited to a room.
 */
package unnamed;

public final class RoomInvitee extends ObjectEntry {
   public boolean flagged;

   public RoomInvitee(String name, Object data, int section) {
      super(name, data, 0);
   }
}
