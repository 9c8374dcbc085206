package unnamed;

import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** WRAPPER's Exit (WRAPPER.exitApp) closes the MIDlet from the portal menu. */
public class WrapperExitTest
{
	@Test
	public void exitClosesTheMidlet()
	{
		WrapperTest.startToMenu();
		MIDlet wrapper = MIDletBridge.getCurrentMIDlet();
		WrapperTest.choose((MenuCanvas) Harness.current(), "Exit");
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(wrapper));
	}
}
