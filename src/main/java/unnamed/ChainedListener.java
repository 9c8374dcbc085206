/*
 * Wraps another TaskListener so the host shows a busy indicator when a task starts and hides it
 * when it finishes or fails, then passes the event on; with no wrapped listener, the host's
 * showError reports the error.
 */
package unnamed;

final class ChainedListener implements TaskListener
{
    private final AppHost host;
    private final TaskListener next;
    
    public ChainedListener(AppHost host, TaskListener next)
    {
        this.host = host;
        this.next = next;
    }
    
    public final void onFinish()
    {
        host.hideBusy();
        if (next != null) next.onFinish();
    }
    
    public final void onError(Exception ex)
    {
        host.hideBusy();
        if (next != null)
        {
            next.onError(ex);
        }
        else
        {
            host.showError(ex);
        }
    }
    
    public final void onStart()
    {
        host.showBusy();
        if (next != null) next.onStart();
    }
}
