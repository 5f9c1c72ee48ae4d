/*
 * Draws one overlay at a time in static state: a coloured box over the race, a titled list of
 * entries, or a titled text screen. Callers open one with open, createMenu or createText (which
 * sets the area), then fill it with setItem or setText, and paint draws it each frame. Text is
 * wrapped to the width and cut into pages that move steps through. Lists scroll so the entry at
 * SaveStore.selectedIndex stays in the rows shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Dialog boxes over the race, titled lists and text screens, and text layout
public class TextDialog {

	// The last open box, kept so that the game can open it again
	public static boolean visible;
	/**
	 * Set only by open; setText stores the box's text in lastText.
	 */
	public static int lastX, lastY, lastWidth, lastHeight, lastColor, lastMode;
	public static String lastText;

	/**
	 * Values of shown; 0 means nothing is shown.
	 */
	private static final int BOX = 1, MENU = 2, TEXT = 3;
	private static final int BACKGROUND = 0x8e0606, HIGHLIGHT = 0xffcc00, DISABLED = 0x969696;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private static int shown;
	private static int x, y, width, height, color;
	/**
	 * Set when the box's area or text changes, so paint fills its background again.
	 */
	private static boolean changed;
	private static String title;
	private static String[] labels;
	private static Image[] icons;
	private static int[] styles;
	/**
	 * top is the first list entry drawn, rows how many fit, rowHeight the tallest row needed.
	 */
	private static int top, rows, rowHeight;
	private static String[][] pages;
	private static int page;

	// Lines that fit width, broken at spaces and at the marker \n
	public static String[] wrap(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			// The marker is the two characters backslash and n, not a newline character.
			int end = text.indexOf("\\n", start);
			String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
			String line = "";
			int from = 0;
			// The <= lets the last word, after the final space, be taken.
			while (from <= paragraph.length()) {
				int space = paragraph.indexOf(' ', from);
				if (space < 0)
					space = paragraph.length();
				String word = paragraph.substring(from, space);
				from = space + 1;
				String longer = line.length() == 0 ? word : line + " " + word;
				// A single word wider than width is never split; it goes on a line of its own.
				if (line.length() > 0 && font.stringWidth(longer) > width) {
					lines.addElement(line);
					line = word;
				} else
					line = longer;
			}
			lines.addElement(line);
			if (end < 0)
				break;
			// Skips both characters of the marker.
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Wrapped lines cut into pages of height pixels
	public static String[][] paginate(String text, int height, int width, Font font) {
		String[] lines = wrap(text, width, font);
		// At least one line per page, even when height is smaller than a line.
		int perPage = Math.max(1, height / font.getHeight());
		// Rounds up: 11 lines at 4 a page give 3 pages of 4, 4 and 3 lines. wrap gives at least
		// one line, so there is always a page.
		String[][] result = new String[(lines.length + perPage - 1) / perPage][];
		for (int p = 0; p < result.length; p++) {
			int count = Math.min(perPage, lines.length - p * perPage);
			result[p] = new String[count];
			System.arraycopy(lines, p * perPage, result[p], 0, count);
		}
		return result;
	}

	// A box of colour 0xRRGGBB over the race; setText gives its text
	public static void open(int x, int y, int w, int h, int color, int mode, Object extra) {
		place(x, y, w, h);
		TextDialog.color = color;
		shown = BOX;
		visible = true;
		lastX = x;
		lastY = y;
		lastWidth = w;
		lastHeight = h;
		lastColor = color;
		lastMode = mode;
		// No text until setText is called; paint draws only the box.
		pages = null;
	}

	public static void createMenu(int count, Image image, String title, int kind, int x, int y, int w, int h,
			Object extra) {
		place(x, y, w, h);
		shown = MENU;
		TextDialog.title = title;
		labels = new String[count];
		icons = new Image[count];
		styles = new int[count];
		top = 0;
		// Reset so fitRows starts from the font height and grows only for taller icons.
		rowHeight = 0;
		fitRows(font.getHeight() + 2);
	}

	// Style 2: disabled, drawn greyed
	public static void setItem(int i, Image icon, String label, int style) {
		icons[i] = icon;
		labels[i] = label;
		styles[i] = style;
		// A taller icon raises rowHeight, so fewer rows fit.
		if (icon != null)
			fitRows(icon.getHeight() + 2);
	}

	// Rows at least minimum high, as many as fit between the title and the soft keys
	private static void fitRows(int minimum) {
		rowHeight = Math.max(rowHeight, minimum);
		// With height 200, a title of 20 and a 14-pixel font, rows of 16 give (200 - 20 - 14) / 16
		// = 10 rows.
		rows = Math.max(1, (height - titleHeight() - font.getHeight()) / rowHeight);
	}

	public static void createText(Image image, String title, int kind, int x, int y, int w, int h, Object extra) {
		place(x, y, w, h);
		shown = TEXT;
		TextDialog.title = title;
		pages = null;
	}

	public static void setText(String text) {
		if (shown == BOX) {
			lastText = text;
			// A box has no title; its pages leave 8 pixels of margin plus one line at the bottom.
			pages = paginate(text, height - 8 - font.getHeight(), width - 8, font);
		} else
			pages = paginate(text, height - titleHeight() - 2 * font.getHeight(), width - 8, font);
		page = 0;
		changed = true;
	}

	// -1 previous page, 0 stay (redraw), 1 next page
	public static void move(int direction) {
		if (pages != null)
			page = Math.max(0, Math.min(pages.length - 1, page + direction));
		changed = true;
	}

	public static boolean isLastPage() {
		// True when there is no text, so callers treat an empty screen as already at its end.
		return pages == null || page >= pages.length - 1;
	}

	public static void close() {
		visible = false;
		// Lists and text screens stay drawn; only a box is removed.
		if (shown == BOX)
			shown = 0;
	}

	// Brings entry index into the rows shown
	static void scrollTo(int index) {
		// With 5 rows, top 0 and index 7, top becomes 3, so entries 3 to 7 are drawn.
		if (index < top)
			top = index;
		if (index >= top + rows)
			top = index - rows + 1;
	}

	public static void paint(Graphics g) {
		g.setClip(x, y, width, height);
		if (shown == BOX) {
			// The box background is filled only when it changed or SaveStore asks for it; the page
			// text is drawn every frame.
			if (changed || SaveStore.forceRedraw) {
				g.setColor(color);
				g.fillRect(x, y, width, height);
				g.setColor(0xffffff);
				g.drawRect(x, y, width - 1, height - 1);
			}
			changed = false;
			// Both flags are cleared after drawing, whether or not they were set.
			SaveStore.forceRedraw = false;
			drawPage(g, y + 4, y + 6, y + height - 2);
		} else if (shown != 0) {
			g.setColor(BACKGROUND);
			g.fillRect(x, y, width, height);
			g.setFont(titleFont);
			g.setColor(0xffffff);
			g.drawString(title, x + width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
			if (shown == TEXT)
				drawPage(g, y + titleHeight(), y + titleHeight(), y + height - font.getHeight());
			else
				drawList(g);
		}
		// Restores the full-screen clip, so CommandBar and the game draw outside the dialog.
		g.setClip(0, 0, GameMIDlet.instance.screenWidth, GameMIDlet.instance.screenHeight);
	}

	private static void drawPage(Graphics g, int lineY, int top, int bottom) {
		if (pages == null || pages.length == 0)
			return;
		g.setFont(font);
		g.setColor(0xffffff);
		String[] lines = pages[page];
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x + 4, lineY, Graphics.LEFT | Graphics.TOP);
			lineY += font.getHeight();
		}
		// Arrows show above or below when there are earlier or later pages.
		drawArrows(g, page > 0, !isLastPage(), top, bottom);
	}

	private static void drawList(Graphics g) {
		g.setFont(font);
		int rowY = y + titleHeight();
		// Draws only the rows from top that fit.
		for (int i = top; i < labels.length && i < top + rows; i++) {
			if (i == SaveStore.selectedIndex) {
				g.setColor(HIGHLIGHT);
				g.fillRect(x + 2, rowY, width - 4, rowHeight);
			}
			int textX = x + 6;
			if (icons[i] != null) {
				g.drawImage(icons[i], textX, rowY + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				textX += icons[i].getWidth() + 3;
			}
			// Disabled entries are grey even when highlighted; the highlighted one is black on the
			// highlight colour.
			g.setColor(styles[i] == 2 ? DISABLED : i == SaveStore.selectedIndex ? 0 : 0xffffff);
			if (labels[i] != null)
				g.drawString(labels[i], textX, rowY + 1, Graphics.LEFT | Graphics.TOP);
			rowY += rowHeight;
		}
		drawArrows(g, top > 0, top + rows < labels.length, y + titleHeight(), y + height - font.getHeight());
	}

	// Small triangles telling that there is more above or below
	private static void drawArrows(Graphics g, boolean up, boolean down, int top, int bottom) {
		int mid = x + width / 2;
		g.setColor(0xffffff);
		if (up)
			g.fillTriangle(mid - 4, top - 1, mid + 4, top - 1, mid, top - 5);
		if (down)
			g.fillTriangle(mid - 4, bottom - 5, mid + 4, bottom - 5, mid, bottom - 1);
	}

	private static void place(int x, int y, int w, int h) {
		TextDialog.x = x;
		TextDialog.y = y;
		// A negative size means the whole screen.
		width = w < 0 ? GameMIDlet.instance.screenWidth : w;
		height = h < 0 ? GameMIDlet.instance.screenHeight : h;
		changed = true;
	}

	private static int titleHeight() {
		// A box has no title, so its text starts at the top margin.
		return shown == BOX ? 0 : titleFont.getHeight() + 6;
	}
}
