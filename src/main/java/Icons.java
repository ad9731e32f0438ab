/*
 * Loads the sixteen PNG icons /0.png to /15.png from the classpath root into an array indexed by
 * file number; one missing file fails the whole load.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

// The icons: 0 address, 1 metro, 2 opening hours, 3 place, 4 phone, 5 to 14 the banks in the
// order of the data, 15 the bank choice.
public class Icons {

	public static Image[] load() {
		Image[] images = new Image[16];
		try {
			for (int i = 0; i < images.length; i++)
				images[i] = Image.createImage("/" + i + ".png");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		return images;
	}
}
