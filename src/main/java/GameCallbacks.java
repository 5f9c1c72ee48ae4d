import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// The members the framework calls on the game while the game has the screen
public interface GameCallbacks {

	// Called each time the framework hands the screen to the game;
	// SaveStore.currentMenu() tells why (13, 16, 17 or 19)
	void init();

	void update(int elapsed, int now);

	void paint(Graphics g, boolean full);

	void performPending();

	void keyPressed(int keyCode, int gameAction);

	void keyReleased(int keyCode, int gameAction);

	void commandPressed(Command c);

	// Pairs of game actions: the first is handed on as the second
	int[][] getKeyMap();

	String formatValue(int board, int column, int value);
}
