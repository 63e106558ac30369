import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The canvas's hold on the phone's display: makes screens current, counts the loading steps that
 * the loading screen's progress bar shows, and ends the canvas's thread.
 */
public class GameDisplay {
	private Display display;
	public int ticks;

	public GameDisplay(Display display) {
		this.display = display;
	}

	public final void show(Displayable screen) {
		display.setCurrent(screen);
	}

	public final void tick() {
		ticks++;
		App.canvas.repaint();
	}

	public final void dispose() {
		GameCanvas.exiting = true;
	}
}
