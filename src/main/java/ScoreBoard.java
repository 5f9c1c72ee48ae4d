import java.io.DataInputStream;
import java.io.DataOutputStream;

// The best totals of each board, kept in the record store ("Board0", ...)
public class ScoreBoard {

	private static final int SIZE = 5;

	public static void submit(int board, int[] values, String name) {
		int[][] entries = load(board);
		String[] names = loadNames;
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
				int[] row = i == at ? values : entries[from];
				out.writeUTF(i == at ? name : names[from++]);
				for (int c = 0; c < values.length; c++)
					out.writeInt(row[c]);
			}
		} catch (Exception e) {
		}
		SaveStore.close();
	}

	private static String[] loadNames;

	private static int[][] load(int board) {
		int[][] entries = new int[0][];
		loadNames = new String[0];
		try {
			DataInputStream in = SaveStore.openInput("Board" + board);
			int count = in.readByte();
			int columns = in.readByte();
			entries = new int[count][columns];
			loadNames = new String[count];
			for (int i = 0; i < count; i++) {
				loadNames[i] = in.readUTF();
				for (int c = 0; c < columns; c++)
					entries[i][c] = in.readInt();
			}
		} catch (Exception e) {
		}
		SaveStore.close();
		return entries;
	}

	// The board's entries, best first, one a line, through formatValue
	static String text(int board, GameCallbacks game) {
		int[][] entries = load(board);
		if (entries.length == 0)
			return ResourceLoader.getString(26);
		String text = "";
		for (int i = 0; i < entries.length; i++) {
			text += (i > 0 ? "\\n" : "") + (i + 1) + ".";
			for (int c = 0; c < entries[i].length; c++)
				text += " " + game.formatValue(board, c, entries[i][c]);
			if (loadNames[i].length() > 0)
				text += " " + loadNames[i];
		}
		return text;
	}
}
