/*
 * Keeps the commands the soft keys can press, each with an optional icon, and draws them at the
 * bottom corners of the screen. The newest OK-type command is drawn at the left corner and the
 * newest BACK-type command at the right, as an icon if it has one and otherwise as a white label
 * on a black box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The commands the soft keys press: the left one presses the OK-type
// command, the right one the BACK-type command
public class CommandBar {

	/**
	 * Parallel to icons: the icon of commands[i] is icons[i], so every add and remove changes both
	 * vectors at the same index.
	 */
	private static final Vector commands = new Vector();
	private static final Vector icons = new Vector();

	public static void add(Command command, Image icon) {
		// Dropping the command first keeps each command in the vector once and moves a re-added
		// command to the end, where find sees it first.
		remove(command);
		commands.addElement(command);
		icons.addElement(icon);
	}

	public static void remove(Command command) {
		int i = commands.indexOf(command);
		if (i >= 0) {
			commands.removeElementAt(i);
			icons.removeElementAt(i);
		}
	}

	static void clear() {
		commands.removeAllElements();
		icons.removeAllElements();
	}

	// The newest command of the type, or null
	static Command find(int type) {
		// Walks from the end, so the latest added command of the type wins.
		for (int i = commands.size() - 1; i >= 0; i--) {
			Command c = (Command) commands.elementAt(i);
			if (c != null && c.getCommandType() == type)
				return c;
		}
		return null;
	}

	static void paint(Graphics g, int width, int height) {
		g.setClip(0, 0, width, height);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		Command[] shown = { find(Command.OK), find(Command.BACK) };
		for (int i = 0; i < 2; i++) {
			// find returns null when no command of the type exists, and indexOf(null) gives -1
			// here, so that corner stays empty.
			int at = commands.indexOf(shown[i]);
			if (at < 0)
				continue;
			Image icon = (Image) icons.elementAt(at);
			if (icon != null) {
				g.drawImage(icon, i == 0 ? 1 : width - 1, height - 1, Graphics.BOTTOM
						| (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
				continue;
			}
			String label = shown[i].getLabel();
			// Two pixels of padding each side: a 30-pixel label gives a 34-pixel box, which on the
			// right starts at width - 34.
			int w = font.stringWidth(label) + 4;
			int x = i == 0 ? 0 : width - w;
			g.setColor(0);
			g.fillRect(x, height - font.getHeight(), w, font.getHeight());
			g.setColor(0xffffff);
			g.drawString(label, x + 2, height, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
}
