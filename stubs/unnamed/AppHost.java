package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the portal's service (its game menu and sign-in), which cannot be had here. It
 * opens no network: the menu offers the commands whose work the game's files hold, and a sign-in
 * is kept only in the local record store, through SaveRecordThread.
 */
public final class AppHost implements Runnable, CommandListener
{
    private final Display display;
    private final Vector commands = new Vector();
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command back = new Command("Back", Command.BACK, 2);
    // The portal knows the game by this key; nothing here sends it anywhere.
    private String key;
    private WRAPPER wrapper;
    private MenuCanvas menu;
    private TextField name;
    private TextField password;
    
    public AppHost(MIDlet midlet)
    {
        display = Display.getDisplay(midlet);
    }
    
    public void setKey(String key)
    {
        this.key = key;
    }
    
    public void attach(WRAPPER wrapper)
    {
        this.wrapper = wrapper;
    }
    
    /**
     * One task a command, each adding its command when it finishes; then the menu shows the
     * commands added.
     */
    public void execute()
    {
        MenuCommand[] offered = {
            new MenuCommand("cmd:start", "Start", Command.SCREEN, 1),
            new MenuCommand("cmd:login", "Sign in", Command.SCREEN, 2),
            new MenuCommand("cmd:exit", "Exit", Command.EXIT, 3)
        };
        for (int i = 0; i < offered.length; i++)
        {
            Task task = new Task(this);
            task.setListener(new ChainedListener(this, new CommandAdder(this, offered[i])));
            task.run();
        }
        MenuCommand[] items = new MenuCommand[commands.size()];
        commands.copyInto(items);
        menu = new MenuCanvas(this, items);
        display.setCurrent(menu);
    }
    
    public void executeAsync()
    {
        new Thread(this).start();
    }
    
    public void run()
    {
        execute();
    }
    
    public void addCommand(Command command)
    {
        commands.addElement(command);
    }
    
    public void reportError(Exception ex)
    {
        showError(ex);
    }
    
    public void showBusy()
    {
        Form busy = new Form("Please wait");
        busy.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(busy);
    }
    
    /**
     * Back to the menu once there is one; before that the busy screen stays until execute shows
     * the menu.
     */
    public void hideBusy()
    {
        if (menu != null) display.setCurrent(menu);
    }
    
    public void showError(Exception ex)
    {
        Alert alert = new Alert("Error", ex.toString(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        if (menu != null) display.setCurrent(alert, menu);
        else display.setCurrent(alert);
    }
    
    public void runCommand(MenuCommand command)
    {
        String action = command.getAction();
        if ("cmd:start".equals(action))
        {
            wrapper.retryStart();
        }
        else if ("cmd:login".equals(action))
        {
            Form form = new Form("Sign in");
            name = new TextField("Name", "", 32, TextField.ANY);
            password = new TextField("Password", "", 32, TextField.PASSWORD);
            form.append(name);
            form.append(password);
            form.addCommand(ok);
            form.addCommand(back);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        else if ("cmd:exit".equals(action))
        {
            wrapper.exitApp();
        }
    }
    
    /**
     * OK keeps the name and password (session flag "1") on a task of its own; Back returns to the
     * menu.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c != ok)
        {
            display.setCurrent(menu);
            return;
        }
        final String user = name.getString();
        final String pass = password.getString();
        Task task = new Task(this)
        {
            protected void doWork()
            {
                SaveRecordThread save = new SaveRecordThread(SaveData.STORE, null, user, pass, "1", null, null, null);
                save.start();
                try { save.join(); }
                catch (InterruptedException ex) { /* ignore */ }
                if (save.getError() != null) throw new RuntimeException(save.getError().toString());
            }
        };
        task.setListener(new ChainedListener(this, null));
        new Thread(task).start();
    }
    
    public static void closeStore(RecordStore rs)
    {
        if (rs == null) return;
        try { rs.closeRecordStore(); }
        catch (Exception ex) { /* ignore */ }
    }
}
