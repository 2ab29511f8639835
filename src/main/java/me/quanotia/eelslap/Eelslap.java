/*
 * A full-screen Swing window plays a strip animation that follows the mouse. The cursor's
 * horizontal position picks one of four JPEG strips and a 320-pixel-wide frame within it, and a
 * nested component crops that frame and draws it centered at double size. Keys toggle the hint
 * text, switch between the eel and octopus image sets (which changes frame height, title and
 * icon), or open a web page and exit. The mouse and key listeners write the image, frame and mode
 * fields that paint reads, and then call repaint.
 */
package me.quanotia.eelslap;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class Eelslap extends JFrame {
	private static final Toolkit defaultTk = Toolkit.getDefaultToolkit();
	private static final int IMAGE_NUM = 4;
	private static final int PER_IMAGE_WIDTH = 320;
	private static final int EEL_PER_IMAGE_HEIGHT = 240;
	private static final int OCTOPUS_PER_IMAGE_HEIGHT = 180;

	private boolean showKeys = true, octopusMode = false;
	/**
	 * image is the 1-based strip number from 1 to 4, and frame is the index from 0 to 22 within
	 * that strip.
	 */
	private int image = 1, frame = 0;

	public static void main(String[] args) {
		new Eelslap();

		// Only "-moveCursor" is recognised; it moves the pointer to the screen's right edge at
		// half height, and a Robot failure is ignored.
		if ( args.length > 0 ) {
			switch ( args[0] ) {
				case "-moveCursor":
					try {
						Robot robot = new Robot();
						robot
							.mouseMove(
								(int) defaultTk.getScreenSize().getWidth(),
								(int) defaultTk.getScreenSize().getHeight() / 2);
					} catch (AWTException x) { }
					return;
			}
		}
	}

	public Eelslap() {
		setTitle("Eel Slap!");

		// Uses the first frame of the first eel strip; getSubImage gives null if the resource is
		// missing.
		setIconImage(
			getSubImage(getClass().getResource("slap-resources/eelslap1.jpg"),
					new Point(0, 0), new Dimension(PER_IMAGE_WIDTH,
							EEL_PER_IMAGE_HEIGHT)));

		setBackground(Color.WHITE);
		setSize(defaultTk.getScreenSize());
		setExtendedState(MAXIMIZED_BOTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(640, 480));

		Canvas canvas = new Canvas();
		add(canvas);

		canvas.addMouseMotionListener(new MouseMotionListener() {
			private void action(MouseEvent e) {
				// The old values are kept so repaint happens only when the shown frame changes.
				int lastImage = image, lastFrame = frame;

				// Pick the image strip and frame from the cursor's x position;
				// the animation runs from right to left.
				image = (e.getPoint().x / (canvas.getWidth() / IMAGE_NUM)) + 1;
				image = Math.min(image, IMAGE_NUM);

				// Example at canvas width 1280: a quarter is 320 and 320 / 22 = 14, so x = 319 gives
				// image 1, frame 22, and x = 320 gives image 2, frame -1, clamped to 0 below. The
				// minimum size of 640 keeps the divisor near 7, never zero. Uneven widths
				// can give frame 23 or more, clamped to 22, and image 5, clamped to 4 above.
				frame = (e.getPoint().x / ((canvas.getWidth() / IMAGE_NUM) / 22))
						- (22 * (image - 1)) + 1 - image;

				if ( frame > 22 ) {
					frame = 22;
				}

				if ( frame < 0 ) {
					frame = 0;
				}

				// Both values are mirrored, so x = 0 (image 1, frame 0) shows strip 4, frame 22,
				// and the right edge shows strip 1, frame 0.
				image = IMAGE_NUM - image + 1;
				frame = 22 - frame;

				if ( lastImage != image
						|| lastFrame != frame ) {
					repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				action(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				action(e);
			}
		});

		setVisible(true);

		addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				// H hides or shows the key hints drawn at the bottom of the canvas.
				if ( e.getExtendedKeyCode() == KeyEvent.VK_H ) {
					showKeys = !showKeys;
				}

				if ( e.getExtendedKeyCode() == KeyEvent.VK_W ) {
					try {
						Desktop
							.getDesktop()
							.browse(
								new URI(
									"http://"
											+ (octopusMode ? "octopus" : "eel")
											+ "slap.com/"));
					} catch (IOException | URISyntaxException x) { }
					// The program exits whether or not the browser opened, and the return skips
					// the remaining key checks.
					System.exit(0);
					return;
				}

				if ( e.getExtendedKeyCode() == KeyEvent.VK_1 ) {
					octopusMode = false;
				}

				if ( e.getExtendedKeyCode() == KeyEvent.VK_2 ) {
					octopusMode = true;
				}

				if ( e.getExtendedKeyCode() == KeyEvent.VK_SPACE ) {
					octopusMode = !octopusMode;
				}

				// Every key press, even an unbound one, reapplies the title and icon and then
				// repaints.
				resetMiscStuff();

				repaint();
			}

			@Override
			public void keyReleased(KeyEvent e) { }

			@Override
			public void keyTyped(KeyEvent e) { }
		});
	}

	/**
	 * Paints the current frame and, optionally, the key hints; the strip is reloaded from
	 * resources on each paint.
	 */
	class Canvas extends JComponent {
		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;

			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// The crop starts at x = frame * 320, so frame 22 starts at 7040; the height is 180
			// for octopus and 240 for eel.
			Image current = getSubImage(
				getClass().getResource(
					"slap-resources/" + (octopusMode ? "octopus" : "eel")
							+ "slap" + image + ".jpg"), new Point(frame
							* PER_IMAGE_WIDTH, 0), new Dimension(
					PER_IMAGE_WIDTH, octopusMode
						? OCTOPUS_PER_IMAGE_HEIGHT
						: EEL_PER_IMAGE_HEIGHT));

			// The frame is drawn at twice its size and centered: 640 wide from width/2 - 320, and
			// 480 tall from height/2 - 240 for eel.
			g2.drawImage(current, getWidth() / 2 - PER_IMAGE_WIDTH,
				getHeight() / 2
						- (octopusMode
							? OCTOPUS_PER_IMAGE_HEIGHT
							: EEL_PER_IMAGE_HEIGHT),
				PER_IMAGE_WIDTH * 2,
				(octopusMode
					? OCTOPUS_PER_IMAGE_HEIGHT
					: EEL_PER_IMAGE_HEIGHT) * 2, null);

			if ( !showKeys )
				return;

			g2.setColor(Color.BLACK);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setFont(new Font("Verdana", Font.PLAIN, 15));
			// The two hint lines sit 15 pixels apart at the bottom-left.
			g2.drawString("W: Go to original webpage", this.getX() + 5,
				getHeight() - 20);
			g2.drawString("SPACE: Switch to "
					+ (octopusMode
						? "Eel"
						: "Octopus")
					+ " Mode", this.getX() + 5, getHeight() - 5);
		}
	}

	/**
	 * Reads the whole image from the URL and crops it; returns null for a null URL, a read error
	 * or a crop outside the image.
	 */
	private Image getSubImage(URL path, Point topleft, Dimension dimension) {
		if ( path == null ) {
			return null;
		}

		try {
			BufferedImage buffer = ImageIO.read(path);
			return buffer.getSubimage(topleft.x, topleft.y, dimension.width,
				dimension.height);
		} catch (IOException | RasterFormatException x) {
			return null;
		}
	}

	/**
	 * Makes the title and icon follow octopusMode, with the icon taken from the first frame of
	 * strip 1 at that mode's frame height.
	 */
	private void resetMiscStuff() {
		setTitle((octopusMode
			? "Octopus"
			: "Eel") + " Slap!");

		setIconImage(getSubImage(
			getClass().getResource(
				"slap-resources/" + (octopusMode
					? "octopus"
					: "eel") + "slap" + 1 + ".jpg"), new Point(0, 0),
			new Dimension(PER_IMAGE_WIDTH, octopusMode
					? OCTOPUS_PER_IMAGE_HEIGHT
					: EEL_PER_IMAGE_HEIGHT)));
	}
}
