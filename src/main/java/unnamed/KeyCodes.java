/*
 * Tells whether a raw key code is a left or right soft key by checking it against two fixed lists
 * of negative codes. The lists are static but are filled in the constructor, so they exist only
 * once getInstance has built the shared instance.
 */
package unnamed;

import java.util.Vector;

public final class KeyCodes
{
    private static Vector rightSoftKeys;    
    private static Vector leftSoftKeys;
   
    private static KeyCodes instance=null;

    protected KeyCodes()
    {
        rightSoftKeys= new Vector();
        leftSoftKeys= new Vector();

        rightSoftKeys.addElement(new Integer(-7));
        rightSoftKeys.addElement(new Integer(-11));

        leftSoftKeys.addElement(new Integer(-6));

        rightSoftKeys.addElement(new Integer(-22));

        leftSoftKeys.addElement(new Integer(-21));
        rightSoftKeys.addElement(new Integer(-20));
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
        // Vector.contains uses Integer.equals, so a new Integer with the same value matches a
        // stored one.
        return rightSoftKeys.contains(new Integer(code));         
    }

    public final boolean isLeftSoftKey(int code)
    {
        return leftSoftKeys.contains(new Integer(code));
    }
}
