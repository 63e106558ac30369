/*
 * Runs the game's MIDlet lifecycle, menus, option screens and sound. startApp decodes an optional
 * online link, opens the bundled resource stream and starts a thread whose run method finishes
 * loading, builds the menu lists and commands, and restores settings and any saved game from the
 * record store; later run calls only apply a pending list selection or refresh the option choices.
 * commandAction moves through the menus using an integer state taken from the main-menu selection,
 * with bit 256 marking a pending confirmation, and hands game starts to GameCanvas. Settings are
 * written on pause, destroy and exit in the order run reads them, and music and effects share one
 * current Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener, Runnable {
	public static final String[] onOff = { "On", "Off" };
	public static App app;
	public static GameCanvas canvas;
	/**
	 * Menu state: the main-menu case number from commandAction, with bit 256 added while a
	 * confirmation form is showing (for example 1 becomes 257).
	 */
	private int state;
	private int menuIndex;
	public Image[] icons;
	private Command selectCommand;
	private Command quitCommand;
	private Command backCommand;
	private Command yesCommand;
	public static boolean mainMenuShown;
	private static ChoiceGroup musicChoice;
	private static ChoiceGroup sfxChoice;
	private static ChoiceGroup backgroundChoice;
	private static Gauge volumeGauge;
	public static boolean initialized = false;
	/**
	 * Slots 0 to 2 hold the main-menu, level and help lists, 3 to 6 the help pages, 7 the options
	 * form and 9 the new-game confirmation.
	 */
	public static Screen[] screens = new Screen[11];
	public static boolean backgroundOn = true;
	private static ImageItem levelTiles;
	private static ImageItem flowerTiles;
	public static int maxTracks;
	public static DataInputStream resources;
	public static String url;
	public static boolean openUrlOnExit;
	public static boolean onlineEnabled;
	/**
	 * Last help topic opened, so returning to the help list reselects it.
	 */
	private int lastIndex;
	public static boolean newGameConfirm = false;
	public static boolean gameStarted = false;
	/**
	 * Selection that run applies to pendingList on a separate thread; pendingList is null when run
	 * should refresh the option choices instead.
	 */
	public static int pendingIndex;
	public static List pendingList;
	private static Player[] players;
	private static VolumeControl[] volumeControls;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	/**
	 * Sound volume from 0 to 10, matching the options gauge range.
	 */
	public static int volume = 5;
	public static Player currentPlayer;
	public static VolumeControl currentVolume;
	/**
	 * Index of the track the current player was taken from, or -1 after stopMusic, so the next
	 * playTrack(0) restarts the music.
	 */
	private static int currentTrack;
	/**
	 * Never assigned in this class, so it stays zero and waitForLoad waits with no timeout.
	 */
	private static int waitMillis;
	private static Object lock = new Object();

	public final void startApp() {
		// The null check keeps a resume after pauseApp from loading everything again.
		if (app == null) {
			app = this;
			DataInputStream dis = null;

			try {
				// Decode the online link stored in /pku and verify it against its checksum byte
				dis = new DataInputStream(getClass().getResourceAsStream("/pku"));
				int seed = dis.readInt();
				byte checksum = 0;
				int multiplier = dis.readInt();
				// Each "seed *= -seed" replaces seed with the negated square of itself, wrapping
				// in int, and the result masks the multiplier and then the modulus read from the
				// stream.
				multiplier ^= seed *= -seed;
				int modulus = dis.readInt() ^ (seed *= -seed);
				int length = dis.readUnsignedShort();
				byte[] data = new byte[length & 1023];
				dis.readFully(data);

				// Bytes are unmasked from last to first, each XORed with the next value of seed =
				// seed * multiplier % modulus, while checksum adds up the unmasked bytes with byte
				// wraparound.
				while (--length >= 0) {
					checksum += data[length] = (byte) (data[length] ^ (seed = seed * multiplier % modulus));
				}

				// The trailing byte must equal the sum, otherwise url stays unset and the Online
				// entry is left out of the main menu; any read failure also disables it.
				if (onlineEnabled = (dis.readByte() == checksum)) {
					url = new String(data, "UTF-8");
				}
			} catch (Exception e) {
				onlineEnabled = false;
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception e) {
					}
				}
			}

			try {
				// The stream stays open in the static field so run can pass the rest of it to
				// canvas.loadResources on its own thread; only the first block, prefixed by a
				// short length, is read here.
				resources = new DataInputStream(getClass().getResourceAsStream("/0"));
				resources.readFully(GameCanvas.resourceBuffers[0] = new byte[resources.readShort()]);
				canvas = new GameCanvas(Display.getDisplay(this));
				canvas.show(0);
				new Thread(this).start();
			} catch (Exception e) {
				exitApp();
			}
		}
	}

	public final void pauseApp() {
		saveSettings();
	}

	/**
	 * The record holds music, effects, volume and background flags in that order, followed by game
	 * state only when a saved game exists; run reads the same order and checks available() to
	 * detect the game state. Nothing is written before run has finished loading.
	 */
	public static final void saveSettings() {
		if (initialized) {
			try {
				RecordStore rs = RecordStore.openRecordStore("s", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeBoolean(musicOn);
				dos.writeBoolean(sfxOn);
				dos.writeInt(volume);
				dos.writeBoolean(backgroundOn);
				if (GameCanvas.hasSavedGame) {
					GameCanvas.saveGame(dos);
				}

				byte[] data = baos.toByteArray();
				// An empty store gets its first record, which is id 1; after that record 1 is
				// overwritten.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}

				rs.closeRecordStore();
				dos.close();
				baos.close();
			} catch (Exception e) {
			}
		}
	}

	public final void destroyApp(boolean unconditional) {
		releaseMusic();
		canvas.display.dispose();
		saveSettings();
	}

	/**
	 * notifyDestroyed runs in the finally block, so the MIDlet ends even if platformRequest
	 * throws; when the URL cannot be opened the exception is dropped.
	 */
	public static final void exitApp() {
		GameCanvas.exiting = true;
		app.destroyApp(true);
		try {
			if (openUrlOnExit) {
				app.platformRequest(url);
			}
		} catch (ConnectionNotFoundException e) {
		} finally {
			app.notifyDestroyed();
			app = null;
		}
	}

	public final void showMainMenu() {
		List mainMenu = (List) screens[0];
		// Entries are built only once; Online is added only when the link checked out in startApp.
		if (mainMenu.size() == 0) {
			mainMenu.append("New game", icons[1]);
			mainMenu.append("Gallery: X-Mas", icons[2]);
			mainMenu.append("Options", icons[3]);
			mainMenu.append("Help", icons[4]);
			if (onlineEnabled)
				mainMenu.append("Online", icons[5]);
			mainMenu.append("Info", icons[6]);
			mainMenu.addCommand(quitCommand);
		}
		// Checking the first image keeps Continue from being inserted twice on later visits.
		if (!mainMenu.getImage(0).equals(icons[0]) && GameCanvas.hasSavedGame) {
			mainMenu.insert(0, "Continue...", icons[0]);
		}
		showList(menuIndex, mainMenu);
		mainMenu.setCommandListener(this);
		canvas.display.show(mainMenu);
		playTrack(0);
		mainMenuShown = true;
	}

	/**
	 * The three lists are emptied but kept, because run created them once; the forms are emptied
	 * and dropped so showScreen and commandAction rebuild them.
	 */
	public final void clearScreens() {
		levelTiles = null;
		flowerTiles = null;
		int i = screens.length;

		while (--i >= 0) {
			switch (i) {
			case 0:
			case 1:
			case 2:
				if (screens[i] != null) {
					List list = (List) screens[i];
					int n = list.size();
					while (--n >= 0) {
						list.delete(0);
						Thread.yield();
					}
				}
				break;
			default:
				Form form = (Form) screens[i];
				if (form != null) {
					int n = form.size();
					while (--n >= 0) {
						form.delete(0);
						Thread.yield();
					}
					screens[i] = null;
				}
				break;
			}
		}
	}

	/**
	 * Index -1 shows the help list in screens[2]; indexes 0 to 3 show help pages in screens[3] to
	 * screens[6], built on first use with the title of the selected help entry.
	 */
	private void showScreen(int index) {
		lastIndex = index != -1 ? index : lastIndex;
		try {
			Screen screen = screens[3 + index];
			boolean help = index == -1;
			// For the help list only an empty list is filled; a page is built only when its slot
			// is null.
			if (help && ((List) screen).size() == 0 || screen == null) {
				String text = null;

				// Case 1 builds only the tile images; the rules text around them is added below.
				switch (index) {
				case 0:
					text = "The objective of X-MahjongTM is to remove all tiles located in the playing area within a certain time limit. Each game in the X-MahjongTM series comes with a series of saucy photos from one particular model and you can always download X-MahjongTM with new girls.\n\nWe hope that you enjoy X-MahjongTM! Many hot models are waiting for you!\n\nmobile-games.example";
					break;
				case 1:
					levelTiles = GameCanvas.tileImageItem(new byte[] { 6, 6, 0, 23 });
					flowerTiles = GameCanvas.tileImageItem(new byte[] { 34, 35, 36, 37, 38, 39, 40, 41 });
					break;
				case 2:
					text = "All the sexy poses of the model are available in the gallery. When you pass a new level you can open the new pose in the gallery. You can also move around the girl within the screen. All the poses you open are saved and you can see them anytime and show them to your friends.\n\nInformation regarding the current game status is saved on exit. You can always continue playing from where you stopped in your last session.";
					break;
				case -1:
					List list = (List) screens[2];
					list.append("Description", icons[8]);
					list.append("Rules", icons[8]);
					list.append("Gallery", icons[8]);
					list.append("Controls", icons[8]);
					break;
				case 3:
					text = "Use your joystick or the following keys to navigate through X-MahjongTM:\n\n4 - Left\n6 - Right\n2 - Up\n8 - Down\n5 or Left soft key - Select\nRight soft key - Menu\n1 - Change view (Previous image in gallery)\n3 - Next image in gallery\n7 - Hint\n* - Gallery\n# - Immediate game exit\n0 - Mute";
				}

				if (!help) {
					Form form = new Form(((List) screens[2]).getString(((List) screens[2]).getSelectedIndex()));
					screens[3 + index] = form;
					if (index == 1) {
						form.append("Each of the six levels of X-MahjongTM must be completed within a certain time limit. Each level contains a new tile set. Once you have completed each level successfully, the image of the sexy girl will be opened.\n\nThe level is completed once there are no more tiles remaining in the playing area. You can remove twin pairs of free tiles:\n\n");
						form.append(levelTiles);
						form.append(
								"\nThe Flower and Season tiles you can remove with any other tile of their type:\n\n");
						form.append(flowerTiles);
						form.append(
								"\nA tile is free if there are no tiles on the top, to the left or to the right. The number of free pairs is displayed in the lower right corner of the playing area. If you can't find free tiles, you can use three hints, which remove free pairs. If there are no free pairs in the playing area you can Shuffle but it reduces the time remaining to solve the level.");
					} else {
						form.append(text);
					}
				}

				screen = screens[3 + index];
				screen.addCommand(backCommand);
			}

			if (help) {
				showList(lastIndex, (List) screens[2]);
			}

			screen.setCommandListener(this);
			canvas.display.show(screen);
		} catch (Throwable t) {
			exitOnError();
		}
	}

	public static final void exitOnError() {
		exitApp();
	}

	/**
	 * Selections from the main menu map to a case number that does not depend on whether Continue
	 * or Online are present; the flags set in the branches decide at the end whether the game
	 * starts or the options form opens.
	 */
	public final void commandAction(Command c, Displayable d) {
		boolean showMenu = false;
		boolean newGame = false;
		boolean options = false;

		if (c == quitCommand) {
			exitApp();
		}

		if (c == yesCommand) {
			// Case 257 falls through to default and only sets newGame; 259 opens the options form.
			switch (state) {
			case 257:
				newGame = true;
			default:
				break;
			case 259:
				options = true;
			}
			// This clears the confirmation flag set by showConfirm and leaves the base state.
			state &= ~256;
		} else if (c == backCommand) {
			switch (state) {
			case 0:
			case 257:
				state &= ~256;
				showMainMenu();
				break;
			// Leaving the options form copies the choices and the gauge back into the settings
			// fields.
			case 3:
				volume = volumeGauge.getValue();
				musicOn = musicChoice.getSelectedIndex() == 0;
				sfxOn = sfxChoice.getSelectedIndex() == 0;
				backgroundOn = backgroundChoice.getSelectedIndex() == 0;
				showMainMenu();
				break;
			case 4:
				// Back from the help list returns to the main menu; back from a help page returns
				// to the help list.
				if (d == screens[2]) {
					showMainMenu();
				} else {
					showScreen(-1);
				}
				break;
			case 259:
				options = true;
			}

			state &= ~256;
		} else if (c == selectCommand || c == List.SELECT_COMMAND) {
			if (d == screens[0]) {
				int maxLevel;
				// Without a saved game 1 is added because Continue is absent, and without Online 1
				// more is added past Help. With no saved game and no online link, Info sits at
				// index 4: 1 + 4 + 1 = 6, the same case as with both entries present.
				switch (state = (GameCanvas.hasSavedGame ? 0 : 1) + (menuIndex = ((List) screens[0]).getSelectedIndex())
						+ (!onlineEnabled && menuIndex > (GameCanvas.hasSavedGame ? 4 : 3) ? 1 : 0)) {
				case 0:
					// The level list offers each unlocked level plus one more, at most 6 entries,
					// and preselects the next level after a finished one.
					maxLevel = Math.min(GameCanvas.unlockedLevels + 1, 6);
					stopMusic();
					List level = (List) screens[1];
					if (level.size() == 0) {
						int n = 0;
						while (n < maxLevel) {
							level.append("Level " + ++n, icons[7]);
						}
						level.addCommand(backCommand);
					}
					showList(Math.min(GameCanvas.currentLevel + (GameCanvas.levelFinished ? 1 : 0), maxLevel - 1),
							level);
					level.setCommandListener(this);
					canvas.display.show(level);
					break;
				case 1:
					if (GameCanvas.hasSavedGame) {
						showConfirm(9, "New game",
								"Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");
					} else {
						newGame = true;
					}
					newGameConfirm = true;
					break;
				case 2:
					canvas.stopGame();
					gameStarted = true;
					canvas.startDelay = 5;
					stopMusic();
					if (newGameConfirm) {
						canvas.setAction(0);
					}
					break;
				case 3:
					options = true;
					break;
				case 4:
					showScreen(-1);
					break;
				case 5:
					openUrlOnExit = true;
					exitApp();
					break;
				case 6:
					canvas.show(1);
				}
			} else if (d == screens[2]) {
				showScreen(((List) screens[2]).getSelectedIndex());
			} else if (d == screens[1]) {
				// The left side reads the old level before the assignment, so the first branch
				// runs only when the same unfinished level is picked again while hints remain.
				if (GameCanvas.currentLevel == (GameCanvas.currentLevel = ((List) d).getSelectedIndex())
						&& !GameCanvas.levelFinished && GameCanvas.hints > 0) {
					canvas.setAction(3);
				} else {
					showMenu = true;
					GameCanvas.levelFinished = false;
				}
				newGameConfirm = true;
			}
		}

		if ((gameStarted && !newGameConfirm) || showMenu || newGame) {
			stopMusic();
			if (newGame) {
				GameCanvas.resetGame();
			}
			canvas.setAction(2);
			// menuIndex is reset to the first entry unless a game had been started.
			menuIndex = !gameStarted ? 0 : menuIndex;
		} else if (options) {
			Form optionsForm = (Form) screens[7];
			if (optionsForm == null) {
				screens[7] = optionsForm = new Form("Options");
				musicChoice = new ChoiceGroup("Music:", ChoiceGroup.EXCLUSIVE, onOff, null);
				sfxChoice = new ChoiceGroup("SFx:", ChoiceGroup.EXCLUSIVE, onOff, null);
				backgroundChoice = new ChoiceGroup("Background:", ChoiceGroup.EXCLUSIVE, onOff, null);
				optionsForm.append(musicChoice);
				optionsForm.append(sfxChoice);
				volumeGauge = new Gauge("Sound vol.:", true, 10, volume);
				optionsForm.append(volumeGauge);
				optionsForm.append(backgroundChoice);
				optionsForm.addCommand(backCommand);
			}
			// A null list makes the started thread run restoreOptions, which sets the choices from
			// the current flags.
			showList(0, null);
			optionsForm.setCommandListener(this);
			canvas.display.show(optionsForm);
			stopMusic();
		}
	}

	public static final void restoreOptions() {
		musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
		sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
		backgroundChoice.setSelectedIndex(backgroundOn ? 0 : 1, true);
	}

	/**
	 * The first call, from startApp, does the loading; later calls come from showList and only set
	 * a selection or restore options.
	 */
	public final void run() {
		if (initialized) {
			if (pendingList != null) {
				pendingList.setSelectedIndex(pendingIndex, true);
				pendingList = null;
			} else {
				restoreOptions();
			}
		} else {
			// Loading steps are repeated until GameCanvas reports stage 2.
			while (GameCanvas.loadingStage != 2) {
				GameCanvas.loadStep();
			}

			app = this;
			screens[0] = new List("Main menu", List.IMPLICIT);
			screens[1] = new List("Choose level", List.IMPLICIT);
			screens[2] = new List("Help", List.IMPLICIT);
			quitCommand = new Command("Quit", Command.EXIT, 1);
			backCommand = new Command("Back", Command.BACK, 1);
			selectCommand = new Command("Select", Command.OK, 1);
			yesCommand = new Command("Yes", Command.OK, 1);
			maxTracks = 10;

			try {
				canvas.loadResources(resources);
				resources.close();
				resources = null;

				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore("s", true);
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					musicOn = dis.readBoolean();
					sfxOn = dis.readBoolean();
					volume = dis.readInt();
					backgroundOn = dis.readBoolean();
					// Extra bytes after the four settings fields are the saved game state written
					// by saveSettings.
					if (dis.available() > 0) {
						GameCanvas.loadState(dis);
					}

					dis.close();
					rs.closeRecordStore();
					GameCanvas.setView(4);
				} catch (Throwable t) {
					// A read that throws leaves the store open, so it is closed here.
					try {
						rs.closeRecordStore();
					} catch (Throwable e) {
					}
				}
			} catch (Throwable t) {
				exitOnError();
			}

			// Set even after a failed settings read, so defaults remain and saveSettings is
			// enabled.
			initialized = true;
			GameCanvas.nextState = 0;
		}
	}

	/**
	 * The selection is set immediately and then set again from the new thread through run.
	 */
	public final void showList(int index, List list) {
		pendingList = list;
		if (list != null) {
			pendingIndex = index;
			list.setSelectedIndex(index, true);
		}
		new Thread(this).start();
	}

	private void showConfirm(int index, String title, String confirmation) {
		// Flag a pending confirmation in the menu state
		state |= 256;
		Form confirm = (Form) screens[index];
		if (confirm == null) {
			screens[index] = confirm = new Form(title);
			confirm.append(confirmation);
			confirm.addCommand(yesCommand);
			confirm.addCommand(backCommand);
		}
		confirm.setCommandListener(this);
		canvas.display.show(confirm);
	}

	/**
	 * Blocks until GameCanvas.exiting is set, muting the current player after each wake-up; an
	 * interrupt only starts another wait.
	 */
	public static final void waitForLoad() {
		synchronized (lock) {
			while (!GameCanvas.exiting) {
				try {
					lock.wait(waitMillis > 0 ? waitMillis : Long.MAX_VALUE);
				} catch (InterruptedException e) {
				}
				if (currentVolume != null) {
					currentVolume.setLevel(0);
				}
			}
		}
	}

	public static final void loadMusic(DataInputStream dis) throws Exception {
		players = new Player[maxTracks];
		volumeControls = new VolumeControl[maxTracks];
		currentTrack = -1;
		int index = -1;

		while (++index < maxTracks) {
			// Each track is a short length followed by MIDI bytes; a track the platform cannot
			// realize leaves its player and volume slots null, and the loop goes on to the next
			// track.
			byte[] audio = new byte[dis.readShort()];
			dis.readFully(audio);

			try {
				players[index] = Manager.createPlayer(new ByteArrayInputStream(audio), "audio/midi");
				players[index].realize();
				volumeControls[index] = (VolumeControl) players[index].getControl("VolumeControl");
			} catch (Exception e) {
			}

			canvas.display.tick();
		}
	}

	public static final void playTrack(int index) {
		if (index < maxTracks) {
			try {
				// Track 0 is the looping music and is not restarted while it is already the
				// current track; any other request releases the current player first.
				if (currentTrack != 0 || index != 0) {
					if (currentPlayer != null) {
						currentPlayer.deallocate();
					}

					boolean isMusic = index == 0;

					if (isMusic && musicOn || !isMusic && sfxOn) {
						currentPlayer = players[currentTrack = index];
						currentPlayer.prefetch();
						if (volume != 0) {
							currentVolume = volumeControls[index];
							// Volume 0 to 10 is scaled to the 0 to 99 range, so 5 gives 49; at
							// volume 0 the player is prefetched but not started.
							currentVolume.setLevel(volume * 99 / 10);
							if (isMusic) {
								currentPlayer.setLoopCount(-1);
							}
							currentPlayer.start();
						}
					}
				}
			} catch (Exception e) {
			}
		} else {
			stopMusic();
		}
	}

	public static final void stopMusic() {
		try {
			if (currentPlayer != null) {
				currentPlayer.deallocate();
				currentPlayer = null;
			}
		} catch (Exception e) {
		}

		currentTrack = -1;
	}

	/**
	 * If either sound is on, both are turned off; if both are off, both are turned on.
	 */
	public static final void toggleSound() {
		stopMusic();
		sfxOn = musicOn = !(sfxOn || musicOn);
	}

	/**
	 * Players are closed and their volume controls dropped, but the arrays stay allocated.
	 */
	public static final void releaseMusic() {
		stopMusic();
		currentVolume = null;

		if (players != null) {
			int i = -1;

			while (++i < maxTracks) {
				if (players[i] != null) {
					players[i].close();
				}

				volumeControls[i] = null;
			}
		}
	}
}
