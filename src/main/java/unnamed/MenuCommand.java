/*
 * Command that also carries an action tag, which MenuCanvas matches to pick an icon, and an
 * optional data string. The four-argument constructor leaves data null and passes the label to
 * Command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class MenuCommand extends Command
{
    private final String tag = null;
    private final String data;
    private final String action;
    
    public MenuCommand(String name, int type, int priority, String action, String data, String label)
    {
        super(label, type, priority);
        this.action = action;
        this.data = data;
    }
    
    public MenuCommand(String action, String label, int type, int priority)
    {
        this(null, type, priority, action, null, label);
    }
    
    public final String getTag()
    {
        return tag;
    }
    
    public final String getData()
    {
        return data;
    }
    
    public final String getAction()
    {
        return action;
    }
}
