/*
 * Fire outside the menu writes the chosen comboItems entry's title as a placeholder, e.g. title
 * name gives ${name}, into comboCallback at comboSelection, then closes the form.
 */
package unnamed;

public final class VariableForm extends ListScreen
{
    public VariableForm(int x,int y,int width,int height)
    {
        super(x,y,width,height);
    }

    public final void keyFire()
    {
        if(inMenu)

            select();
        else
        {     

            // Replace ${} variable with correct string
            
            String s="${"+((ParamMap)client.comboItems.elementAt(selectedIndex)).title+"}";
          
            client.comboCallback.setString(client.comboSelection,s);

            openHandler();
            navigator.reset();
        }
    }
}
