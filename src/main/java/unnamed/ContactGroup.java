package unnamed;

import java.util.Vector;

public final class ContactGroup {
   public Vector entries;
   public String title;

   public ContactGroup() {
      this.title = "";
      this.entries = new Vector();
   }
}
