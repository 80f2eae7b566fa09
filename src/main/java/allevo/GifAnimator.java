/*
 * Plays an animated GIF on a canvas, frame by frame with the file's delays, on the UI thread.
 */
package allevo;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

public class GifAnimator implements Runnable {

	private final Canvas canvas;
	private final Color background;
	private final boolean once;
	private ImageData[] frames = new ImageData[0];
	private Point size = new Point(0, 0);
	private Image offscreen;
	private int frame;
	private int x, y;
	private boolean running;

	/**
	 * @param canvas where the frames are drawn
	 * @param background colour behind transparent pixels
	 * @param once true to stop after the last frame, false to loop
	 */
	public GifAnimator(Canvas canvas, Color background, boolean once) {
		this.canvas = canvas;
		this.background = background;
		this.once = once;
	}

	/** reads the frames of a GIF */
	public void load(InputStream in) {
		ImageLoader loader = new ImageLoader();
		frames = loader.load(in);
		size = new Point(loader.logicalScreenWidth, loader.logicalScreenHeight);
		if (size.x <= 0 || size.y <= 0) {
			size = new Point(frames[0].width, frames[0].height);
		}
	}

	public Point getSize() {
		return size;
	}

	public boolean isRunning() {
		return running;
	}

	/** starts playing with the top left corner at x, y */
	public void start(int x, int y) {
		stop();
		this.x = x;
		this.y = y;
		frame = 0;
		offscreen = new Image(canvas.getDisplay(), size.x, size.y);
		GC gc = new GC(offscreen);
		gc.setBackground(background);
		gc.fillRectangle(0, 0, size.x, size.y);
		gc.dispose();
		running = true;
		run();
	}

	public void stop() {
		running = false;
		if (!canvas.isDisposed()) {
			canvas.getDisplay().timerExec(-1, this);
		}
		if (offscreen != null) {
			offscreen.dispose();
			offscreen = null;
		}
	}

	/** draws the current frame and schedules the next one */
	public void run() {
		if (!running || canvas.isDisposed() || frames.length == 0) {
			stop();
			return;
		}
		ImageData data = frames[frame];
		Image image = new Image(canvas.getDisplay(), data);
		GC gc = new GC(offscreen);
		gc.drawImage(image, data.x, data.y);
		image.dispose();
		GC target = new GC(canvas);
		target.drawImage(offscreen, x, y);
		target.dispose();
		if (data.disposalMethod == SWT.DM_FILL_BACKGROUND) {
			gc.setBackground(background);
			gc.fillRectangle(data.x, data.y, data.width, data.height);
		}
		gc.dispose();
		frame++;
		if (frame == frames.length) {
			if (once) {
				stop();
				return;
			}
			frame = 0;
		}
		int delay = data.delayTime > 0 ? data.delayTime * 10 : 100;
		canvas.getDisplay().timerExec(delay, this);
	}
}
