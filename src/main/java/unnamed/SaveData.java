package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The sign-in record store. SaveRecordThread writes one field a record, in fixed slots from 1 to
 * 7: 2 is the name, 3 the password and 4 the session flag, which make the profile.
 */
final class SaveData
{
    static final String STORE = "profile";
    
    /**
     * Returns the name, password and session flag, or null when nobody has signed in: no store,
     * or an empty name.
     */
    public static String[] getProfile()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(STORE, false);
            String[] profile = new String[3];
            for (int i = 0; i < 3; i++)
            {
                byte[] data = rs.getRecord(2 + i);
                profile[i] = data == null ? "" : new String(data, "UTF-8");
            }
            return profile[0].length() == 0 ? null : profile;
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            AppHost.closeStore(rs);
        }
    }
    
    /**
     * A null value is written as an empty record.
     */
    public static void writeField(RecordStore rs, int slot, String value) throws RecordStoreException, UnsupportedEncodingException
    {
        writeField(rs, slot, value == null ? null : value.getBytes("UTF-8"));
    }
    
    /**
     * Empty records are added up to the slot first, so that each field keeps its own record id.
     */
    public static void writeField(RecordStore rs, int slot, byte[] data) throws RecordStoreException
    {
        while (rs.getNextRecordID() <= slot)
        {
            rs.addRecord(null, 0, 0);
        }
        if (data == null) data = new byte[0];
        rs.setRecord(slot, data, 0, data.length);
    }
}
