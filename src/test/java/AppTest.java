/*
 * Starts one MIDlet in the emulator for all tests, which run in name order, so each test begins on
 * the screen and board the one before left. Tests lay boards with Phone.board, press keys through
 * keyPressed and read GameCanvas's static fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import javax.microedition.media.Player;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** What the menus and help pages offer, in this order, from the main menu of one MIDlet that the emulator starts for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest extends Phone {
	@BeforeClass
	public static void startApp() {
		start("memory");
	}

	@Test
	public void a_start() {
		shows(App.screens[0]);
		List menu = (List) current();
		assertEquals("New game", menu.getString(0));
		assertEquals("Info", menu.getString(menu.size() - 1));
		assertNotNull(menu.getImage(0));
		// The loading progress bar is full at 27 ticks, as paint divides by 27.
		assertEquals(27, App.canvas.display.ticks);
		assertEquals(Player.STARTED, App.currentPlayer.getState());
	}

	@Test
	public void b_newGame() throws Exception {
		pick("New game");
		shows(App.canvas);
		assertEquals(2, App.canvas.mode);
		assertEquals(32, GameCanvas.tiles);
		board(1, 1);
		key(-7);
		pick("New game");
		// A second New game shows screens[9] instead; yesCommand then deals the level again, 32
		// tiles rather than the 2 just laid.
		shows(App.screens[9]);
		command("backCommand");
		pick("New game");
		command("yesCommand");
		shows(App.canvas);
		assertEquals(32, GameCanvas.tiles);
	}

	@Test
	public void c_hintAndShuffle() {
		// Cells 4 and 5 are the only free match, so the hint removes them and leaves 3 tiles.
		board(5, 5, 7, -1, 9, 9);
		key(Canvas.KEY_NUM7);
		assertEquals(2, GameCanvas.hints);
		assertEquals(3, GameCanvas.tiles);
		// Two stacks, each topped by the other's face: no free pair.
		board(1, -1, 2);
		GameCanvas.board[70] = 2;
		GameCanvas.board[72] = 1;
		GameCanvas.count();
		int time = GameCanvas.time;
		key(Canvas.KEY_NUM7);
		assertEquals(2, GameCanvas.hints);
		key(Canvas.KEY_NUM5);
		assertEquals(4, GameCanvas.tiles);
		// A clock tick may come before the shuffle, so time is checked as at least 30 lower.
		assertTrue(GameCanvas.time <= time - 30);
	}

	@Test
	public void d_continueResumes() {
		// 3 and 4 never pair, so the 4 tiles after Level 1 show the board was resumed, not dealt
		// again.
		board(3, 3, 4, 4);
		key(-7);
		pick("Continue...");
		assertEquals(0, levelSelected());
		pick("Level 1");
		assertEquals(4, GameCanvas.tiles);
	}

	@Test
	public void e_winOpensNextLevelAndPicture() {
		// Key 5 selects cell 0, key 6 moves the cursor to cell 1, and key 5 there clears the last
		// pair.
		board(3, 3);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		assertEquals(3, App.canvas.mode);
		assertEquals(1, GameCanvas.unlockedLevels);
		key(-7);
		pick("Continue...");
		assertEquals(1, levelSelected());
		pick("Level 2");
		assertEquals(62, GameCanvas.tiles);
		// Faces 40 and 39 are both seasons; the left soft key selects like key 5, and this win
		// shows picture 1.
		board(40, 39);
		key(-6);
		key(Canvas.KEY_NUM6);
		key(-6);
		assertEquals(1, App.canvas.picture);
	}

	@Test
	public void f_gallery() {
		// With 2 pictures open, key 3 gives (1 + 2 + 1) % 2 = 0 and key 1 gives (0 + 2 - 1) % 2 =
		// 1.
		key(Canvas.KEY_NUM3);
		assertEquals(0, App.canvas.picture);
		key(Canvas.KEY_NUM1);
		assertEquals(1, App.canvas.picture);
		key(-7);
		pick("Gallery: X-Mas");
		assertEquals(3, App.canvas.mode);
		waitFor(() -> App.canvas.startDelay == 0);
		key(-7);
		assertFalse(App.gameStarted);
		pick("Continue...");
		pick("Level 3");
		// Opened from the level, the gallery's right soft key returns to mode 2.
		key(Canvas.KEY_STAR);
		assertEquals(3, App.canvas.mode);
		key(-7);
		assertEquals(2, App.canvas.mode);
	}

	@Test
	public void g_timeOut() {
		GameCanvas.time = 1;
		// The canvas's thread takes a second off every ten 100 ms frames, so the level ends within
		// about a second.
		waitFor(() -> App.canvas.mode == 4);
		key(Canvas.KEY_NUM5);
		shows(App.screens[0]);
	}

	@Test
	public void h_options() throws Exception {
		pick("Options");
		shows(App.screens[7]);
		Form form = (Form) current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
		((Gauge) form.get(2)).setValue(3);
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		command("backCommand");
		assertFalse(App.musicOn || App.sfxOn || App.backgroundOn);
		assertEquals(3, App.volume);
	}

	@Test
	public void i_help() throws Exception {
		pick("Help");
		for (String page : new String[] { "Description", "Rules", "Gallery", "Controls" }) {
			pick(page);
			waitFor(() -> page.equals(current().getTitle()));
			command("backCommand");
		}
		pick("Rules");
		shows(App.screens[4]);
		// tileImageItem draws 16 pixels a face, so these are rows of 4 and 8 tiles.
		assertEquals(64, ((ImageItem) ((Form) current()).get(1)).getImage().getWidth());
		assertEquals(128, ((ImageItem) ((Form) current()).get(3)).getImage().getWidth());
	}

	@Test
	public void j_info() throws Exception {
		command("backCommand");
		shows(App.screens[2]);
		command("backCommand");
		pick("Info");
		assertEquals(1, App.canvas.mode);
		key(Canvas.KEY_NUM5);
		shows(App.screens[0]);
	}

	@Test
	public void k_freeTiles() {
		board(1, 2, 3);
		assertTrue(GameCanvas.free(0) && GameCanvas.free(2));
		assertFalse(GameCanvas.free(1) || GameCanvas.free(3));
		GameCanvas.board[70] = 4;
		assertFalse(GameCanvas.free(0));
		board(-1, -1, -1, -1, -1, -1, -1, -1, -1, 1);
		assertTrue(GameCanvas.free(9));
	}

	@Test
	public void l_shuffleMovesTheLastTiles() {
		board(1);
		GameCanvas.board[279] = 2;
		// Each shuffle swaps the two tiles with chance one half, so 20 tries all fail about once
		// in a million.
		for (int i = 0; i < 20 && GameCanvas.board[0] == 1; i++) {
			GameCanvas.shuffle();
		}
		assertEquals(2, GameCanvas.board[0]);
		assertEquals(1, GameCanvas.board[279]);
	}

	@Test
	public void m_matchingFaces() {
		// Flowers group by (a + 2) / 4: 34 and 37 both give 9, while 37 and 38 give 9 and 10.
		assertTrue(GameCanvas.match(6, 6) && GameCanvas.match(34, 37) && GameCanvas.match(38, 41));
		assertFalse(GameCanvas.match(6, 7) || GameCanvas.match(33, 34) || GameCanvas.match(37, 38));
	}
}
