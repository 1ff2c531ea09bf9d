package unnamed;

import java.util.Vector;

/**
 * Holds two fixed sets of raw key codes, built once by the singleton.
 */
public final class KeyCodes
{
    private static Vector navKeys;    
    private static Vector altKeys;
   
    private static KeyCodes instance=null;

    protected KeyCodes()
    {
        navKeys= new Vector();
        altKeys= new Vector();

        navKeys.addElement(new Integer(-7));
        navKeys.addElement(new Integer(-11));

        altKeys.addElement(new Integer(-6));

        navKeys.addElement(new Integer(-22));

        altKeys.addElement(new Integer(-21));
        navKeys.addElement(new Integer(-20));
    }

    // Factory method
    public static KeyCodes getInstance() {

      if(instance ==null) {

           instance=new KeyCodes();
      }

      return instance;
    }

    public final boolean isRightSoftKey(int code)
    {      
        // Vector.contains compares with equals, so the code is boxed to match the stored Integers.
        return navKeys.contains(new Integer(code));         
    }

    public final boolean isLeftSoftKey(int code)
    {
        return altKeys.contains(new Integer(code));
    }
}
