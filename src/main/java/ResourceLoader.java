/*
 * Loads images, numbered strings and raw data streams from the application's resources. Strings
 * are read once on first use into a table indexed by id. Streams opened through openStream are
 * remembered, so release can close them all and drop the string table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The game's images (/images/N.png), texts (/strings.txt: "N=text" lines)
// and raw resources (/raw/N, ids with the top bit set)
public class ResourceLoader {

	private static String[] strings;
	private static final Vector openStreams = new Vector();

	// Image number id; -1 gives null
	public static Image loadImage(int id) {
		if (id == -1)
			return null;
		try {
			return Image.createImage("/images/" + id + ".png");
		} catch (IOException e) {
			// A missing image is turned into an unchecked exception naming its id.
			throw new RuntimeException("Missing image " + id);
		}
	}

	public static String getString(int id) {
		if (strings == null)
			loadStrings();
		// Ids above 255 throw ArrayIndexOutOfBoundsException; ids with no line give null.
		return strings[id];
	}

	// Fills {0}, {1}, ... with args
	public static String format(int id, String[] args) {
		String text = getString(id);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at;
			// Replaces every occurrence of the key: "{0} of {0}" with args {"3"} gives "3 of 3".
			while ((at = text.indexOf(key)) >= 0)
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
		}
		return text;
	}

	public static DataInputStream openStream(int id) throws IOException {
		// The top bit of the id is masked off, so 0x80000005 and 5 open the same file.
		InputStream in = ResourceLoader.class.getResourceAsStream("/raw/" + (id & 0x7fffffff));
		if (in == null)
			throw new IOException("Missing resource " + (id & 0x7fffffff));
		DataInputStream data = new DataInputStream(in);
		// Kept so release can close it if the caller does not.
		openStreams.addElement(data);
		return data;
	}

	// Closes the streams left open and drops the text table
	public static void release() {
		for (int i = 0; i < openStreams.size(); i++) {
			try {
				((InputStream) openStreams.elementAt(i)).close();
			} catch (IOException e) {
			}
		}
		openStreams.removeAllElements();
		// The next getString reads the file again.
		strings = null;
	}

	private static void loadStrings() {
		// Holds ids 0 to 255.
		String[] table = new String[256];
		try {
			InputStreamReader reader = new InputStreamReader(
					ResourceLoader.class.getResourceAsStream("/strings.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if (c == '\n' || c == -1) {
					String text = line.toString();
					int equals = text.indexOf('=');
					// Lines without '=' or starting with it are skipped; the text after the first
					// '=' is kept as it is, without trimming.
					if (equals > 0)
						table[Integer.parseInt(text.substring(0, equals).trim())] = text.substring(equals + 1);
					line.setLength(0);
				} else if (c != '\r')
					line.append((char) c);
			} while (c != -1);
			reader.close();
		} catch (IOException e) {
		}
		// After a read error the lines read so far are kept.
		strings = table;
	}
}
