// A moving thing of the race. Positions are world units << 8; a pixel is
// 366 / 256 world units across and 427 / 256 up. Velocities move the
// position by vel * ms / 65536, accelerations change the velocity per ms.
public class GameSprite {

	public int type, state, timer, layer, width, height;
	public boolean active = true;
	public int posX, posY, velX, velY, accX, accY;

	public GameSprite(int type) {
		this.type = type;
	}

	public int getX() {
		return posX >> 8;
	}

	public int getY() {
		return posY >> 8;
	}

	public void setPosition(int x, int y) {
		posX = x << 8;
		posY = y << 8;
	}

	public int getPixelX() {
		return getX() * 256 / 366;
	}

	public int getPixelY() {
		return getY() * 256 / 427;
	}

	public void setPixelPosition(int px, int py) {
		setPosition(px * 366 / 256, py * 427 / 256);
	}

	// scroll: 6/7 of the camera's move this frame in 1/512 pixel; clouds
	// (type 2) drift with the sky by it
	public void update(int elapsed, int scroll) {
		timer += elapsed;
		velX += accX * elapsed;
		velY += accY * elapsed;
		posX += (int) ((long) velX * elapsed / 65536);
		posY += (int) ((long) velY * elapsed / 65536);
		if (type == 2)
			posX += scroll * 366 / 512;
	}
}
