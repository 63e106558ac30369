import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;

import org.microemu.app.Headless;

/** Drives the MIDlet in MicroEmulator's headless phone, as its keys and commands would. */
public class Phone {
	static void start(String rms) {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "App" });
		waitFor(() -> App.mainMenuShown);
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	static Displayable current() {
		return Display.getDisplay(App.app).getCurrent();
	}

	static void shows(Displayable screen) {
		waitFor(() -> current() == screen);
	}

	static int index(Displayable list, String entry) {
		int i = list instanceof List ? ((List) list).size() : 0;
		while (--i >= 0 && !((List) list).getString(i).equals(entry)) {
		}
		return i;
	}

	static int levelSelected() {
		waitFor(() -> current() == App.screens[1] && App.pendingList == null);
		return ((List) current()).getSelectedIndex();
	}

	static void pick(String entry) {
		// The emulator shows a screen later, and App's own thread then applies the list's selection.
		waitFor(() -> App.pendingList == null && index(current(), entry) >= 0);
		List list = (List) current();
		list.setSelectedIndex(index(list, entry), true);
		App.app.commandAction(List.SELECT_COMMAND, list);
	}

	static void command(String field) throws Exception {
		java.lang.reflect.Field command = App.class.getDeclaredField(field);
		command.setAccessible(true);
		App.app.commandAction((Command) command.get(App.app), current());
	}

	static void key(int key) {
		App.canvas.keyPressed(key);
	}

	/** Empties the board, then lays the given faces from cell 0 on. */
	static void board(int... faces) {
		java.util.Arrays.fill(GameCanvas.board, (byte) -1);
		for (int i = 0; i < faces.length; i++) {
			GameCanvas.board[i] = (byte) faces[i];
		}
		GameCanvas.cursor = 0;
		GameCanvas.count();
	}
}
