/*
 * Exercises the Eelslap window end to end with a Robot on a real display. Most tests build a
 * window through start(), which parks the pointer at its centre, then drive it with key presses or
 * with mouse events dispatched straight to the canvas. Results are read back from the window
 * title, from the private int fields image and frame via reflection, and by painting the canvas
 * offscreen. The browse tests instead run the program as a separate JVM and check what it prints.
 */
package me.quanotia.eelslap;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Runs on the real window under Xvfb; keys go through Robot. */
public class EelslapTest {
	private final Robot robot;

	public EelslapTest() throws Exception {
		robot = new Robot();
		// A 20 ms pause after every Robot event lets the window handle each key before the next
		// one arrives.
		robot.setAutoDelay(20);
	}

	@After
	public void disposeWindows() {
		// Every frame is disposed, not just the test's own, so windows opened through main are
		// closed too.
		for ( Frame f : Frame.getFrames() )
			f.dispose();
	}

	private Eelslap start() throws Exception {
		Eelslap eelslap = new Eelslap();
		robot.waitForIdle();
		// The 300 ms delay and the second waitForIdle let the window react to this move before the
		// test reads its state.
		robot.mouseMove(eelslap.getWidth() / 2, eelslap.getHeight() / 2);
		robot.delay(300);
		robot.waitForIdle();
		return eelslap;
	}

	private void press(int key) {
		robot.keyPress(key);
		robot.keyRelease(key);
		robot.waitForIdle();
	}

	/**
	 * Throws NoSuchFieldException if the named field is renamed, so renames must be mirrored in
	 * the strings passed here.
	 */
	private static int field(Eelslap eelslap, String name) throws Exception {
		Field f = Eelslap.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(eelslap);
	}

	/** Moves over the canvas at x, at a frame width of width; returns {image, frame}. */
	private static int[] moveTo(Eelslap eelslap, int width, int x) throws Exception {
		// Resizing comes first, and validate runs inside the same EDT call, so the canvas has its
		// new width before the synthetic move at (x, 10) is handled; invokeAndWait returns only
		// after both have run.
		eelslap.setSize(width, eelslap.getHeight());
		Component canvas = eelslap.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			eelslap.validate();
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, 10, 0, false));
		});
		return new int[] { field(eelslap, "image"), field(eelslap, "frame") };
	}

	private static boolean hintsPainted(Eelslap eelslap) {
		Component canvas = eelslap.getContentPane().getComponent(0);
		BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
			BufferedImage.TYPE_INT_RGB);
		canvas.paint(img.getGraphics());
		// Hints count as shown if any pure-black pixel lies in the 200 by 40 strip at the canvas's
		// lower-left; the mask drops the top byte before comparing.
		for ( int y = img.getHeight() - 40; y < img.getHeight(); y++ )
			for ( int x = 0; x < 200; x++ )
				if ( (img.getRGB(x, y) & 0xFFFFFF) == 0 )
					return true;
		return false;
	}

	@Test
	public void startShowsTitledWindowWithIcon() throws Exception {
		Eelslap eelslap = start();
		assertTrue(eelslap.isShowing());
		assertEquals("Eel Slap!", eelslap.getTitle());
		assertNotNull(eelslap.getIconImage());
	}

	@Test
	public void mousePicksMirroredImageAndFrame() throws Exception {
		Eelslap eelslap = start();
		// At width 1280, x 0 gives {4, 22}, x 640 gives {2, 22} and x 1279 gives {1, 0}, so higher
		// images and frames sit toward the left.
		assertArrayEquals(new int[] { 4, 22 }, moveTo(eelslap, 1280, 0));
		assertArrayEquals(new int[] { 1, 0 }, moveTo(eelslap, 1280, 1279));
		assertArrayEquals(new int[] { 2, 22 }, moveTo(eelslap, 1280, 640));
	}

	@Test
	public void mouseStaysInStripAtAnyWidth() throws Exception {
		Eelslap eelslap = start();
		// Sweeps every column at several widths, then checks that the last column still maps to
		// {1, 0}.
		for ( int width : new int[] { 1024, 1366, 1400 } ) {
			for ( int x = 0; x < width; x++ ) {
				int[] shown = moveTo(eelslap, width, x);
				assertTrue(width + "," + x, shown[0] >= 1 && shown[0] <= 4);
				assertTrue(width + "," + x, shown[1] >= 0 && shown[1] <= 22);
			}
			assertArrayEquals(new int[] { 1, 0 }, moveTo(eelslap, width, width - 1));
		}
	}

	@Test
	public void hTogglesKeyHints() throws Exception {
		Eelslap eelslap = start();
		// Hints are painted at start, and two presses of H bring them back.
		assertTrue(hintsPainted(eelslap));
		press(KeyEvent.VK_H);
		assertFalse(hintsPainted(eelslap));
		press(KeyEvent.VK_H);
		assertTrue(hintsPainted(eelslap));
	}

	@Test
	public void keysSwitchMode() throws Exception {
		Eelslap eelslap = start();
		press(KeyEvent.VK_2);
		assertEquals("Octopus Slap!", eelslap.getTitle());
		press(KeyEvent.VK_1);
		assertEquals("Eel Slap!", eelslap.getTitle());
		press(KeyEvent.VK_SPACE);
		assertEquals("Octopus Slap!", eelslap.getTitle());
	}

	@Test
	public void moveCursorPutsPointerAtRightEdgeMidHeight() throws Exception {
		// On a 1280 by 1024 screen the pointer is expected at (1279, 512).
		Eelslap.main(new String[] { "-moveCursor" });
		robot.waitForIdle();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(new Point(screen.width - 1, screen.height / 2),
			MouseInfo.getPointerInfo().getLocation());
	}

	/** Starts the program in its own process with the browser stand-in, presses keys, then W. */
	private String browse(int... keys) throws Exception {
		// The child gets its own D-Bus session and runs on this test's JRE from target/classes,
		// with stderr discarded.
		ProcessBuilder pb = new ProcessBuilder("dbus-run-session", "--",
			System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
			Eelslap.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD);
		// Pointing XDG_DATA_DIRS at stubs/browser steers the child's browser lookup there; the URL
		// is then expected on the child's stdout.
		pb.environment().put("XDG_DATA_DIRS", new File("stubs/browser").getAbsolutePath());
		Color before = robot.getPixelColor(100, 100);
		Process p = pb.start();
		// A change in this pixel is taken as the sign that the child's window is up; only the test
		// timeout bounds this wait.
		while ( robot.getPixelColor(100, 100).equals(before) )
			robot.delay(100);
		robot.mouseMove(200, 200);
		robot.delay(500);
		for ( int key : keys )
			press(key);
		// W must end the child with exit status 0 before its output is read.
		press(KeyEvent.VK_W);
		assertEquals(0, p.waitFor());
		return new String(p.getInputStream().readAllBytes());
	}

	@Test(timeout = 60000)
	public void wBrowsesToModesPageAndExits() throws Exception {
		assertTrue(browse().contains("http://eelslap.com/"));
		assertTrue(browse(KeyEvent.VK_SPACE).contains("http://octopusslap.com/"));
	}
}
