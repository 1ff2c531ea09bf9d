package unnamed;

/**
 * An account on another IM network (yahoo, google, msn, ICQ, AIM), saved in mainSettings/IMList.
 */
public final class Account {
    public String name = "";
    public String password = "";
    public String type = "";
    public String extra = "";

    public Account(MainController owner) {
    }
}
