/*
 * Runnable that calls the listener's onStart, then doWork, then onFinish. An exception from any of
 * these, including the listener's own callbacks, goes to onError. The listener may be null, and
 * subclasses put their work in doWork.
 */
package unnamed;

class Task implements Runnable
{
    protected final AppHost host;
    private TaskListener listener;
    
    public Task(AppHost host)
    {
        this.host = host;
    }
    
    public final void run()
    {
        try
        {
            if (listener != null) listener.onStart();
            doWork();
            if (listener != null) listener.onFinish();
        }
        catch (Exception ex)
        {
            if (listener != null) listener.onError(ex);
        }
    }
    
    protected void doWork()
    {
    }
    
    public final void setListener(TaskListener l)
    {
        listener = l;
    }
}
