/*
 * Server stand-in (stubs/, not part of the MIDlet): one enrolled account with its contacts,
 * presence, avatar and the messages kept for it while it is offline.
 */
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Account {
    final String number;
    /** number@domain, the id the program shows and sends. */
    final String id;
    String password;
    String email = "";
    String alias;
    String entranceMessage = "";
    /** 0 offline, 1 available, 2 chat, 3 away, 4 busy, 5 invisible. */
    int presence;
    String statusText = "";
    byte[] avatar;
    String avatarHash = "";
    /** Contacts by id, in the order they were added. */
    final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
    /** Ids allowed to see this account's presence. */
    final Set<String> allowed = new LinkedHashSet<String>();
    /** Reply frames held until the next login (friend requests, messages, photos). */
    final List<Object[]> held = new ArrayList<Object[]>();
    boolean themesSent;

    Account(String number, String domain, String password) {
        this.number = number;
        this.id = number + "@" + domain;
        this.password = password;
        this.alias = "user" + (number.length() > 4 ? number.substring(number.length() - 4) : number);
    }

    static final class Contact {
        final String id;
        String nick;
        final List<String> groups = new ArrayList<String>();

        Contact(String id, String nick, String group) {
            this.id = id;
            this.nick = nick;
            groups.add(group);
        }
    }
}
