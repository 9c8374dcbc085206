package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Start-up check run by ColoJumpMain before the game starts: the game can run only when its first
 * data file, /res0.dat, can be opened from the MIDlet's JAR.
 */
public class Checker
{
	/**
	 * Returns 0 when /res0.dat opens, so the game starts, and 1 when it does not, so the MIDlet
	 * destroys itself.
	 */
	public static int check(MIDlet midlet)
	{
		InputStream stream = midlet.getClass().getResourceAsStream("/res0.dat");
		if (stream == null)
		{
			return 1;
		}

		try
		{
			stream.close();
		}
		catch (Exception e)
		{
		}

		return 0;
	}
}
