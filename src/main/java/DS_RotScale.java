/*
 * Draws a source image rotating and zooming about the applet centre, with optional scrolling text
 * and an overlay image on top. init reads parameters, loads the source pixels and scales them to
 * applet size, and builds fixed-point trig and zoom tables. It marks loading successful only after
 * the credits and author checks have set checkValue. start launches a thread whose loop calls
 * stepFrame to advance angle and zoom and refill framePixels, then paintFrame to composite through
 * an offscreen buffer, then pause to hold roughly a 10 ms period. Mouse movement can steer
 * rotation and zoom, and a host-bound registration key controls the banner and where clicks lead.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_RotScale extends Applet implements Runnable
{
	Thread thread;
	
	// Constants
	
	static final int DS_LOADED_ERROR = 0;
	static final int DS_LOADED_SUCCESS = 1;
	/**
	 * Sentinel that verifyAuthorKey stores in checkValue; init sets DS_LOADED_SUCCESS only when
	 * the two match, so frames advance only after that check has completed.
	 */
	static final int DS_checkValue = 0xFF000000;
	static final long DS_FRAME_DELAY = 10;
	/**
	 * Fixed point with 8 fractional bits, so 256 stands for 1.0 in the zoom table.
	 */
	static final int DS_FIXED_POINT_SHIFTS = 8;
	static final int DS_FIXED_POINT_UNITY = 256;
	/**
	 * Trig tables are scaled by 255 rather than 256, so cos 0 becomes 255 and x=100 maps to
	 * (100*255)>>8 = 99.
	 */
	static final int DS_FIXED_POINT_UNITY_DESTSIZE = 255;
	static final double DS_RADFACTOR = 0.017453292519943295;
	/**
	 * A registration key must be longer than this; the part under transformation is the key length
	 * minus this value.
	 */
	static final int DS_REGKEY_ACCURACY = 9;
	/**
	 * Index of the first key character copied into keyPartA.
	 */
	static final int DS_REGKEY_SEED = 1;
	/**
	 * Modulus for the per-character shift used in both key passes.
	 */
	static final int DS_REGKEY_SMILE = 7;
	/**
	 * Overtext speed in pixels per frame, used when the parameter is missing or outside 1 to 4.
	 */
	static final int DS_SCROLL_MEDIUMSPEED = 2;
	
	// Internal
	
	int loadState;

	/**
	 * Banner font; the width of siteUrlText in it is cached in urlTextWidth so the text can be
	 * centred.
	 */
	Font textFont = new Font("Helvetica",Font.BOLD,12);

	int width,height;

	// Data 
	
	int sourceImagePixels[];	// Source Image
	
	// Frame

	int framePixels[];
	/**
	 * Wraps framePixels; each stepFrame rewrites the array and then builds a new frameImage from
	 * this source.
	 */
	MemoryImageSource frameSource;
	Image frameImage;
	/**
	 * Frames since the last explicit System.gc call in run.
	 */
	int gcCounter;

	/**
	 * Set at the end of pause, so the next pause measures only the stepFrame and paint work done
	 * in between.
	 */
	long lastFrameTime;
	
	/**
	 * checkAuthor and verifyAuthorKey test fixed character positions of this string, so changing
	 * its text can make init loop forever.
	 */
	String authorLine = ("Applet by Carla Acquacci");
	/**
	 * Compared character by character with authorLine and siteUrlText in the credit checks; it
	 * must be at least 17 characters long.
	 */
	String authorEmail = ("studio@acquacci.example");
	
	// Overlays
	
	int overlayMode;		// 0:none 1:overtext 2:overimage 3:both
	
	int urlTextWidth;
	String siteUrlText = "www.acquacci.example";			
	String creditsWarning = "Don't remove Carla Acquacci's credits line";
	/**
	 * Exact value the "credits" applet parameter must have for checkCredits to return.
	 */
	String expectedCredits = authorLine+" ("+siteUrlText+")";
	
	/**
	 * Set by loadOverTexts and loadOverImage; init combines the two flags into overlayMode.
	 */
	boolean hasScrollText = false;
	boolean hasOverImage = false;
	
	// Offscreen image
	
	Image offscreenImage;
	/**
	 * All overlays and the banner are drawn here first, then copied to the screen with one
	 * drawImage.
	 */
	Graphics offscreenGraphics;
	
	// OverImage

	Image overImage;
	/**
	 * Top-left position of the overlay image, from parameters or centred by default.
	 */
	int overImageX, overImageY;
	int overImageWidth, overImageHeight;
	
	// Scrolling text
	int scrollIndex;
	/**
	 * Number of overtextN parameters found; scrollIndex cycles from 0 to scrollCount-1.
	 */
	int scrollCount;
	/**
	 * Current text position (scrollY is the baseline), advanced once per paint by drawScrollText.
	 */
	int scrollX, scrollY;
	int scrollTextWidth;
	int scrollTextHeight;
	
	// Protection
	
	int creditsOk,creditsCheck,checkValue;
	
	/**
	 * Previous mouse position; mouseMove compares it with the new one to infer direction.
	 */
	int lastMouseX;
	int lastMouseY;

	String startMessage = "RotScale started";

	// Options
	
	boolean interactive;
	
	/**
	 * Set on mouse enter and move, cleared on exit; the banner is drawn only while this is true
	 * and the applet is not registered.
	 */
	boolean showBanner = false;

	// Rotation
	
	int angleIndex;
	
	/**
	 * One entry per whole degree, scaled by 255.
	 */
	int cosTable[] = new int[360];
	int sinTable[] = new int[360];
	
	/**
	 * Starts zoom at the middle of the 0 to 127 table range.
	 */
	int zoomIndex = 64;
	/**
	 * zoomTable[i] is (i+1)/64 in 8.8 fixed point: index 0 gives 4, index 63 gives 256, index 127
	 * gives 512. rotateFrame multiplies by it, so larger values sample farther out and shrink the
	 * image; 512 shows it at half size.
	 */
	int zoomTable[] = new int[128];

	/**
	 * When interactive, horizontal mouse movement overwrites this each move.
	 */
	boolean clockwise;
	int rotSpeed;

	int scaleSpeed;
	
	// Additional Parameters

	int bgRgb;
	
	// Internals
	
	int angleStep;
	/**
	 * 0 means the mouse moved up, 1 down, and 2 no pending change; mouseMove sets it and stepFrame
	 * consumes it.
	 */
	int mouseDirection;
	/**
	 * Change in zoomIndex per frame; its magnitude is scaleSpeed and its sign flips at the table
	 * ends.
	 */
	int zoomStep;
	
	// Registration
	
	String regKey = "";	// User regkey
	
	URL regLinkUrl;		// Link to go to if registered
	String regTarget = "_blank";
	
	/**
	 * Shown in the status bar on mouse enter; replaced by "regstatusmsg" when a regkey is given.
	 */
	String statusMessage = authorLine;	// Applet status
	
	URL siteUrl;
	
	/**
	 * Becomes true only in checkRegistration when the key matches the page host.
	 */
	boolean registered = false;

	/**
	 * keyPartA holds the transformed middle of the key; keyPartB holds the whole key with its head
	 * overwritten by the reverse transform.
	 */
	byte keyPartA[];
	byte keyPartB[];
	
	// Text
	
	String overTexts[];
	/**
	 * Parallel arrays indexed by overtext number minus one.
	 */
	Color overTextColors[];
	Color overTextShadowColors[];
	Font overTextFonts[];
	FontMetrics overTextMetrics[];
	String overTextTypes[];
	int overTextSpeeds[];
	int overTextYs[];

	// App info

	public String getAppletInfo()
	{
		return "DS RotScale v1.0\n"+"by Carla Acquacci\n"+"studio@acquacci.example\n"+"www.acquacci.example";
	}
	
	// Initialization
	
	public void init()
	{
		// Runs first; when the credits parameter is missing or differs, checkCredits never
		// returns, so init stops here.
		checkCredits();

		showStatus ("Please wait ...");

		urlTextWidth = getFontMetrics (textFont).stringWidth(siteUrlText);
		
		// These dimensions size every pixel buffer below, and the source image is rescaled to
		// them.
		width = size().width; height = size().height;
		
		// Needs creditsOk, which is set only by a successful checkCredits.
		checkAuthor();

		// Init Frame
		
		framePixels = new int[width*height];	
		// Row-major buffer, with scanline length equal to width.
		frameSource = new MemoryImageSource(width,height,framePixels,0,width);
		
		// Offscreen image
		
		offscreenImage = createImage(width,height);
		// Must exist before loadOverTexts, which reads font metrics from offscreenGraphics.
		offscreenGraphics = offscreenImage.getGraphics();

		// Overlays

		loadOverTexts();
		loadOverImage();
				

		// Mode 0 means no overlays, 1 text only, 2 image only, and 3 both.
		if (!hasScrollText && !hasOverImage) overlayMode = 0;
		else if (hasScrollText && !hasOverImage) overlayMode = 1;
		else if (!hasScrollText && hasOverImage) overlayMode = 2;
		else overlayMode = 3;

		// Must run before checkRegistration, which reads regKey, and before initRotation, which
		// reads speeds and direction.
		readParameters ();	// Read Param values
		
		checkRegistration();

		// On failure loadState keeps its default of DS_LOADED_ERROR; the thread still runs and
		// paintFrame shows the error text.
		if ( !loadMainImage() )	// Load source image
		{
			showStatus ("Error loading image ");
			return;
		}
		
		verifyAuthorKey();
	
		initRotation();	// Init rotation values and tables
		
		if (checkValue==DS_checkValue) loadState = DS_LOADED_SUCCESS;
	}
	
	////////////////////////////////////////////////////////////////////
	// Thread Methods
	////////////////////////////////////////////////////////////////////
	
	public void start()
	{
		thread = new Thread (this); thread.start();
	}

	public void stop()
	{
		// Clearing thread also ends the while condition in run.
		if (thread != null){ thread.stop(); thread = null; }
	}
	
	public void run()
	{	
		showStatus (startMessage);
		
		System.gc();
		
		// One screen Graphics is obtained and reused for every frame.
		Graphics thisGraphics = getGraphics();
	
		lastFrameTime = System.currentTimeMillis();
		
		while (thread != null)
		{				
			// Painting continues even when loading failed, so the error message stays visible.
			if (loadState==DS_LOADED_SUCCESS) stepFrame();
			
			paintFrame(thisGraphics);
			
			pause();
			
			// Post-increment compares the old value, so 0 to 10 pass and the 12th frame triggers
			// gc and resets the counter.
			if (gcCounter++ > 10) { System.gc(); gcCounter = 0; } 
		}
	}
	
	synchronized void pause()
	{
		Thread.yield();

		getToolkit().sync();

		// If a frame took 4 ms, this sleeps 6 ms; at 10 ms or more it still sleeps 1 ms so other
		// threads get a turn.
		long thisPause = (DS_FRAME_DELAY)-(System.currentTimeMillis()-lastFrameTime);
		
		if (thisPause > 0) { try { Thread.sleep(thisPause); } catch (InterruptedException e) {} }
		else 
		{
			try { Thread.sleep(1); } catch (InterruptedException e) {}
		}
		
		lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Left empty so repaint requests do not clear the applet; all drawing comes from the run loop.
	 */
	public void update(Graphics thisGraphics)
	{
	}
	
	////////////////////////////////////////////////////////////////////
	// Frame paint
	////////////////////////////////////////////////////////////////////
	
	void paintFrame(Graphics thisGraphics)
	{
		// Banner centre; the box spans 64 pixels each side and 8 above and below.
		int banMidX = width>>1;
		int banMidY = height>>1;
		
		if (loadState==DS_LOADED_ERROR) 
		{ 
			thisGraphics.drawString ("Error ...", 10, 10); 
			return; 
		}
		
		if (frameImage!=null) 
		{
			if (overlayMode==0)
			{
				// A registered applet with no overlays draws straight to the screen and returns,
				// skipping the offscreen copy and the banner.
				if (!registered) offscreenGraphics.drawImage (frameImage,0,0, this);
				else { thisGraphics.drawImage (frameImage,0,0, this); return; }
			}
			else 
			if (overlayMode==1)
			{
				offscreenGraphics.drawImage (frameImage,0,0, this);
				drawScrollText(offscreenGraphics);
			}
			else 
			if (overlayMode==2)
			{
				offscreenGraphics.drawImage (frameImage,0,0, this);
				// The overlay image is drawn after the text in mode 3, so it covers the text where
				// they overlap.
				offscreenGraphics.drawImage (overImage,overImageX,overImageY,this);
			}
			else 
			{
				offscreenGraphics.drawImage (frameImage,0,0, this);
				drawScrollText(offscreenGraphics);
				offscreenGraphics.drawImage (overImage,overImageX,overImageY,this);
			}
		}
		
		if (showBanner && !registered)
		{
			offscreenGraphics.setColor (Color.white);
			offscreenGraphics.drawLine (banMidX-64,banMidY-8,banMidX+64,banMidY-8);
			offscreenGraphics.drawLine (banMidX-64,banMidY+8,banMidX+64,banMidY+8);
			offscreenGraphics.drawLine (banMidX-64,banMidY-8,banMidX-64,banMidY+8);
			offscreenGraphics.drawLine (banMidX+64,banMidY-8,banMidX+64,banMidY+8);

			offscreenGraphics.setColor (Color.blue);
			offscreenGraphics.fillRect(banMidX-63,banMidY-7,127,15);
			
			offscreenGraphics.setFont (textFont);
			offscreenGraphics.setColor (Color.yellow);
			// Centres the site text horizontally; +5 puts the baseline inside the 15-pixel blue
			// box.
			offscreenGraphics.drawString (siteUrlText, banMidX-(urlTextWidth>>1), banMidY+5);
		}
		
		thisGraphics.drawImage (offscreenImage,0,0, this);
	}
	
	////////////////////////////////////////////////////////////////////
	// Mouse Methods
	////////////////////////////////////////////////////////////////////
	
	public final boolean mouseEnter(Event ev, int x, int y) 
	{ 
		showStatus(statusMessage); showBanner = true; return true; 
	}

	public final boolean mouseExit(Event ev, int x, int y) 
	{ 
		showBanner = false; showStatus(""); return true; 
	}

	public final boolean mouseMove(Event ev, int x, int y) 
	{
		// Only horizontal motion changes the direction; equal x keeps the previous one.
		if (lastMouseX < x) clockwise = true;
		else
		if (lastMouseX > x) clockwise = false;
		
		// Screen y grows downward, so moving down selects 1, which stepFrame turns into zooming
		// toward larger table indexes.
		if (lastMouseY < y) mouseDirection = 1;
		else
		if (lastMouseY > y) mouseDirection = 0;
		else mouseDirection = 2;
		
		lastMouseX = x;
		lastMouseY = y;
		
		showBanner = true;
		
		return true; 
	}
	
	////////////////////////////////////////////////////////////////////
	// Protection Methods
	////////////////////////////////////////////////////////////////////

	void checkCredits()
	{
		String creds = null;
		
		// A missing parameter and a wrong one both end in an endless loop showing creditsWarning.
		creds = getParameter ("credits");
		
		if (creds != null)
		{
			if (creds.equals(expectedCredits)) creditsOk = 1;
			else while (true) { showStatus (creditsWarning); }
		}
		else while (true) { showStatus (creditsWarning); }
	}
	
	void checkAuthor()
	{
		int i;
		
		creditsCheck = 1;

		// Any matching character among the first 11 of authorEmail and authorLine, or creditsOk
		// still 0, loops forever.
		for (i=0; i<11; i++)
		{	
			if (authorEmail.charAt(i)==authorLine.charAt(i) || creditsOk == 0)
			while (true) 
			{
				showStatus (creditsWarning);
			}
		}
		
		// Resets registration before checkRegistration decides it.
		registered = false;
	}
	
	void verifyAuthorKey()
	{
		if (creditsOk != 0 && creditsCheck != 0)
		{		
			int i;
			
			// Any equal character among the first 17 of authorEmail and siteUrlText loops forever.
			for (i=0; i<17; i++)
			{	
				if (authorEmail.charAt(i)==siteUrlText.charAt(i))
				while (true) 
				{
					showStatus (creditsWarning);
				}
			}

			checkValue = DS_checkValue;	// Check value

			// Each failing branch of these fixed-position tests on authorLine loops forever.
			if (authorLine.charAt(1)=='p' && authorLine.charAt(7)=='b' && authorLine.charAt(21)=='c')
			{	
				if (authorLine.charAt(17)=='c' && authorLine.charAt(12)=='r' && authorLine.charAt(11)=='a') 
				{
				}
				else
				while (true) 
				{
					showStatus (creditsWarning);
				}
			}
			else
			while (true) 
			{
				showStatus (creditsWarning);
			}
		}
		else
		while (true) 
		{
			showStatus (creditsWarning);
		}
	}
	
	////////////////////////////////////////////////////////////////////
	// Init Methods
	////////////////////////////////////////////////////////////////////
	
	int[] scalePixels (int dest[], int destW, int destH, int source[], int sourceW, int sourceH)
	{
		int i_dest,offset;
		double ind_w,ind_h;
		
		// Nearest-neighbour ratios: with a 200-pixel-wide source and a 100-pixel-wide destination,
		// ind_w is 2, so destination x 10 reads source x 20.
		ind_w = (double)sourceW/destW;
		ind_h = (double)sourceH/destH;
	
		i_dest=0;
		
		for (int y=0;y<destH;y++)
		{
			offset = (int) (y*ind_h);
			for (int x=0;x<destW;x++)
			{
				// Fills exactly destW*destH entries, so dest must have at least that capacity.
				dest[i_dest++] = source[offset*sourceW+(int)(x*ind_w)];
			}
		}
		
		return dest;
	}
	
	boolean loadMainImage()
	{
		// The "image" parameter is resolved against the document base.
		Image sourceImage = loadImage (getParameter("image"));

		if (sourceImage==null) 
		{
			showStatus ("Error loading image "); return false; 
		}
		
		int sourceImageWidth = sourceImage.getWidth(this);
		int sourceImageHeight = sourceImage.getHeight(this);

		// Always applet-sized; an exactly matching image is grabbed directly, and any other size
		// is grabbed at its own size and scaled.
		sourceImagePixels = new int[width*height];

		if ( sourceImageWidth==width && sourceImageHeight==height )
		{
			if ( !grabPixels(sourceImage,sourceImagePixels,width,height) ) return false;
		}
		else	
		{
			int originalPixels[] = new int[sourceImageWidth*sourceImageHeight];
			
			if ( !grabPixels(sourceImage,originalPixels,sourceImageWidth,sourceImageHeight) ) return false;

			sourceImagePixels = scalePixels(sourceImagePixels,width,height,originalPixels,sourceImageWidth,sourceImageHeight);
		}
			
		sourceImage.flush(); sourceImage = null; System.gc();
		
		return true;
	}
	
	Image loadImage (String imageFile)
	{
		showStatus ("Loading Image ...");
		
		Image image;
		MediaTracker tracker = new MediaTracker (this);
		URL loadImageURL;
		
		// A malformed URL makes this return null, which callers treat as a failed load.
		try { loadImageURL = new URL (getDocumentBase(),imageFile); } catch (MalformedURLException e) { return null; }

		try
		{
			image = getImage (loadImageURL);
			
			tracker.addImage (image,1);
			tracker.waitForID  (1);
		}
		catch (InterruptedException e) { image = null; }

		if (tracker.isErrorID (1)) image = null;
		
		return image;
	}
	
	boolean grabPixels (Image grabSource, int data[], int w, int h)
	{
		int grabbed;
		// Fills data row by row with scanline w, so data needs at least w*h entries.
		PixelGrabber grabber = new PixelGrabber (grabSource,0,0,w,h,data,0,w);
		
		try { if (!grabber.grabPixels()) { showStatus ("Image error"); return false; } }
		catch (InterruptedException e) { showStatus ("Image error"); return false; }
		
		grabbed = grabber.status();
		// An aborted grab counts as failure even when grabPixels returned true.
		if ((grabbed&ImageObserver.ABORT) != 0) { showStatus ("Image error"); return false; }
		
		return true;
	}
	
	Color parseColor (String parm, Color defCol)
	{
		Color theColor = defCol;
		
		String htmlColor = getParameter(parm);
						
		// Only exactly six hex digits are accepted, so "FF8000" becomes orange; any other length
		// or non-hex text keeps the default.
		if (htmlColor != null && htmlColor.length()==6)
		{
			try { theColor = new Color(Integer.parseInt(htmlColor,16)); } catch (NumberFormatException e) { }
		}
		
		return theColor;
	}
	
	void readParameters()
	{
		bgRgb = parseColor("bgcolor",Color.black).getRGB();

		String rotSpeedText = getParameter ("rotspeed");
		
		if (rotSpeedText==null) rotSpeedText = "2";
		
		rotSpeed = Integer.parseInt(rotSpeedText);
		// Clamps to 1 to 8, so 12 becomes 8 and 0 becomes 1.
		rotSpeed = rotSpeed >= 1 ? (rotSpeed <= 8 ? rotSpeed : 8) : 1;
		
		String scaleSpeedText = getParameter ("scalespeed");
		
		if (scaleSpeedText==null) scaleSpeedText = "2";
		
		scaleSpeed = Integer.parseInt(scaleSpeedText);
		scaleSpeed = scaleSpeed >= 1 ? (scaleSpeed <= 8 ? scaleSpeed : 8) : 1;
		
		String directionText = getParameter ("direction");
		
		// Any value other than "clockwise", ignoring case, means counter-clockwise.
		if (directionText==null) clockwise = false;
		else
		if (directionText.equalsIgnoreCase("CLOCKWISE")) clockwise = true;
		else clockwise = false;
						
		String interactiveText = getParameter ("interactive");
		
		if (interactiveText==null) interactive = true;
		else
		if (interactiveText.equalsIgnoreCase("NO")) interactive = false;
		else interactive = true;
		
		statusMessage = authorLine;
		
		String regKeyText = getParameter ("regkey");
		
		if (regKeyText!=null)
		{
			regKey = regKeyText;
			
			String regLinkText = getParameter ("reglink");
			
			if (regLinkText!=null)
			{
				try { regLinkUrl = new URL("http://"+regLinkText); } catch (MalformedURLException e) { regLinkUrl = null; }
				
				String regTargetText = getParameter ("regtarget");
				
				if (regTargetText!=null) regTarget = regTargetText;
			}
			
			String regStatusText = getParameter ("regstatusmsg");
			
			if (regStatusText!=null) statusMessage = regStatusText;
		}
	}
	
	void initRotation()
	{
		zoomStep = scaleSpeed;
		mouseDirection = 2;
		
		// Clockwise is a decreasing angle index.
		if (clockwise) angleStep = -rotSpeed;
		else angleStep = rotSpeed;
		
		double ind = 0.015625;
		
		// Steps of 1/64 are exact in binary, so the running sum carries no rounding drift.
		for (int i=0; i<128; i++)
		{
			zoomTable[i] = (int) (ind*DS_FIXED_POINT_UNITY);
			ind += 0.015625;
		}
	
		initTrigTables();
	}
	
	////////////////////////////////////////////////////////////////////
	// Frame methods
	////////////////////////////////////////////////////////////////////
	
	void stepFrame()
	{
		if (interactive)
		{			
			// Recomputed every frame so that mouse-driven direction changes take effect.
			if (clockwise) angleStep = -rotSpeed;
			else angleStep = rotSpeed;
			
			// A vertical move changes the zoom direction once and is then marked consumed with 2.
			if (mouseDirection==0) { zoomStep = -scaleSpeed; mouseDirection = 2; }
			else
			if (mouseDirection==1) { zoomStep = scaleSpeed; mouseDirection = 2; }
		}
		
		// Adding 360 keeps the value non-negative before the modulo: index 1 with step -3 gives
		// 358.
		angleIndex = (angleIndex+angleStep+360)%360;

		// Bounces at the ends: index 126 with step 2 would reach 128, so the step becomes -2 and
		// the index moves to 124.
		if (zoomIndex+zoomStep > 127) zoomStep = -scaleSpeed;
		else
		if (zoomIndex+zoomStep < 0) zoomStep = scaleSpeed;
			
		zoomIndex += zoomStep;
				
		rotateFrame();
		
		// A new Image is created each frame from the refreshed buffer.
		frameImage = createImage (frameSource);
	}
	
	void initTrigTables()
	{
		for (int i=0; i<360; i++)
		{
			cosTable[i] = (int)((Math.cos(i*DS_RADFACTOR))*DS_FIXED_POINT_UNITY_DESTSIZE);
			sinTable[i] = (int)((Math.sin(i*DS_RADFACTOR))*DS_FIXED_POINT_UNITY_DESTSIZE);
		}
	}
	
	/**
	 * Inverse mapping: each destination pixel (i, j), measured from the centre, is rotated by
	 * angleIndex and scaled by zf to find source (u, v), which is sampled without interpolation.
	 * At angle 0 with zf 256, i=100 gives u=99.
	 */
	void rotateFrame()
	{
		int u,v,c,s;
	
		s = sinTable[angleIndex];
		c = cosTable[angleIndex];
		
		int midWidth = width>>1;
		int midHeight = height>>1;
		int sourceIndex,frameIndex=0;
		int zf = zoomTable[zoomIndex];
		
		// Runs from -midHeight to height-midHeight-1, which covers odd heights as well.
		for (int j=-midHeight; j<height-midHeight; j++)
		{
			// The row-dependent terms are computed once per row.
			int hs = (j*s)>>DS_FIXED_POINT_SHIFTS;
			int hc = (j*c)>>DS_FIXED_POINT_SHIFTS;

			for (int i=-midWidth; i<width-midWidth; i++)
			{
				u = ((((i*c)>>DS_FIXED_POINT_SHIFTS)-hs)*zf)>>DS_FIXED_POINT_SHIFTS;
				v = ((((i*s)>>DS_FIXED_POINT_SHIFTS)+hc)*zf)>>DS_FIXED_POINT_SHIFTS;

				// Source coordinates outside the image get bgRgb. These bounds keep sourceIndex
				// inside sourceImagePixels.
				if ( (u <= -midWidth) || (u >= width-midWidth) 
					|| (v <= -midHeight) || (v >= height-midHeight) ) 
					framePixels[frameIndex++] = bgRgb;
				else 
				{
					// Converts the centre-relative (u, v) back to a row-major index.
					sourceIndex = (v+midHeight)*width+(u+midWidth);
					framePixels[frameIndex++] = sourceImagePixels[sourceIndex];
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Registration
	//////////////////////////////////////////////////////////////////////
	
	void checkRegistration()
	{
		URL docBase;
		
		docBase = getDocumentBase();
		
		// An empty host skips the key check, so the applet stays unregistered.
		String pageHostName = docBase.getHost();
		int pageHostNameLength = pageHostName.length();
		
		docBase = null;		// Food for the gc ...
		
		if (((pageHostNameLength > 0) && (regKey.length() > DS_REGKEY_ACCURACY)))
		{	
			// For a 15-character key, verifyLength is 6 and verifyDBLLength is 15, the whole key.
			int verifyLength = regKey.length()-DS_REGKEY_ACCURACY;
			int verifyDBLLength = verifyLength+DS_REGKEY_ACCURACY;
	
			keyPartA = new byte[verifyLength];

			// keyPartA receives characters 1 to verifyLength of the key, as low bytes.
			regKey.getBytes(DS_REGKEY_SEED,verifyLength+DS_REGKEY_SEED,keyPartA,0);
														
			keyPartB = new byte[verifyDBLLength];

			regKey.getBytes(0,verifyDBLLength,keyPartB,0);
			
			byte thisChar;
			int newChar;

			int thisIndex;
			int thisShift,thisIncrement;
			
			thisIndex=0;

			// For verifyLength 10, the shift starts at 3 and grows by 1 per character modulo 7.
			thisShift = verifyLength%DS_REGKEY_SMILE;
			thisIncrement = verifyLength%3;

			// Forward pass: digits and letters are shifted cyclically within their own range, '*'
			// becomes '-', '-' becomes '.', and other bytes are unchanged.
			while (thisIndex < verifyLength)
			{
				thisChar = keyPartA[thisIndex];
				
				newChar = thisChar + thisShift;
				
				if ( (thisChar >= '0') && (thisChar <= '9') )
				{
					keyPartA[thisIndex] = newChar <= '9' ? (byte) newChar : (byte)(newChar-10);
				}
				else
				if ( (thisChar >= 'A') && (thisChar <= 'Z') )
				{
					keyPartA[thisIndex] = newChar <= 'Z' ? (byte) newChar : (byte)(newChar-26);
				}
				else
				if ( (thisChar >= 'a') && (thisChar <= 'z') )
				{
					keyPartA[thisIndex] = newChar <= 'z' ? (byte) newChar : (byte)(newChar-26);
				}
				else
				if ( thisChar == '*' )
						{ thisChar = '-'; keyPartA[thisIndex] = thisChar; }
				else
				if ( thisChar == '-' )
						{ thisChar = '.'; keyPartA[thisIndex] = thisChar; };

				thisShift = (thisShift+thisIncrement)%DS_REGKEY_SMILE;
				
				thisIndex++;
			}
			
			thisIndex=0;

			// Restarts the same shift sequence so that the reverse pass below undoes the forward
			// shifts of keyPartA.
			thisShift = verifyLength%DS_REGKEY_SMILE;
			thisIncrement = verifyLength%3;
																
			// Reverse pass writes into keyPartB from index 1, leaving keyPartB[0] and the trailing
			// 9 bytes as copied from the key.
			while (thisIndex < verifyLength)
			{
				thisChar = keyPartA[thisIndex];
				
				newChar = thisChar - thisShift;
								
				if ( (thisChar >= '0') && (thisChar <= '9') )
				{
					keyPartB[thisIndex+1] = newChar >= '0' ? (byte) newChar : (byte)(newChar+10);
				}
				else
				if ( (thisChar >= 'A') && (thisChar <= 'Z') )
				{
					keyPartB[thisIndex+1] = newChar >= 'A' ? (byte) newChar : (byte)(newChar+26);
				}
				else
				if ( (thisChar >= 'a') && (thisChar <= 'z') )
				{
					keyPartB[thisIndex+1] = newChar >= 'a' ? (byte) newChar : (byte)(newChar+26);
				}
				else
				if ( thisChar == '-' )
						{ thisChar = '*'; keyPartB[thisIndex+1] = thisChar; }
				else
				if ( thisChar == '.' )
						{ thisChar = '-'; keyPartB[thisIndex+1] = thisChar; } ;

				thisShift = (thisShift+thisIncrement)%DS_REGKEY_SMILE;
				
				thisIndex++;
			}

			byte partBCopy[] = new byte[verifyLength];
			
			// partBCopy holds keyPartA from index 4 onward; its last four bytes stay zero.
			if (verifyLength > 4)
			for (int i=0; i<(verifyLength-4); i++)
			{
				partBCopy[i] = keyPartA[i+4];
			}

			// The trailing part of the key must match head characters and values derived from the
			// final thisShift and thisIncrement; all indexes stay below the key length.
			if ((keyPartB[0]==keyPartB[(verifyLength>>1)]) && (keyPartB[1+verifyLength]==keyPartB[1]) 
				&& (keyPartB[1+verifyLength+1]==keyPartB[(verifyLength>>1)])
				&& (keyPartB[1+verifyLength+2]==(byte)((int)('a')+thisShift)) 
				&& (keyPartB[1+verifyLength+3]=='-')
				&& (keyPartB[1+verifyLength+4]==(byte)((int)('z')-thisIncrement)) 
				&& (keyPartB[1+verifyLength+5]==(byte)((int)('n')+thisShift))
				&& (keyPartB[1+verifyLength+6]==keyPartB[1]) 
				&& (keyPartB[1+verifyLength+7]==keyPartB[verifyLength]))
			{				
				// The page host must equal, ignoring case, either the whole transformed middle or
				// its tail from index 4.
				if ( pageHostName.equalsIgnoreCase(new String(keyPartA,0)) 
					|| pageHostName.equalsIgnoreCase(new String(partBCopy,0)) )
					registered = true;
			
			}
		}

		try { siteUrl = new URL("http://"+siteUrlText); } catch (MalformedURLException e) { siteUrl=null; }
	}

	public final boolean mouseDown(Event ev, int x, int y) 
	{
		if (!registered)	
		{
	  		// An unregistered click opens the site page in a new window; a registered click
	  		// without reglink does nothing.
	  		getAppletContext().showDocument(siteUrl,"_blank");
	  	}
		else
		{
			if (regLinkUrl!=null)
			{
				if (regTarget!=null)
				getAppletContext().showDocument(regLinkUrl,regTarget);
				else
				getAppletContext().showDocument(regLinkUrl);
			}
		}
		
		return true; 
	}

	//////////////////////////////////////////////////////////////////////
	// Overlaid Text
	//////////////////////////////////////////////////////////////////////

	void loadOverTexts()
	{
		int lastOverText=0;
		
		String anOverText;
		
		do { anOverText=getParameter("overtext"+(++lastOverText)); }
		while (anOverText!=null);
		
		lastOverText--;
		
		if (lastOverText > 0)
		{
			hasScrollText = true;
			
			scrollCount = lastOverText;
			
			overTexts = new String[scrollCount];
			overTextColors = new Color[scrollCount];
			overTextShadowColors = new Color[scrollCount];
			
			overTextFonts = new Font[scrollCount];
			overTextMetrics = new FontMetrics[scrollCount];
			overTextTypes = new String[scrollCount];
			
			overTextSpeeds = new int[scrollCount];
			overTextYs = new int[scrollCount];
			
			for (int i=0; i<scrollCount; i++)
			{
				overTexts[i] = getParameter("overtext"+String.valueOf(i+1));
				overTextColors[i] = parseColor("overtextcol"+String.valueOf(i+1),Color.white);
				overTextShadowColors[i] = parseColor("overtextcols"+String.valueOf(i+1),Color.black);

				String thisText;
				
				thisText = getParameter("overtexty"+String.valueOf(i+1));
				
				// The y position defaults to 10.
				if (thisText==null) overTextYs[i] = 10;
				else overTextYs[i] = Integer.parseInt(thisText);	
			
				String fontName = getParameter("overTextFont"+String.valueOf(i+1));
								
				if (fontName==null) fontName = "Helvetica";
					
				int style;
				
				thisText = getParameter("overTextStyle"+String.valueOf(i+1));
				
				if (thisText==null) style = Font.PLAIN;
				else
				if (thisText.equalsIgnoreCase("PLAIN")) style = Font.PLAIN;
				else 
				if (thisText.equalsIgnoreCase("BOLD")) style = Font.BOLD;
				else 
				if (thisText.equalsIgnoreCase("ITALIC")) style = Font.ITALIC;
				else 
				if (thisText.equalsIgnoreCase("BOLD ITALIC")) style = Font.BOLD+Font.ITALIC;
				else style = Font.PLAIN;
					
				int fontSize;
				String sizeName = getParameter("overTextSize"+String.valueOf(i+1));
				
				if (sizeName==null) fontSize=24;
				else fontSize = Integer.parseInt(sizeName);
	
				overTextFonts[i] = new Font(fontName,style,fontSize);
	
				// Uses offscreenGraphics, which is why init creates the offscreen image before
				// calling this method.
				overTextMetrics[i] = offscreenGraphics.getFontMetrics(overTextFonts[i]);
			
				overTextTypes[i] = getParameter("overTextType"+String.valueOf(i+1));
				
				// Any type other than scrolldown, scrollup or scrollright behaves as scrollleft.
				if (overTextTypes[i]==null) overTextTypes[i] = "scrollleft";
											
				thisText = getParameter("overtextspeed"+String.valueOf(i+1));
				
				if (thisText==null) overTextSpeeds[i] = DS_SCROLL_MEDIUMSPEED;
				else 
				{	
					overTextSpeeds[i] = Integer.parseInt(thisText);
					// Out-of-range speeds fall back to 2.
					if (!(overTextSpeeds[i] >= 1 && overTextSpeeds[i] <= 4)) overTextSpeeds[i] = DS_SCROLL_MEDIUMSPEED;
				}
			}
			
			// Positions the first text, since scrollIndex is still 0.
			resetScrollText();		
		}
	}
	
	/**
	 * Places the current text just outside its starting edge, or at the top for scrolldown, with
	 * the width and height cached for the exit test.
	 */
	void resetScrollText()
	{
		scrollTextWidth = overTextMetrics[scrollIndex].stringWidth(overTexts[scrollIndex]);
		scrollTextHeight = overTextMetrics[scrollIndex].getHeight();
	
		if (overTextTypes[scrollIndex].equalsIgnoreCase("scrolldown")) 
		{
			scrollX = (width-scrollTextWidth) >> 1;
			scrollY = 0;
		}
		else
		if (overTextTypes[scrollIndex].equalsIgnoreCase("scrollup")) 
		{
			scrollX = (width-scrollTextWidth) >> 1;
			scrollY = height+scrollTextHeight;
		}
		else
		if (overTextTypes[scrollIndex].equalsIgnoreCase("scrollright")) 
		{ 
			scrollX = -scrollTextWidth; 
			// The baseline is y plus 5/8 of the text height: a height of 16 gives 8+2, so y 10
			// puts the baseline at 20.
			scrollY = overTextYs[scrollIndex]+(scrollTextHeight>>1)+(scrollTextHeight>>3);
		}
		else 
		{
			scrollX = width;
			scrollY = overTextYs[scrollIndex]+(scrollTextHeight>>1)+(scrollTextHeight>>3);
		}
	}

	/**
	 * Draws a one-pixel shadow down and to the right, then the text, then moves it by its speed;
	 * once it is fully past an edge, the next text in the cycle is set up.
	 */
	void drawScrollText(Graphics g)
	{
		g.setFont (overTextFonts[scrollIndex]);
		g.setColor (overTextShadowColors[scrollIndex]);

		g.drawString	(
					overTexts[scrollIndex],
					scrollX+1,scrollY+1
					);
					
		g.setColor (overTextColors[scrollIndex]);

		g.drawString	(
					overTexts[scrollIndex],
					scrollX,scrollY
					);
	
		if (overTextTypes[scrollIndex].equalsIgnoreCase("scrolldown")) scrollY += overTextSpeeds[scrollIndex];
		else
		if (overTextTypes[scrollIndex].equalsIgnoreCase("scrollup")) scrollY -= overTextSpeeds[scrollIndex];
		else
		if (overTextTypes[scrollIndex].equalsIgnoreCase("scrollright")) scrollX += overTextSpeeds[scrollIndex];
		else scrollX -= overTextSpeeds[scrollIndex];
			
		// The bounds include the text size, so the text has fully left the applet before it is
		// replaced.
		if ( 	(scrollY > height+scrollTextHeight) 
			|| (scrollY < -scrollTextHeight)
			|| (scrollX > width ) 
			|| (scrollX < -scrollTextWidth))
		{
			scrollIndex++;

			// Wraps back to the first text after the last one.
			if (scrollIndex >= scrollCount) scrollIndex=0;
			
			resetScrollText();		
		}
	}

	void loadOverImage()
	{
		String overImageName = getParameter("OverImage");
		
		if (overImageName!=null)
		{
			// Blocks until loaded; a failed load leaves overImage null and hasOverImage false.
			overImage = loadImage (overImageName);
		}
		
		if (overImage!=null)
		{
			hasOverImage = true;
			
			overImageWidth = overImage.getWidth(this);
			overImageHeight = overImage.getHeight(this);
			
			String overImageParam;
			
			overImageParam = getParameter("OverImageX");
			
			// The default centres the image: a 200-pixel applet and a 50-pixel image give x 75.
			if (overImageParam==null) overImageX = (width>>1)-(overImageWidth>>1);
			else overImageX = Integer.parseInt(overImageParam);
			
			overImageParam = getParameter("OverImageY");
			
			if (overImageParam==null) overImageY = (height>>1)-(overImageHeight>>1);
			else overImageY = Integer.parseInt(overImageParam);
		}
	}

}
