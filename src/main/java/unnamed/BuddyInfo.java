/*
 * Holds a member's name, role and mute flag, and gives the sort order for a member list: rank by
 * role first, then by the lower-cased name before any '@'.
 */
package unnamed;

public final class BuddyInfo {
   public String name;
   public String role;
   public boolean muted;

   public BuddyInfo() {
      this.name = "";
      this.role = "";
      this.muted = false;
   }

   /**
    * Only name and role are kept; the other four arguments are not stored, and muted starts false.
    */
   public BuddyInfo(String name, String role, String nickname, String affiliation, String status, String statusMessage) {
      this.name = name;
      this.role = role;
      this.muted = false;
   }

   /**
    * Returns the name up to its first '@', or the whole name when there is none: "bob@host" gives
    * "bob".
    */
   public final String getDisplayName() {
      String displayName = this.name;
      int atIndex;
      if((atIndex = this.name.indexOf("@")) != -1) {
         displayName = this.name.substring(0, atIndex);
      }

      return displayName;
   }

   public final int compareTo(BuddyInfo other) {
     // Admins, then the owner, moderators and participants; the same role goes by name.
     if(this.role.equals("ADMIN") && !other.role.equals("ADMIN")) {
				return -1;
			}
			if(other.role.equals("ADMIN") && !this.role.equals("ADMIN")) {
				return 1;
			}
			if(this.role.equals("MODERATOR") && other.role.equals("OWNER")) {
				return 1;
			}
			if(this.role.equals("OWNER") && other.role.equals("MODERATOR")) {
				return -1;
			}
			if(this.role.equals("OWNER") && other.role.equals("PARTICIPANT")) {
				return -1;
			}
			if(this.role.equals("PARTICIPANT") && !other.role.equals("PARTICIPANT")) {
				return 1;
			}
			if(this.role.equals("MODERATOR") && other.role.equals("PARTICIPANT")) {
				return -1;
			}
			// Names compare case-insensitively on the part before '@', so "Bob@x" and "bob@y" tie
			// and give 0.
			if(getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase()) > 0) {
				return 1;
			}
			if(getDisplayName().toLowerCase().compareTo(other.getDisplayName().toLowerCase()) < 0) {
				return  -1;
			}

      return 0;
   }
}
