/*
 * Unit tests drive the applet the way a page would. A temporary folder holds generated pictures,
 * make joins a fresh applet to a TestHost and a frame, and started then runs init. Tests set
 * fields such as angleIndex and zoomIndex directly and call stepFrame, drawScrollText or the mouse
 * handlers. They then check pixels and fields, plus the status text and shown document that the
 * host records. Each make replaces the host and applet fields, and close stops the last applet and
 * disposes every frame made.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test starts the applet as its host does: setStub, a Frame with a peer, setSize, init(),
 * then the frame steps, mouse calls and start()/stop(). All run unregistered.
 */
public class DS_RotScaleTest
{
	static final String CREDITS = "Applet by Carla Acquacci (www.acquacci.example)";
	static final String WARNING = "Don't remove Carla Acquacci's credits line";
	/**
	 * Colours carry a full alpha byte because getRGB on TYPE_INT_RGB images reports alpha as ff,
	 * so they compare equal to pixels read back.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;
	static final int WHITE = 0xffffffff;
	/**
	 * File.toURI adds a trailing slash for an existing directory, so appending a file name gives a
	 * URL inside the folder.
	 */
	static URL dir;

	TestHost host;
	DS_RotScale applet;
	/**
	 * A test may call started more than once, so every frame is kept here for close to dispose,
	 * not only the last one.
	 */
	final List<Frame> frames = new ArrayList<>();

	/** A 20x20 picture in four coloured quadrants, and a 20x20 green over image. */
	@BeforeClass public static void pictures() throws Exception
	{
		File folder = Files.createTempDirectory("rotscale").toFile();
		BufferedImage pic = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		BufferedImage over = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++)
			{
				// Top-left red, top-right green, bottom-left blue, bottom-right yellow; the corner
				// checks on the 40x40 scaled source rely on this layout.
				pic.setRGB(x, y, y < 10 ? (x < 10 ? RED : GREEN) : (x < 10 ? BLUE : YELLOW));
				over.setRGB(x, y, GREEN);
			}
		ImageIO.write(pic, "png", new File(folder, "pic.png"));
		ImageIO.write(over, "png", new File(folder, "over.png"));
		dir = folder.toURI().toURL();
	}

	/** A 40x40 applet on a page with the credits, the picture and these parameters. */
	DS_RotScale make(URL base, String... params)
	{
		host = new TestHost(base);
		host.params.put("credits", CREDITS);
		host.params.put("image", dir + "pic.png");
		// Parameters come as name/value pairs put after the defaults, so they can override credits
		// or image; a null value stays in the map and getParameter returns it as null.
		for (int i = 0; i < params.length; i += 2) host.params.put(params[i], params[i + 1]);
		applet = new DS_RotScale();
		applet.setStub(host);
		Frame frame = new Frame();
		frames.add(frame);
		frame.add(applet);
		// The frame gets its peer before setSize and init, the order the host uses.
		frame.addNotify();
		applet.setSize(40, 40);
		return applet;
	}

	DS_RotScale started(String... params)
	{
		make(dir, params).init();
		return applet;
	}

	/** Runs init() on a thread of its own and tells whether it is still running 2 s on; stops it. */
	boolean initHangs() throws Exception
	{
		Thread init = new Thread(applet::init);
		init.start();
		// Waits at most 2000 ms, so a still-living thread after the join means init has not
		// returned.
		init.join(2000);
		boolean hangs = init.isAlive();
		// Ends the thread so a hanging init does not keep running into later tests.
		init.stop();
		return hangs;
	}

	/** Steps a frame once the picture has loaded and paints it as run() does, returning the screen. */
	BufferedImage paintedFrame()
	{
		BufferedImage screen = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		// Steps only after a successful load, so the error-case tests can paint without stepping
		// an unloaded picture.
		if (applet.loadState == DS_RotScale.DS_LOADED_SUCCESS) applet.stepFrame();
		applet.paintFrame(screen.getGraphics());
		return screen;
	}

	/**
	 * framePixels is row-major with width 40; for example (5,34) reads index 34*40+5 = 1365.
	 */
	int pixel(int x, int y) { return applet.framePixels[y * 40 + x]; }

	@After public void close()
	{
		if (applet != null) applet.stop();
		for (Frame frame : frames) frame.dispose();
	}

	@Test public void startLoadsTheScaledPictureAndAnimatesIt() throws Exception
	{
		started();
		assertEquals(DS_RotScale.DS_LOADED_SUCCESS, applet.loadState);
		int[] source = applet.sourceImagePixels;
		assertEquals(RED, source[0]);
		assertEquals(GREEN, source[39]);
		assertEquals(BLUE, source[39 * 40]);
		assertEquals(YELLOW, source[40 * 40 - 1]);
		// Both start values are kept so the loop can wait until the running thread has changed
		// each of them.
		int angle = applet.angleIndex, zoom = applet.zoomIndex;
		applet.start();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to 5 s until a frame exists and both angle and zoom have moved.
		while (applet.frameImage == null || applet.angleIndex == angle || applet.zoomIndex == zoom)
		{
			assertTrue("no frames", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		assertEquals("RotScale started", host.status);
	}

	@Test public void rotationAndZoomMapThePictureAndFillTheRestWithBgcolor()
	{
		started("bgcolor", "ff8000");
		applet.angleIndex = 358;
		applet.zoomIndex = 61;
		applet.stepFrame();
		assertEquals(RED, pixel(5, 5));
		assertEquals(YELLOW, pixel(34, 34));
		// Half a turn from the upright case swaps opposite corners: red moves to bottom-right and
		// yellow to top-left.
		applet.angleIndex = 178;
		applet.zoomIndex = 61;
		applet.stepFrame();
		assertEquals(YELLOW, pixel(5, 5));
		assertEquals(RED, pixel(34, 34));
		assertEquals(GREEN, pixel(5, 34));
		// The assertions require this zoom to leave the corner uncovered, so it shows bgcolor with
		// full alpha, 0xffff8000.
		applet.zoomIndex = 125;
		applet.stepFrame();
		assertEquals(0xffff8000, pixel(0, 0));
		assertEquals(YELLOW, pixel(15, 15));
	}

	@Test public void bgcolorTakesSixHexDigitsOnly()
	{
		started();
		assertEquals(0xff000000, applet.bgRgb);
		// A leading '#' or only three digits is expected to leave bgRgb opaque black; "00FF80"
		// shows that upper-case digits are accepted.
		for (String value : new String[] { "#ff800", "fff" })
		{
			host.params.put("bgcolor", value);
			applet.readParameters();
			assertEquals(value, 0xff000000, applet.bgRgb);
		}
		host.params.put("bgcolor", "00FF80");
		applet.readParameters();
		assertEquals(0xff00ff80, applet.bgRgb);
	}

	@Test public void speedsAreClampedToOneToEight()
	{
		started();
		assertEquals(2, applet.rotSpeed);
		assertEquals(2, applet.scaleSpeed);
		// Each pair gives the input and the expected clamped value (0 to 1, 5 to 5, 9 to 8), with
		// both speeds set together.
		String[][] cases = { { "0", "1" }, { "5", "5" }, { "9", "8" } };
		for (String[] c : cases)
		{
			host.params.put("rotspeed", c[0]);
			host.params.put("scalespeed", c[0]);
			applet.readParameters();
			assertEquals(c[0], Integer.parseInt(c[1]), applet.rotSpeed);
			assertEquals(c[0], Integer.parseInt(c[1]), applet.scaleSpeed);
		}
	}

	@Test public void directionSetsTheTurn()
	{
		started("direction", "clockwise", "rotspeed", "3");
		// Clockwise makes the step negative, so speed 3 gives -3 and one step from 0 wraps to 357.
		assertEquals(-3, applet.angleStep);
		applet.stepFrame();
		assertEquals(357, applet.angleIndex);
		// Both "anticlockwise" and an absent value (null) are expected to give the positive step;
		// initRotation is called again so angleStep follows the re-read parameters.
		for (String value : new String[] { "anticlockwise", null })
		{
			host.params.put("direction", value);
			applet.readParameters();
			applet.initRotation();
			assertEquals(3, applet.angleStep);
		}
	}

	@Test public void zoomTurnsBackAtBothEnds()
	{
		started("scalespeed", "3");
		// At 126 a step of 3 goes down to 123; at 1 it goes up to 4 and keeps rising to 7, so the
		// zoom turns at each end and then keeps its new direction.
		applet.zoomIndex = 126;
		applet.stepFrame();
		assertEquals(123, applet.zoomIndex);
		applet.zoomIndex = 1;
		applet.stepFrame();
		assertEquals(4, applet.zoomIndex);
		applet.stepFrame();
		assertEquals(7, applet.zoomIndex);
	}

	@Test public void mouseSteersTurnAndZoom()
	{
		started();
		applet.mouseMove(null, 10, 10);
		applet.stepFrame();
		assertEquals("right turns clockwise", 358, applet.angleIndex);
		assertEquals("down shrinks", 66, applet.zoomIndex);
		applet.mouseMove(null, 5, 5);
		applet.stepFrame();
		assertEquals("left turns anticlockwise", 0, applet.angleIndex);
		assertEquals("up grows", 64, applet.zoomIndex);
		applet.mouseMove(null, 5, 5);
		applet.stepFrame();
		assertEquals("no move keeps the zoom", 62, applet.zoomIndex);
	}

	@Test public void interactiveNoIgnoresTheMouse()
	{
		started("interactive", "NO");
		// The last pointer position is set so that a move to (20,5) would steer, yet the expected
		// values are the unsteered ones: angle 2 and zoom 66.
		applet.lastMouseX = applet.lastMouseY = 10;
		applet.mouseMove(null, 20, 5);
		applet.stepFrame();
		assertEquals(2, applet.angleIndex);
		assertEquals(66, applet.zoomIndex);
	}

	@Test public void textsScrollOneAtATimeEachItsWayAndWrap()
	{
		started("overtext1", "A", "overtext2", "B", "overTextType2", "scrollright", "overtextspeed2", "3",
			"overtext3", "C", "overTextType3", "SCROLLUP", "overtextspeed3", "9",
			"overtext4", "D", "overTextType4", "scrolldown", "overtext6", "F");
		// overtext6 is given without overtext5, and the expected count of 4 shows that counting
		// stops at the first gap.
		assertEquals(4, applet.scrollCount);
		assertEquals(1, applet.overlayMode);
		Graphics g = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).getGraphics();
		// Expected move per draw: the default scrolls left by 2, scrollright at speed 3 moves
		// right by 3, and scrollup moves up by 2 although speed 9 is asked for.
		int[][] moves = { { -2, 0 }, { 3, 0 }, { 0, -2 }, { 0, 2 } };
		for (int text = 0; text < 4; text++)
		{
			assertEquals(text, applet.scrollIndex);
			int x = applet.scrollX, y = applet.scrollY;
			applet.drawScrollText(g);
			assertEquals("text " + text, x + moves[text][0], applet.scrollX);
			assertEquals("text " + text, y + moves[text][1], applet.scrollY);
			// Draws until the index moves on, with 200 draws as the limit before the test fails.
			for (int steps = 0; applet.scrollIndex == text; steps++)
			{
				assertTrue("text " + text + " never left", steps < 200);
				applet.drawScrollText(g);
			}
		}
		// After the fourth text it wraps back to the first, which restarts at x 40, the applet's
		// right edge.
		assertEquals(0, applet.scrollIndex);
		assertEquals(40, applet.scrollX);
	}

	@Test public void textIsDrawnInItsColourOverItsShadow()
	{
		started("overtext1", "WWW", "overtextcol1", "ff0000", "overtextcols1", "00ff00", "overtexty1", "20");
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		// Starting at x 2 keeps green pixels off the left edge, so the x-1 and y-1 lookups stay
		// inside the image.
		applet.scrollX = 2;
		applet.drawScrollText(image.getGraphics());
		int red = 0, green = 0;
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
			{
				if (image.getRGB(x, y) == RED) red++;
				if (image.getRGB(x, y) == GREEN)
				{
					green++;
					// The shadow sits one pixel down-right, and the text drawn over it leaves red
					// at the up-left neighbour of every visible green pixel.
					assertEquals("shadow is 1 px down-right", RED, image.getRGB(x - 1, y - 1));
				}
			}
		assertTrue(red > 0 && green > 0);
	}

	@Test public void overImageLiesOnTopOfPictureAndText()
	{
		started("OverImage", "over.png", "OverImageX", "3", "OverImageY", "4");
		assertEquals(3, applet.overImageX);
		assertEquals(4, applet.overImageY);
		// With no position given, the 20x20 image is centred in 40x40: (40-20)/2 = 10 on each
		// axis.
		started("OverImage", "over.png", "overtext1", "W", "overtextcol1", "ff0000", "overTextSize1", "12");
		assertEquals(3, applet.overlayMode);
		assertEquals(10, applet.overImageX);
		assertEquals(10, applet.overImageY);
		// The text is placed under the over image, so an all-green square shows that the image is
		// painted last.
		applet.scrollX = 12;
		applet.scrollY = 25;
		BufferedImage screen = paintedFrame();
		for (int y = 10; y < 30; y++)
			for (int x = 10; x < 30; x++) assertEquals(GREEN, screen.getRGB(x, y));
	}

	@Test public void bannerAndStatusShowWhileThePointerIsOver()
	{
		started();
		applet.mouseEnter(null, 20, 20);
		// While the pointer is over the applet, the status shows the credits line cut before its
		// bracketed part.
		assertEquals("Applet by Carla Acquacci", host.status);
		assertEquals(WHITE, paintedFrame().getRGB(5, 12));
		applet.mouseExit(null, 50, 50);
		assertEquals("", host.status);
		assertNotEquals(WHITE, paintedFrame().getRGB(5, 12));
	}

	@Test public void clickOpensTheSiteInANewWindow()
	{
		started();
		applet.mouseDown(null, 1, 1);
		assertEquals("http://www.acquacci.example", host.shownUrl.toString());
		assertEquals("_blank", host.shownTarget);
	}

	@Test public void madeUpKeyLeavesTheAppletUnregistered() throws Exception
	{
		// A made-up key on a localhost page must not register the applet, so a click still goes to
		// the credits site rather than reglink.
		make(new URL("http://localhost/page/"), "regkey", "ABCDEFGHIJKLMNOPQRST", "reglink", "localhost/thanks",
			"regtarget", "_self").init();
		assertFalse(applet.registered);
		applet.mouseDown(null, 1, 1);
		assertEquals("http://www.acquacci.example", host.shownUrl.toString());
		assertEquals("_blank", host.shownTarget);
	}

	@Test public void missingOrOtherCreditsKeepInitFromFinishing() throws Exception
	{
		make(dir);
		// The credits parameter is removed after make, because make always puts the default
		// credits line.
		host.params.remove("credits");
		assertTrue(initHangs());
		assertEquals(WARNING, host.status);
		make(dir, "credits", "Applet by someone else");
		assertTrue(initHangs());
		assertEquals(WARNING, host.status);
	}

	@Test public void pictureThatIsMissingOrCannotLoadShowsTheError() throws Exception
	{
		// A null value covers an absent image parameter; the expected status ends with a space.
		for (String image : new String[] { "missing.png", null })
		{
			make(dir, "image", image);
			assertFalse(image, initHangs());
			assertEquals("Error loading image ", host.status);
			assertEquals(DS_RotScale.DS_LOADED_ERROR, applet.loadState);
			BufferedImage screen = paintedFrame();
			int lit = 0;
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 40; x++) if (screen.getRGB(x, y) == WHITE) lit++;
			assertTrue(image + ": Error ... is drawn", lit > 0);
		}
	}

	@Test public void appletInfoNamesTheAppletAndItsAuthor()
	{
		String info = new DS_RotScale().getAppletInfo();
		assertTrue(info, info.startsWith("DS RotScale") && info.contains("Carla Acquacci"));
	}

	@Test public void stopEndsTheThread() throws Exception
	{
		started().start();
		Thread thread = applet.thread;
		applet.stop();
		thread.join(2000);
		assertFalse(thread.isAlive());
		// stop is expected both to end the thread and to clear the field.
		assertNull(applet.thread);
	}
}
