/*
 * Task listener that adds its command to the host once the task finishes, ignores the start event
 * and hands errors to the host's reportError.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandAdder implements TaskListener
{
    private final AppHost host;
    private final Command command;
    
    public CommandAdder(AppHost host, Command command)
    {
        this.host = host;
        this.command = command;
    }
    
    public final void onFinish()
    {
        host.addCommand(command);
    }
    
    public final void onStart()
    {
    }
    
    public final void onError(Exception ex)
    {
        host.reportError(ex);
    }
}
