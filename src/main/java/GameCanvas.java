import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * The game's canvas: the loading and Info screens, the levels and the gallery. Its mode is the
 * number show(int) was given: 0 loading, 1 Info, 2 a level, 3 the gallery, 4 time is up, and -1
 * once stopGame has stopped the clock. A board cell is (layer * 7 + row) * 10 + column and holds a
 * tile face, 0 to 41, or -1 when it is empty.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static byte[][] resourceBuffers = new byte[1][];
	public static int loadingStage;
	public static int nextState = -1;
	public static boolean exiting;
	public static boolean hasSavedGame;
	public static int unlockedLevels;
	public static int currentLevel;
	public static boolean levelFinished;
	public static int hints;
	public static int time;
	public static byte[] board = new byte[280];
	public static int tiles;
	public static int pairs;
	public static int cursor;
	public static int selected = -1;
	private static int[] hint = new int[2];
	private static int view = 4;
	private static boolean painted;
	private static Image splash;
	// Icons 0 to 8, the tile sheet at 9 and the level pictures from 10
	private static Image[] images;
	// A level is its time limit in tens of seconds, then the height of each of its 70 cells
	private static byte[] levels;
	private static Random random = new Random();
	public GameDisplay display;
	public int mode;
	public int startDelay;
	public int picture;
	private int pictureX;
	private int pictureY;
	private boolean galleryFromGame;
	private int frames;

	public GameCanvas(Display display) {
		this.display = new GameDisplay(display);
		// Full screen, the soft keys reach keyPressed.
		setFullScreenMode(true);
		splash = Image.createImage(resourceBuffers[0], 0, resourceBuffers[0].length);
	}

	public static final void loadStep() {
		// Stage 1 starts the canvas's thread; stage 2 waits until the loading screen is painted.
		if (loadingStage == 0) {
			new Thread(App.canvas).start();
			loadingStage = 1;
		} else if (painted) {
			loadingStage = 2;
		} else {
			Thread.yield();
		}
	}

	public final void loadResources(DataInputStream dis) throws Exception {
		images = App.app.icons = new Image[16];
		int i = -1;

		while (++i < 17) {
			byte[] data = new byte[dis.readShort()];
			dis.readFully(data);
			if (i < 16) {
				images[i] = Image.createImage(data, 0, data.length);
			} else {
				levels = data;
			}
			display.tick();
		}

		App.loadMusic(dis);
	}

	public static final void saveGame(DataOutputStream dos) throws IOException {
		dos.writeByte(unlockedLevels);
		dos.writeByte(currentLevel);
		dos.writeBoolean(levelFinished);
		dos.writeByte(hints);
		dos.writeShort(time);
		dos.write(board);
	}

	public static final void loadState(DataInputStream dis) throws IOException {
		unlockedLevels = dis.readByte();
		currentLevel = dis.readByte();
		levelFinished = dis.readBoolean();
		hints = dis.readByte();
		time = dis.readShort();
		dis.readFully(board);
		hasSavedGame = true;
	}

	public static final void resetGame() {
		// The opened levels and pictures are closed again.
		unlockedLevels = currentLevel = 0;
		levelFinished = false;
	}

	public static final void setView(int view) {
		// The view is how far, 1 to 4 pixels, each layer is drawn up and left of the one below.
		GameCanvas.view = view;
	}

	public static final ImageItem tileImageItem(byte[] faces) {
		Image image = Image.createImage(faces.length * 16, 20);
		Graphics g = image.getGraphics();
		int i = faces.length;

		while (--i >= 0) {
			g.drawRegion(images[9], faces[i] * 16, 0, 16, 20, 0, i * 16, 0, Graphics.TOP | Graphics.LEFT);
		}

		return new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT, null);
	}

	public final void show(int mode) {
		display.show(this);
		this.mode = mode;
		repaint();
	}

	public final void stopGame() {
		mode = -1;
	}

	public final void setAction(int action) {
		// The main menu's Gallery entry comes as action 0, or as action 2 with App.gameStarted set.
		if (action == 0 || App.gameStarted) {
			openGallery(0, false);
			return;
		}

		// Action 3 resumes the board, unless its time ran out; action 2 deals the level afresh.
		if (action == 2 || time <= 0) {
			int level = currentLevel * 71;
			int face = 0;
			int n = 0;
			time = levels[level] * 10;
			hints = 3;
			selected = -1;

			for (int i = 0; i < 280; i++) {
				board[i] = -1;
				if (i / 70 < levels[level + 1 + i % 70]) {
					// Every second tile is the partner of the one before: the same face, or the
					// other flower or season of its couple.
					board[i] = (byte) (face = n++ % 2 == 0 ? random.nextInt(42) : face < 34 ? face : face ^ 1);
				}
			}

			shuffle();
		}

		hasSavedGame = true;
		App.app.clearScreens();
		count();
		show(2);
	}

	static final void shuffle() {
		// Each tile swaps its face with one of the tiles before it, or with itself.
		int[] cells = new int[280];
		int n = 0;

		for (int i = 0; i < 280; i++) {
			if (board[i] >= 0) {
				cells[n] = i;
				int j = cells[random.nextInt(++n)];
				byte face = board[i];
				board[i] = board[j];
				board[j] = face;
			}
		}
	}

	static final boolean match(int a, int b) {
		// Flowers are 34 to 37 and seasons 38 to 41.
		return a == b || a > 33 && b > 33 && (a + 2) / 4 == (b + 2) / 4;
	}

	static final boolean free(int i) {
		// Free is nothing on top, and the left or the right side open.
		int x = i % 10;
		return board[i] >= 0 && (i >= 210 || board[i + 70] < 0) && (x == 0 || board[i - 1] < 0 || x == 9 || board[i + 1] < 0);
	}

	static final void count() {
		tiles = pairs = 0;

		for (int i = 0; i < 280; i++) {
			if (board[i] >= 0) {
				tiles++;
			}
			if (free(i)) {
				for (int j = i + 1; j < 280; j++) {
					if (free(j) && match(board[i], board[j])) {
						pairs++;
						hint[0] = i;
						hint[1] = j;
					}
				}
			}
		}
	}

	private static int top() {
		// The highest tile on the cursor's cell, or -1
		int i = 210 + cursor;
		while (i >= 0 && board[i] < 0) {
			i -= 70;
		}
		return i;
	}

	private void remove(int a, int b) {
		board[a] = board[b] = -1;
		selected = -1;
		count();
		App.playTrack(2);
		if (tiles == 0) {
			// A won level opens the next level and its own picture, shown at once.
			levelFinished = true;
			unlockedLevels = Math.max(unlockedLevels, currentLevel + 1);
			App.playTrack(6);
			openGallery(currentLevel, false);
		}
	}

	private void select() {
		int i = top();
		if (pairs == 0) {
			// With no free pair left, selecting shuffles the tiles for 30 seconds of the time.
			shuffle();
			time -= 30;
			count();
			App.playTrack(5);
		} else if (i < 0 || !free(i)) {
			App.playTrack(3);
		} else if (selected >= 0 && selected != i && match(board[i], board[selected])) {
			remove(i, selected);
		} else {
			selected = i;
			App.playTrack(1);
		}
	}

	private void openGallery(int picture, boolean fromGame) {
		this.picture = picture;
		galleryFromGame = fromGame;
		pictureX = pictureY = 0;
		show(3);
	}

	protected final void keyPressed(int key) {
		// Keys 2, 4, 6, 8 and 5 act as the joystick; -6 and -7 are the left and right soft keys.
		int digit = "24685".indexOf(key);
		int action = digit >= 0 ? new int[] { UP, LEFT, RIGHT, DOWN, FIRE }[digit] : getGameAction(key);
		int dx = action == LEFT ? -1 : action == RIGHT ? 1 : 0;
		int dy = action == UP ? -1 : action == DOWN ? 1 : 0;

		if (startDelay > 0 || mode == 0) {
			return;
		} else if (key == KEY_POUND) {
			App.exitApp();
		} else if (key == KEY_NUM0) {
			App.toggleSound();
		} else if (mode == 2) {
			if (key == -7) {
				stopGame();
				App.app.showMainMenu();
			} else if (action == FIRE || key == -6) {
				select();
			} else if (key == KEY_NUM1) {
				setView(view % 4 + 1);
			} else if (key == KEY_NUM7 && hints > 0 && pairs > 0) {
				hints--;
				remove(hint[0], hint[1]);
			} else if (key == KEY_STAR) {
				openGallery(0, true);
			} else {
				cursor = (cursor / 10 + dy + 7) % 7 * 10 + (cursor % 10 + dx + 10) % 10;
			}
		} else if (mode == 3) {
			int n = Math.max(unlockedLevels, 1);
			picture = (picture + n + (key == KEY_NUM3 ? 1 : key == KEY_NUM1 ? -1 : 0)) % n;
			pictureX += dx * 8;
			pictureY += dy * 8;
			if (key == -7 && galleryFromGame) {
				show(2);
			} else if (key == -7) {
				App.gameStarted = false;
				App.app.showMainMenu();
			}
		} else {
			// Info and "Time is up" go back to the main menu on any key.
			App.app.showMainMenu();
		}

		repaint();
	}

	public final void run() {
		try {
			while (!exiting) {
				if (nextState == 0) {
					nextState = -1;
					App.app.showMainMenu();
				}
				if (startDelay > 0) {
					startDelay--;
				}
				// The clock of a level counts whole seconds, ten frames each.
				if (mode == 2 && ++frames % 10 == 0 && --time <= 0) {
					App.playTrack(7);
					show(4);
				}
				repaint();
				Thread.sleep(100);
			}
		} catch (Throwable t) {
			App.exitOnError();
		}
	}

	private static void draw(Graphics g, int i, int color) {
		int z = i / 70 * view;
		int x = 12 + i % 10 * 16 - z;
		int y = 14 + i / 10 % 7 * 20 - z;
		if (color < 0) {
			g.drawRegion(images[9], board[i] * 16, 0, 16, 20, 0, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(color);
			g.drawRect(x, y, 15, 19);
		}
	}

	protected final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		painted = true;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		// The loading picture is also the Info screen's, and a level's background when it is on.
		if (mode < 2 || mode == 2 && App.backgroundOn) {
			g.drawImage(splash, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0);

		if (mode == 0) {
			g.fillRect(8, h - 12, (w - 16) * display.ticks / 27, 6);
		} else if (mode == 1) {
			g.drawString("Tile solitaire for MIDP 2.0", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Any key: back", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 2) {
			for (int i = 0; i < 280; i++) {
				if (board[i] >= 0) {
					draw(g, i, -1);
				}
			}
			int i = top();
			draw(g, i < 0 ? cursor : i, 0x0000FF);
			if (selected >= 0) {
				draw(g, selected, 0xFF0000);
			}
			g.setColor(0);
			g.drawString((pairs > 0 ? "Pairs " + pairs : "5: Shuffle") + "  Hints " + hints + "  " + time + "s", w - 2, h,
					Graphics.BOTTOM | Graphics.RIGHT);
		} else if (mode == 3 && unlockedLevels > 0) {
			g.drawImage(images[10 + picture], w / 2 + pictureX, h / 2 + pictureY, Graphics.HCENTER | Graphics.VCENTER);
			g.drawString(picture + 1 + "/" + unlockedLevels, w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			g.drawString(mode == 3 ? "No pictures yet" : "Time is up", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
