/*
 * One object serves as both applet stub and context: getAppletContext returns itself, so status
 * and showDocument calls from the applet land in fields the tests read.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The browser's part in the tests: page parameters from a map, the given document base, images
 * through Toolkit, and the last status line and shown document recorded for the tests to read.
 */
public class TestHost implements AppletStub, AppletContext
{
	final Map<String,String> params = new HashMap<>();
	final URL base;
	/**
	 * Volatile because showStatus can run on the applet's own init or animation thread while the
	 * test thread reads it.
	 */
	volatile String status;
	URL shownUrl;
	String shownTarget;

	TestHost(URL base) { this.base = base; }

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	/**
	 * Names not in the map give null, as an absent page parameter would.
	 */
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) { return null; }
	/**
	 * Toolkit.createImage returns at once and loads the picture later, so callers must wait for
	 * it.
	 */
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	/**
	 * The one-argument form records a null target.
	 */
	public void showDocument(URL url) { showDocument(url, null); }
	public void showDocument(URL url, String target) { shownUrl = url; shownTarget = target; }
	public void showStatus(String text) { status = text; }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
