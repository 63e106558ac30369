/*
 * Checks that options and a game in progress survive a restart: startApp runs main in a child JVM
 * with a fresh home and the file record store, which changes options, lays a board, uses a hint
 * and quits with key #; then the MIDlet starts again here on that home.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** A second start, after a first one in a JVM of its own that changed the options, began a level and quit with key #. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest extends Phone {
	public static void main(String[] args) throws Exception {
		start("file");
		pick("Options");
		shows(App.screens[7]);
		((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
		((Gauge) ((Form) current()).get(2)).setValue(7);
		command("backCommand");
		pick("New game");
		// The hint removes the 3s, leaving the two 4s and 2 hints for the second start to find.
		board(3, 3, -1, 4, 4);
		key(Canvas.KEY_NUM7);
		key(Canvas.KEY_POUND);
		System.exit(0);
	}

	@BeforeClass
	public static void startApp() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		String java = System.getProperty("java.home") + "/bin/java";
		assertEquals(0, new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest")
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor());
		// This JVM takes the child's home, so the file store opens what the child left.
		System.setProperty("user.home", home.toString());
		start("file");
	}

	@Test
	public void a_galleryFirstLeavesTheMenuAsBefore() {
		pick("Gallery: X-Mas");
		shows(App.canvas);
		waitFor(() -> App.canvas.startDelay == 0);
		key(-7);
		pick("Options");
		shows(App.screens[7]);
	}

	@Test
	public void b_quitKeepsOptionsAndGame() throws Exception {
		assertFalse(App.musicOn);
		assertEquals(7, App.volume);
		command("backCommand");
		pick("Continue...");
		pick("Level 1");
		shows(App.canvas);
		assertEquals(2, GameCanvas.tiles);
		assertEquals(2, GameCanvas.hints);
	}
}
