/*
 * Tests FadeText by hosting it the way a page would: start fills the parameter map, puts the
 * applet in a Frame with a Host as stub and context, calls init, and waits for the animation
 * thread to move fadeStep off 1. draw and colours then set fadeStep themselves and call onDraw on
 * a fresh image, so each test checks a chosen step's colours or ink bounds without depending on
 * timing. Clicks and window events go through deliver on the event thread, and Host serves params
 * and records each URL the applet asks to show in shown. closeWindows disposes every window after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/**
 * Runs FadeText as its host joins it: inside a displayable Frame, with a stub and applet context
 * of the test's own, then init(). Needs a display (Xvfb).
 */
public class FadeTextTest {
  /**
   * Size of the applet and of every image draw makes, so the pixel scans cover exactly the
   * applet's area.
   */
  static final int WIDTH = 200, HEIGHT = 60;

  /**
   * Read by Host.getParameter; a name not in the map comes back null, which the applet sees as an
   * unset parameter.
   */
  final Map<String, String> params = new HashMap<>();
  /**
   * Compared as a whole list in call order, so a test expects exactly the pages its clicks
   * produced.
   */
  final List<String> shown = new ArrayList<>();   // "url target" for each showDocument call
  /**
   * Set by start; the helpers below need start to have run first.
   */
  FadeText applet;

  /**
   * Unless a test says otherwise, the animation thread draws its first frame and then sleeps, so the
   * test draws the following frames itself.
   */
  void start(String... namesAndValues) throws InterruptedException {
    // Defaults go in before the loop so that pairs given by a test replace them, as the settings
    // test does with MSEC and WAIT.
    params.put("MSEC", "600000");
    params.put("WAIT", "0");
    // Arguments come as name, value pairs; an odd count throws on the last name.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      params.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    Frame frame = new Frame();
    // Without a layout manager the frame leaves the applet at the size set below.
    frame.setLayout(null);
    applet = new FadeText();
    // Applet.getParameter goes through the stub, so the stub must be in place before init.
    applet.setStub(new Host());
    applet.setSize(WIDTH, HEIGHT);
    frame.add(applet);
    // Creates native peers so the applet is displayable without the frame ever being shown.
    frame.addNotify();
    applet.init();
    // No timeout: if the animation thread never changes fadeStep, the test hangs here.
    while (applet.fadeStep == 1) {
      Thread.sleep(5);
    }
  }

  @After
  public void closeWindows() throws Exception {
    // Window.getWindows also holds any about window a click opened, so nothing leaks into the next
    // test.
    EventQueue.invokeAndWait(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
    });
  }

  /** Draws the frame at the given step on a fresh black image, advancing the applet as its thread does. */
  BufferedImage draw(int step) {
    // A new TYPE_INT_RGB image is all zero, that is, black.
    BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    // onDraw also advances state: in the fading test, drawing step 200 moves textIndex on and
    // resets fadeStep to 0.
    applet.fadeStep = step;
    applet.onDraw(image.getGraphics());
    return image;
  }

  /** The colours drawn, black left out. */
  Set<Color> colours(int step) {
    BufferedImage image = draw(step);
    Set<Color> colours = new HashSet<>();
    for (int x = 0; x < WIDTH; x++) {
      for (int y = 0; y < HEIGHT; y++) {
        // Color(int) sets alpha to 255, so these compare equal to Color constants such as
        // Color.BLACK.
        colours.add(new Color(image.getRGB(x, y)));
      }
    }
    colours.remove(Color.BLACK);
    return colours;
  }

  /** The bounds of what is drawn on black at full colour. */
  Rectangle ink() {
    // Step 100 is where the fading test sees the text's full colour.
    BufferedImage image = draw(100);
    Rectangle ink = null;
    for (int x = 0; x < WIDTH; x++) {
      for (int y = 0; y < HEIGHT; y++) {
        // The mask drops alpha; any non-black pixel counts, so the bounds are the text's only when
        // the background draws black.
        if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
          Rectangle pixel = new Rectangle(x, y, 1, 1);
          // Grows to the smallest rectangle holding every inked pixel; stays null if nothing is
          // drawn.
          ink = ink == null ? pixel : ink.union(pixel);
        }
      }
    }
    return ink;
  }

  /** Hands the event to its component on the event thread, as the host does. */
  static void deliver(AWTEvent event) throws Exception {
    // invokeAndWait returns only after dispatch, so the applet's listeners have run before the
    // test checks their effects.
    EventQueue.invokeAndWait(() -> ((Component) event.getSource()).dispatchEvent(event));
  }

  void click() throws Exception {
    // No modifiers, at (10, 10), one click, not a popup trigger.
    deliver(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
  }

  /** Text, size, colour, point and style of entry n. */
  List<Object> entry(int n) {
    // Entries sit flat in one list, seven slots each; entry 2, for example, is slots 14 to 18, and
    // the last two slots are not checked.
    return applet.entries.subList(n * 7, n * 7 + 5);
  }

  @Test
  public void fadesEachTextInFromTheBackgroundAndOutThenMovesOnWrappingToTheFirst() throws Exception {
    start("BGCOLOR", "204060", "TEXT0", "One", "COLOR0", "A080E0", "TEXT1", "Two", "COLOR1", "00FF00");
    Set<Color> background = Collections.singleton(new Color(0x204060));
    // Midway from 204060 (32, 64, 96) to A080E0 (160, 128, 224) is (96, 96, 160); step 150 must
    // match it, so fading out mirrors fading in.
    Set<Color> halfway = Collections.singleton(new Color(96, 96, 160));

    assertEquals(background, colours(0));
    assertEquals(halfway, colours(50));
    assertEquals(Collections.singleton(new Color(0xA080E0)), colours(100));
    assertEquals(halfway, colours(150));
    assertEquals(0, applet.textIndex);
    assertEquals(background, colours(200));
    assertEquals(1, applet.textIndex);
    assertEquals(0, applet.fadeStep);
    assertEquals(Collections.singleton(Color.GREEN), colours(100));
    // With two texts, finishing the second wraps back to the first.
    colours(200);
    assertEquals(0, applet.textIndex);

    Thread animation = applet.thread;
    applet.destroy();   // the host leaves the page
    // Bounded wait, so a thread that ignores destroy fails the assertion instead of hanging.
    animation.join(5000);
    assertFalse(animation.isAlive());
  }

  @Test
  public void settingsCarryOnToLaterTextsAndDefaultWhenAbsentOrMalformed() throws Exception {
    // TEXT3 is missing, so TEXT4 is never read and count stops at 3; "soon" and "later" give a
    // delay of 10 and a wait of 500.
    start("MSEC", "soon", "WAIT", "later", "ABOUT", "none", "BGCOLOR", "FF8000",
          "TEXT0", "a",
          "TEXT1", "b", "SIZE1", "20", "COLOR1", "00FF00", "X1", "5", "Y1", "-2", "STYLE1", "3",
          "TEXT2", "c", "X2", "9", "STYLE2", "7",
          "TEXT4", "after the gap");

    assertEquals(3, applet.count);
    assertEquals(Arrays.asList("a", 14, new Color(0x007FFF), new Point(-1, -1), Font.PLAIN), entry(0));
    // Style 3 is BOLD (1) | ITALIC (2); size, colour and point left unset in TEXT2 carry over from
    // TEXT1.
    assertEquals(Arrays.asList("b", 20, Color.GREEN, new Point(5, -2), Font.BOLD | Font.ITALIC), entry(1));
    // X without Y keeps the last point; an unknown style is plain.
    assertEquals(Arrays.asList("c", 20, Color.GREEN, new Point(5, -2), Font.PLAIN), entry(2));
    assertEquals(10, applet.delay);
    assertEquals(500, applet.waitTime);
    // The lower-case "none" still leaves aboutFlag set.
    assertTrue(applet.aboutFlag);
  }

  @Test
  public void placesTextAtItsPointCentredOrAtTheFarEdge() throws Exception {
    // Entries 1 to 3 carry size 20 over from entry 0; X and Y of -1 centre the text, -2 put it at
    // the far edge.
    start("TEXT0", "Mm", "SIZE0", "20", "X0", "-1", "Y0", "-1",
          "TEXT1", "Mm", "X1", "-2", "Y1", "-2",
          "TEXT2", "Mm", "X2", "30", "Y2", "5",
          "TEXT3", "Mm Mm Mm Mm Mm Mm Mm Mm Mm Mm Mm", "X3", "-2", "Y3", "-2");

    Rectangle centred = ink();
    assertEquals(WIDTH / 2, centred.getCenterX(), 3);
    // Lowest ink row at (60 - 20) / 2 + 20 - 1 = 39; "Mm" has no descenders, so its ink marks
    // where the text's bottom lands.
    assertEquals((HEIGHT - 20) / 2 + 20 - 1, centred.y + centred.height - 1);
    applet.textIndex = 1;
    Rectangle farEdge = ink();
    assertEquals(WIDTH, farEdge.x + farEdge.width, 3);
    assertEquals(HEIGHT - 1, farEdge.y + farEdge.height - 1);
    applet.textIndex = 2;
    Rectangle atPoint = ink();
    assertEquals(30, atPoint.x, 3);
    // At y 5 with size 20 the lowest ink row is 24.
    assertEquals(5 + 20 - 1, atPoint.y + atPoint.height - 1);
    applet.textIndex = 3;   // wider than the applet: starts at its left edge
    assertEquals(0, ink().x, 3);
  }

  @Test
  public void withAboutNoneAClickOpensTheCurrentTextsUrlInItsTarget() throws Exception {
    // Only with NONE does a click follow the current text's URL: no target means _top, and the
    // malformed URL and the text without one show nothing.
    start("ABOUT", "NONE",
          "TEXT0", "a", "URL0", "http://author.example/a", "TARGET0", "_blank",
          "TEXT1", "b", "URL1", "http://author.example/b",
          "TEXT2", "c", "URL2", "not a url",
          "TEXT3", "d");

    for (int n = 0; n < 4; n++) {
      applet.textIndex = n;
      click();
    }
    assertEquals(Arrays.asList("http://author.example/a _blank", "http://author.example/b _top"), shown);
    assertNull(applet.about);
  }

  @Test
  public void aClickOpensTheAboutWindowWhoseButtonOpensTheAuthorsPage() throws Exception {
    start("TEXT0", "a", "URL0", "http://author.example/a");

    // With the about window enabled, clicks open it once and never the text's URL.
    click();
    FadeAbout about = applet.about;
    assertTrue(about.isVisible());
    click();
    assertSame(about, applet.about);
    assertTrue(shown.isEmpty());

    // The sixth child of FadeAbout, so this index depends on the order its components were added.
    Button button = (Button) about.getComponent(5);
    deliver(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    assertEquals(Arrays.asList("http://author.example/ _top"), shown);

    // Closing drops applet.about and hides the window, so the next click builds a new one.
    deliver(new WindowEvent(about, WindowEvent.WINDOW_CLOSING));
    assertNull(applet.about);
    assertFalse(about.isVisible());
    click();
    assertNotNull(applet.about);
    assertNotSame(about, applet.about);
  }

  @Test
  public void textEscapesBecomeTheirCharacters() throws Exception {
    start("TEXT0", "a\\\\b", "TEXT1", "caf\\u00e9 \\U0041", "TEXT2", "ends in \\", "TEXT3", "bad \\uZZZZ");

    assertEquals("a\\b", entry(0).get(0));
    assertEquals("caf\u00e9 A", entry(1).get(0));
    assertEquals("ends in \\", entry(2).get(0));
    assertEquals("bad \\uZZZZ", entry(3).get(0));
  }

  /** The host's side: hands the applet its parameters and records the pages it asks to show. */
  class Host implements AppletStub, AppletContext {
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    /**
     * The directory holding the compiled test class, also used as the document base.
     */
    public URL getCodeBase() { return FadeTextTest.class.getResource(""); }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    /**
     * The applet gets no images, sounds, other applets or streams from this host.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    /**
     * Recorded as _self, so a record ending in _top came from the two-argument call.
     */
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
  }
}
