import javax.microedition.lcdui.Canvas;

// Drives the list or text screen that TextDialog shows
public class MenuHandler {

	private static int kind;
	private static int count;

	// kind 0: a list of count entries; kind 1: a text screen
	public static void setup(int kind, int count, Object extra) {
		MenuHandler.kind = kind;
		MenuHandler.count = count;
		SaveStore.selectedIndex = 0;
	}

	// Up and down move the highlight of a list, or the page of a text screen
	public static void keyPressed(int keyCode, int gameAction) {
		int move = 0;
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
			move = -1;
		else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
			move = 1;
		if (kind == 1)
			TextDialog.move(move);
		else
			SaveStore.selectedIndex = Math.max(0, Math.min(count - 1, SaveStore.selectedIndex + move));
	}

	// Keeps the highlighted entry of a list on screen
	public static void update(int elapsed, int now) {
		if (kind == 0)
			TextDialog.scrollTo(SaveStore.selectedIndex);
	}

	// Makes id the current menu of the list the game builds next
	public static void setReturn(int id) {
		SaveStore.setMenu(id);
	}

	// 1 starts a race, 2 goes back to the main menu
	public static void perform(int action) {
		GameMIDlet.instance.perform(action);
	}
}
