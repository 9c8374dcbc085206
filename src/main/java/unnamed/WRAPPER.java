package unnamed;

import com.mellato.ColoJumpMain;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends ColoJumpMain
{
    private boolean started;
    private static boolean checkPending = false;
    private Displayable savedScreen;
    
    /**
     * Only a WRAPPER goes through the host, and here it runs synchronously; any other MIDlet is
     * destroyed at once.
     */
    public static void launch(MIDlet midlet)
    {
        if (midlet instanceof WRAPPER)
        {
            checkPending = true;
            AppHost host = new AppHost(midlet);
            host.setKey("YOUR_APP_ID");
            host.attach((WRAPPER)midlet);
            host.execute();
        }
        else
        {
            midlet.notifyDestroyed();
        }
    }
    
    public final void exitApp()
    {
        checkPending = false;
        notifyDestroyed();
    }
    
    /**
     * The first call keeps the game's canvas, the screen that ColoJumpMain's constructor made
     * current (Display.getCurrent gives it only once it has been shown), and starts the host
     * asynchronously. Later calls resume only once checkPending has been cleared.
     */
    public void startApp()
    {
        if (started)
        {
            if (!checkPending)
            {
                if (savedScreen != null) Display.getDisplay(this).setCurrent(savedScreen);
                super.startApp();
            }
        }
        else
        {
            checkPending = true;
            started = true;
            savedScreen = canvas;
            AppHost host = new AppHost(this);
            host.setKey("YOUR_APP_ID");
            host.attach(this);
            host.executeAsync();
        }
    }
    
    public final void retryStart()
    {
        // Cleared first so that the startApp call below takes the resume path. Its exceptions come
        // back as an Error that carries only the message.
        checkPending = false;
        try
        {
            startApp();
        }
        catch (Exception ex)
        {
            throw new Error(ex.getMessage());
        }
    }
}
