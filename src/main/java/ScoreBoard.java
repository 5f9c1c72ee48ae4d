import java.io.DataInputStream;
import java.io.DataOutputStream;

// The best entries of each board, best first, kept in the record store
// ("Board0", ...): a name and the values of each entry
public class ScoreBoard {

	private static final int SIZE = 5;
	// The board last read
	private static String[] names;
	private static int[][] entries;

	// Ranks the entry by its first value
	public static void submit(int board, int[] values, String name) {
		load(board);
		int at = 0;
		while (at < entries.length && entries[at][0] >= values[0])
			at++;
		if (at >= SIZE)
			return;
		int count = Math.min(SIZE, entries.length + 1);
		DataOutputStream out = SaveStore.openOutput("Board" + board);
		try {
			out.writeByte(count);
			out.writeByte(values.length);
			for (int i = 0, from = 0; i < count; i++) {
				out.writeUTF(i == at ? name : names[from]);
				int[] row = i == at ? values : entries[from++];
				for (int c = 0; c < values.length; c++)
					out.writeInt(row[c]);
			}
		} catch (Exception e) {
		}
		SaveStore.close();
	}

	private static void load(int board) {
		names = new String[0];
		entries = new int[0][];
		try {
			DataInputStream in = SaveStore.openInput("Board" + board);
			int count = in.readByte();
			int columns = in.readByte();
			names = new String[count];
			entries = new int[count][columns];
			for (int i = 0; i < count; i++) {
				names[i] = in.readUTF();
				for (int c = 0; c < columns; c++)
					entries[i][c] = in.readInt();
			}
		} catch (Exception e) {
		}
		SaveStore.close();
	}

	// The board's entries, one a line, their values through formatValue
	static String text(int board, GameCallbacks game) {
		load(board);
		if (entries.length == 0)
			return ResourceLoader.getString(26);
		String text = "";
		for (int i = 0; i < entries.length; i++) {
			text += (i > 0 ? "\\n" : "") + (i + 1) + ".";
			for (int c = 0; c < entries[i].length; c++)
				text += " " + game.formatValue(board, c, entries[i][c]);
			if (names[i].length() > 0)
				text += " " + names[i];
		}
		return text;
	}
}
