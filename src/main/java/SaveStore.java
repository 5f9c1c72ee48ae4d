import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// Settings values, the menu state and streams over the record store
public class SaveStore {

	// The highlighted entry of the list now shown
	public static int selectedIndex;
	// Set when the race was drawn behind a dialog: the next paint draws the whole box
	public static boolean forceRedraw;

	/**
	 * Settings live as one record in the record store of this name.
	 */
	private static final String SETTINGS = "Set";
	private static int[] values;
	private static int menu;
	/**
	 * One flag per main menu entry, so entry must be 0..7.
	 */
	private static boolean[] hidden = new boolean[8];
	private static String outputName;
	private static ByteArrayOutputStream output;
	private static DataOutputStream out;

	public static int getValue(int key) {
		loadValues();
		return values[key];
	}

	public static void setValue(int key, int value) {
		loadValues();
		// An unchanged value writes nothing, so setting the same value again never touches the
		// record store.
		if (values[key] == value)
			return;
		values[key] = value;
		// The whole array is rewritten each time: 16 ints make a 64-byte record.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < values.length; i++)
				data.writeInt(values[i]);
		} catch (IOException e) {
		}
		write(SETTINGS, bytes.toByteArray());
	}

	private static void loadValues() {
		if (values != null)
			return;
		// A missing store or a short record leaves the unread entries at 0, since any read failure
		// is swallowed below.
		values = new int[16];
		try {
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(read(SETTINGS)));
			for (int i = 0; i < values.length; i++)
				values[i] = data.readInt();
		} catch (Exception e) {
		}
	}

	// Hides (1) or shows (0) a main menu entry
	public static void setMode(int entry, int hide) {
		hidden[entry] = hide != 0;
	}

	static boolean isShown(int entry) {
		return !hidden[entry];
	}

	public static int currentMenu() {
		return menu;
	}

	public static void setMenu(int id) {
		menu = id;
	}

	// Leaves the game and shows framework screen id (2 = high scores)
	public static void showScreen(int id) {
		GameMIDlet.instance.showMenu(id);
	}

	// The bytes written go to record store name on close()
	public static DataOutputStream openOutput(String name) {
		// Writes any output still open before it is replaced, so its bytes are kept.
		close();
		outputName = name;
		output = new ByteArrayOutputStream();
		out = new DataOutputStream(output);
		return out;
	}

	// Throws when the record store is missing or empty
	public static DataInputStream openInput(String name) throws IOException {
		// Also writes a pending output first, so it can be read back at once.
		close();
		byte[] data = read(name);
		if (data == null || data.length == 0)
			throw new IOException("No data in " + name);
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void close() {
		// Writes only while an output is open; a second close() writes nothing.
		if (out != null)
			write(outputName, output.toByteArray());
		out = null;
		output = null;
	}

	private static byte[] read(String name) throws IOException {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Only record 1 is used; a store with no records reads as null.
				return store.getNumRecords() == 0 ? null : store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	private static void write(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// The first write adds record 1; later writes replace it.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
