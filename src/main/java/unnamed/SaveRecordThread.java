/*
 * Background thread that writes the login fields, score, level and a byte payload into a named
 * record store as fields 1 to 7 through SaveData.writeField. It writes nothing when sessionFlag is
 * "0". Any exception is kept for getError, which the caller reads after the thread ends, and the
 * store is passed to AppHost.closeStore whether the writes worked or not.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class SaveRecordThread extends Thread
{
    private String storeName;
    private String url;
    String userName;
    String password;
    String sessionFlag;
    String score;
    String level;
    byte[] payload;
    private Exception error;
    
    public SaveRecordThread(String storeName, String url, String userName, String password, String sessionFlag, String score, String level, byte[] data)
    {
        this.storeName = storeName;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.sessionFlag = sessionFlag;
        this.score = score;
        this.level = level;
        payload = data;
    }
    
    public final void run()
    {
        if ("0".equals(sessionFlag)) return;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            // Lets other threads run after the store opens and again before the payload is
            // written.
            Thread.yield();
            SaveData.writeField(rs, 1, url);
            SaveData.writeField(rs, 2, userName);
            SaveData.writeField(rs, 3, password);
            SaveData.writeField(rs, 4, sessionFlag);
            SaveData.writeField(rs, 5, score);
            SaveData.writeField(rs, 6, level);
            Thread.yield();
            SaveData.writeField(rs, 7, payload);
            // Drops the reference once written, so the array can be garbage collected while the
            // thread object lives on.
            payload = null;
        }
        catch (Exception ex)
        {
            // run cannot throw checked exceptions, so the failure is stored; getError stays null
            // when every write succeeded.
            error = ex;
        }
        finally
        {
            AppHost.closeStore(rs);
        }
    }
    
    public final Exception getError()
    {
        return error;
    }
}
