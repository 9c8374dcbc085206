/*
 * Shows an error message on a new form with an Exit command and, when Exit is pressed, empties the
 * form and asks the MIDlet to destroy itself. The form and MIDlet sit in static fields, so show
 * needs a prior construction with a MIDlet, and commandAction acts only on the form the latest
 * show built.
 */
package unnamed;

import com.mellato.ColoJumpMain;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ErrorScreen implements CommandListener {
	private static Form form;
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private static ColoJumpMain midlet;

	private ErrorScreen() {}
	
	//Constructor.
	public ErrorScreen(ColoJumpMain midlet) {
		// Stored statically, so every instance shares the MIDlet passed in last.
		this.midlet = midlet;
	}
	
	public void show(int errorType, String msg)
	{
		form = new Form("Error!");
		form.append(msg);
		
		form.addCommand(exitCommand);
	    form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}
	
	public void commandAction(Command c, Displayable d) {
        if (d.equals(form)) {
        	clearForm();
        	form.removeCommand(exitCommand);
        	if (c.equals(exitCommand)) {
        		try {
        			// Passing false lets the MIDlet refuse by throwing the state change exception
        			// caught below.
        			midlet.destroyApp(false);
        		} catch (javax.microedition.midlet.MIDletStateChangeException e) {
        			// Refused by iMidlet, which shows its ad step first and then closes itself.
        		}
        	}
        } 
	}
	
	private void clearForm() {
	    int size = form.size();
	    for (int i = 0; i < size; i++) {
	    	form.delete(i);
	    }	
	}
	
}// End ErrorScreen class.
