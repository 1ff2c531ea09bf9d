/*
 * A titled group whose member list and title both start empty.
 */
package unnamed;

import java.util.Vector;

public final class ContactGroup {
   public Vector members;
   public String title;

   public ContactGroup() {
      this.title = "";
      this.members = new Vector();
   }
}
