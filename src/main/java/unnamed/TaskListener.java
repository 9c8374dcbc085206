/*
 * Callbacks a Task sends: start, finish, or the exception that stopped it.
 */
package unnamed;

interface TaskListener
{
    void onStart();
    
    void onFinish();
    
    void onError(Exception ex);
}
