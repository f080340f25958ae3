/*
 * JUnit tests that start the gokuraku_measure sketch in a real window and drive it with synthetic
 * mouse and key events and with the file, folder and stick callbacks its dialogs would make. Each
 * test then checks the sketch's fields, its pixels, its console output or the text files it
 * writes. The sketch calls post() after every frame. frame() queues a task for that hook and
 * blocks until the animation thread has run it, so every read and callback happens between two
 * frames on the sketch's own thread. send() posts events and waits out two frames, and await()
 * polls for window sizes or dialogs that appear asynchronously.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the real sketch in a window (Xvfb when headless) and drives it as a user does.
public class GokurakuMeasureTest {
  /**
   * Their bytes are what the sketch records for a clicked point: 0xC8,0x1E,0x28 in the red half
   * and 0x0A,0x78,0xFA in the blue half.
   */
  static final int RED = 0xC81E28, BLUE = 0x0A78FA;	//left half, right half of each test image

  //Processing draws the window from its animation thread and, on expose, from the AWT one: the two can
  //race over the back buffers after a resize and end the animation thread. Here only the first draws.
  static {
    // The listener sees hierarchy events from every component, and the instanceof test picks out
    // the sketch canvas. It is set in a static block so it is active before any sketch window of
    // this class exists.
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      if (e.getSource() instanceof PSurfaceAWT.SmoothCanvas) ((Component) e.getSource()).setIgnoreRepaint(true);
    }, AWTEvent.HIERARCHY_EVENT_MASK);
  }

  /**
   * JUnit gives each test a fresh directory, so images and .txt data files written by one test
   * never reach another.
   */
  @TempDir Path dir;
  gokuraku_measure s;
  Thread animation;
  /**
   * Tasks are added by the test thread and polled by the animation thread, hence a concurrent
   * queue.
   */
  final ConcurrentLinkedQueue<Runnable> in_frame = new ConcurrentLinkedQueue<>();

  @BeforeEach
  void start() {
    PApplet.useNativeSelect = false;	//a Swing dialog: the GTK one may close by itself under Xvfb
    s = new gokuraku_measure();
    // Registered before runSketch, so post() is hooked in for the sketch's frames.
    s.registerMethod("post", this);
    PApplet.runSketch(new String[] {"gokuraku_measure"}, s);
    // The supplier runs on the animation thread, so this returns that thread for stop() to join,
    // and it also waits for the first frame.
    animation = frame(Thread::currentThread);
    // 700x650 is the menu window that the tests expect after closing an image.
    await(() -> window(700, 650));
  }

  @AfterEach
  void stop() throws InterruptedException {
    // dispose() ends the sketch loop; joining for up to 5 s keeps this sketch's thread from
    // overlapping the next test's.
    s.dispose();
    animation.join(5000);
    // Any leftover windows are disposed, including file dialogs a test opened.
    for (Window w : Window.getWindows()) w.dispose();
  }

  // called by the sketch after each frame, on its animation thread; what is queued meanwhile waits a frame
  public void post() {
    // The count is taken before polling, so the loop is bounded even when tasks are queued while
    // it runs.
    for (int n = in_frame.size(); n > 0; n--) in_frame.poll().run();
    //after a resize, let the AWT thread lay out (and draw) the window before this thread draws again
    Component canvas = (Component) s.getSurface().getNative();
    // The wait is capped at 2 s; if the sizes still differ, post() returns without failing.
    long end = System.currentTimeMillis() + 2000;
    do {
      try {
        // sync() flushes pending drawing, and the empty invokeAndWait returns only after the AWT
        // queue has processed everything posted before it.
        Toolkit.getDefaultToolkit().sync();
        EventQueue.invokeAndWait(() -> {});
      } catch (Exception e) {
        // Thrown on the animation thread, so an interrupted wait surfaces there.
        throw new AssertionError(e);
      }
    } while ((canvas.getWidth() != s.width || canvas.getHeight() != s.height) && System.currentTimeMillis() < end);
  }

  <T> T frame(Supplier<T> f) {
    CompletableFuture<T> done = new CompletableFuture<>();
    // complete() runs inside post(), so the value is taken on the animation thread between frames.
    in_frame.add(() -> done.complete(f.get()));
    try {
      // If no frame runs the task within 10 s, the test fails with "no frame drawn".
      return done.get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new AssertionError("no frame drawn", e);
    }
  }

  // a dialog's or the drop handler's callback, between two frames
  void run(Runnable r) {
    // Wraps the Runnable as a Supplier that returns null.
    frame(() -> { r.run(); return null; });
  }

  // events are handled after draw(): two frames later they are done
  void send(Event... events) {
    for (Event e : events) s.postEvent(e);
    // Each run() waits for its own post() call, so the events have passed through at least one
    // full draw-then-handle cycle.
    run(() -> {});
    run(() -> {});
  }

  static void await(BooleanSupplier c) {
    // Polls every 20 ms and fails with "timed out" after 10 s; window sizes change on other
    // threads, so one check is not enough.
    long end = System.currentTimeMillis() + 10000;
    while (!c.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static MouseEvent mouse(int action, int x, int y, int button) {
    // Modifiers are 0 and the click count is 1; a held Shift or Ctrl reaches the sketch only
    // through the separate key events that click_with sends.
    return new MouseEvent(null, 0, action, 0, x, y, button, 1);
  }

  static KeyEvent key(int action, char k, int code) {
    // The last argument marks the key as not auto-repeated.
    return new KeyEvent(null, 0, action, 0, k, code, false);
  }

  void click(int x, int y, int button) {
    send(mouse(MouseEvent.PRESS, x, y, button), mouse(MouseEvent.RELEASE, x, y, button));
  }

  void click(int x, int y) {
    click(x, y, PApplet.LEFT);
  }

  // Shift or Ctrl held down during a left click
  void click_with(int code, int x, int y) {
    // All four events are queued before the two frames run, in the order press key, press mouse,
    // release mouse, release key.
    send(key(KeyEvent.PRESS, (char) PApplet.CODED, code), mouse(MouseEvent.PRESS, x, y, PApplet.LEFT),
         mouse(MouseEvent.RELEASE, x, y, PApplet.LEFT), key(KeyEvent.RELEASE, (char) PApplet.CODED, code));
  }

  void type(char k, int code) {
    send(key(KeyEvent.PRESS, k, code), key(KeyEvent.RELEASE, k, code));
  }

  void type(char k) {
    // Letters get their upper-case key code, for example 'd' gives 'D' (68); ' ', '\n' and Esc
    // keep their own values (32, 10, 27).
    type(k, Character.toUpperCase(k));
  }

  int pixel(int x, int y) {
    // get() returns ARGB, and the mask drops alpha so the result compares directly with RED and
    // BLUE.
    return frame(() -> s.get(x, y)) & 0xFFFFFF;
  }

  interface Steps { void run() throws Exception; }

  // what the sketch prints to the console during the steps
  static String console(Steps steps) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // System.out is global, so the sketch's prints from the animation thread are captured too;
    // autoflush sends each println straight into the buffer.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      steps.run();
    } finally {
      // Restored in finally, so a failing step does not leave later output captured.
      System.setOut(old);
    }
    return out.toString("UTF-8");
  }

  static boolean dialog(String title) {
    // Matches only Dialogs that are showing and whose title is exactly equal to the given one.
    return Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
  }

  boolean window(int w, int h) {
    return s.width == w && s.height == h;
  }

  // an image whose left half is RED and right half BLUE
  File image(String name, int w, int h) throws Exception {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    // For w = 160, columns 0–79 are RED and 80–159 are BLUE.
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, x < w / 2 ? RED : BLUE);
    File f = dir.resolve(name).toFile();
    // The format name is the text after the last dot, for example "jpg" for c.jpg; a name such as
    // sub/c.png needs its folder to exist first.
    ImageIO.write(b, name.substring(name.lastIndexOf('.') + 1), f);
    return f;
  }

  File open(String name, int w, int h) throws Exception {
    return show(image(name, w, h), w, h);
  }

  // as the file dialog hands it on; the window is the image and the message bar
  File show(File f, int w, int h) {
    run(() -> s.fileSelected(f));
    // For a 160x120 image the window becomes 160x160.
    await(() -> window(w, h + 40));
    return f;
  }

  @Test
  void start_shows_the_menu() {
    assertNull(s.ci.img);
    assertEquals(gokuraku_measure.Menu_status.main, s.menu_status);
    assertTrue(frame(() -> {
      // Scans a band near the top for the title colour, ignoring alpha.
      for (int x = 8; x < 400; x++) for (int y = 20; y < 50; y++) if ((s.get(x, y) & 0xFFFFFF) == 0xFF7D7D) return true;
      return false;
    }), "title drawn");
  }

  @Test
  void open_one_image_and_cancel() throws Exception {
    open("a.png", 160, 120);
    assertEquals(RED, pixel(10, 10));
    assertEquals(BLUE, pixel(150, 100));
    // A null selection, as from a cancelled dialog, closes the image and brings back the menu
    // window.
    run(() -> s.fileSelected((File) null));
    assertNull(s.ci.img);
    await(() -> window(700, 650));
  }

  @Test
  void measure_back_and_skip() throws Exception {
    open("a.png", 160, 120);
    click(10, 20);
    click(150, 100);
    // y = 130 lies below the 120-pixel image, so no point is added and num stays 2.
    click(10, 130);	//message bar below the image
    assertEquals(2, s.ci.data.num);
    assertArrayEquals(new int[] {10, 150}, s.ci.data.px);
    assertArrayEquals(new int[] {20, 100}, s.ci.data.py);
    assertArrayEquals(new int[] {0xC8, 0x0A}, s.ci.data.col_R);
    assertArrayEquals(new int[] {0x28, 0xFA}, s.ci.data.col_B);
    // Shift+click removes the last point; its position is ignored.
    click_with(PApplet.SHIFT, 80, 80);
    assertArrayEquals(new int[] {10}, s.ci.data.px);
    // Ctrl+click appends a skip, stored as -1, -1.
    click_with(PApplet.CONTROL, 80, 80);
    assertArrayEquals(new int[] {10, -1}, s.ci.data.px);
    assertArrayEquals(new int[] {20, -1}, s.ci.data.py);
  }

  @Test
  void save_and_reload() throws Exception {
    File img = open("a.png", 160, 120);
    click(10, 20);
    click_with(PApplet.SHIFT, 0, 0);	//back to zero points keeps the image's size (issue 4)
    assertEquals(0, s.ci.data.num);
    click(10, 20);
    click_with(PApplet.CONTROL, 0, 0);
    click(150, 100);
    // Right click saves to a.png.txt beside the image and closes it.
    click(80, 80, PApplet.RIGHT);
    assertNull(s.ci.img);
    List<String> lines = Files.readAllLines(dir.resolve("a.png.txt"));
    String[] head = lines.get(0).split("\t");
    // Header: scale, width, height, name, a 14-digit timestamp, then 3 and 1 for this run of three
    // rows, one of them a skip.
    assertEquals(List.of("1.0", "160", "120", "a.png"), List.of(head).subList(0, 4));
    assertTrue(head[4].matches("\\d{14}"), head[4]);
    assertEquals(List.of("3", "1"), List.of(head).subList(5, 7));
    // Each row is index, x, y, R, G, B; (10,20) is in the red half, giving 200, 30, 40.
    assertEquals(List.of("0\t10\t20\t200\t30\t40", "1\t-1\t-1\t0\t0\t0", "2\t150\t100\t10\t120\t250"), lines.subList(1, 4));

    // Reopening the image reloads its saved points, skip included.
    show(img, 160, 120);
    assertArrayEquals(new int[] {10, -1, 150}, s.ci.data.px);
    assertEquals(250, s.ci.data.col_B[2]);

    File b = image("b.png", 200, 150);
    // The header promises 2 rows, but they are numbered 0 and 2, so the image opens with no
    // points.
    Files.writeString(dir.resolve("b.png.txt"), "1.0\t200\t150\tb.png\t20260101000000\t2\t0\n0\t1\t1\t0\t0\t0\n2\t5\t5\t0\t0\t0\n");
    show(b, 200, 150);
    assertEquals(0, s.ci.data.num);
  }

  @Test
  void folder_of_images() throws Exception {
    image("c.jpg", 140, 100);
    image("b.png", 200, 150);
    image("a.png", 160, 120);
    // The text file and the subfolder must be left out, giving three images ordered by name:
    // a.png, then b.png, then c.jpg.
    Files.writeString(dir.resolve("notes.txt"), "not an image");
    Files.createDirectory(dir.resolve("sub"));
    run(() -> s.folderSelected(dir.toFile()));
    await(() -> window(160, 160));
    type((char) PApplet.CODED, PApplet.LEFT);	//[←] on the first image: stays
    assertTrue(window(160, 160));
    click(10, 20);
    click(80, 80, PApplet.RIGHT);	//saves and shows the next
    await(() -> window(200, 190));
    assertTrue(Files.exists(dir.resolve("a.png.txt")));
    type((char) PApplet.CODED, PApplet.RIGHT);
    await(() -> window(140, 140));
    type((char) PApplet.CODED, PApplet.RIGHT);	//[→] on the last image: stays
    assertTrue(window(140, 140));
    type((char) PApplet.CODED, PApplet.LEFT);
    await(() -> window(200, 190));
    type((char) PApplet.CODED, PApplet.LEFT);
    await(() -> window(160, 160));
    assertArrayEquals(new int[] {10}, s.ci.data.px);	//its saved point is back
    type((char) PApplet.CODED, PApplet.RIGHT);
    type((char) PApplet.CODED, PApplet.RIGHT);
    await(() -> window(140, 140));
    click(80, 80, PApplet.RIGHT);	//after the last: the menu
    await(() -> window(700, 650));
    assertFalse(s.im_file.folder_mode);
    assertNull(s.ci.img);
  }

  @Test
  void drop_files_or_a_folder() throws Exception {
    File b = image("b.png", 200, 150), a = image("a.png", 160, 120);
    File notes = dir.resolve("notes.txt").toFile();
    Files.writeString(notes.toPath(), "not an image");
    // The images are listed b before a but are shown in name order, and the text file is dropped,
    // leaving 2.
    run(() -> s.fileSelected(List.of(b, notes, a)));
    await(() -> window(160, 160));
    assertTrue(s.im_file.folder_mode);
    assertEquals(2, s.im_file.files.length);
    Files.createDirectory(dir.resolve("sub"));
    image("sub/c.png", 140, 100);
    // A dropped folder opens the images inside it.
    run(() -> s.fileSelected(List.of(dir.resolve("sub").toFile())));
    await(() -> window(140, 140));
  }

  @Test
  void max_measure_saves_and_moves_on() throws Exception {
    // s opens settings, m starts the max entry, Space clears it, 1 and Enter set it, and q goes
    // back to the menu.
    for (char k : "sm 1\nq".toCharArray()) type(k);
    assertEquals(1, s.ci.max_measure);
    image("b.png", 200, 150);
    image("a.png", 160, 120);
    run(() -> s.folderSelected(dir.toFile()));
    await(() -> window(160, 160));
    click(10, 20);
    // With a max of 1, one click saves a.png.txt and moves to b.png.
    await(() -> window(200, 190));	//folder: the next image
    assertTrue(Files.exists(dir.resolve("a.png.txt")));
    // Esc leaves folder mode, so the next open is a single file.
    type(PApplet.ESC);
    show(dir.resolve("b.png").toFile(), 200, 150);
    click(10, 20);
    assertNull(s.ci.img);	//single file: saved, and the file dialog opens
    assertTrue(Files.exists(dir.resolve("b.png.txt")));
    await(() -> dialog("Select a image file:"));
  }

  @Test
  void space_and_c_clear_the_points() throws Exception {
    open("a.png", 160, 120);
    click(10, 20);
    click(30, 40);
    type(' ');
    assertEquals(0, s.ci.data.num);
    click(10, 20);
    type('c');
    assertEquals(0, s.ci.data.num);
  }

  @Test
  void scale_up_down_reset() throws Exception {
    File img = open("a.png", 160, 120);
    click(10, 20);
    click_with(PApplet.CONTROL, 0, 0);	//a skip stays -1, -1 at every scale
    // At scale 1.5 a 160x120 image becomes 240x180, plus 40 for the message bar; points scale too,
    // 10→15 and 20→30.
    type('+', 107);	//keypad +
    await(() -> window(240, 220));
    assertEquals(1.5, s.ci.data.scale);
    assertArrayEquals(new int[] {15, -1}, s.ci.data.px);
    assertArrayEquals(new int[] {30, -1}, s.ci.data.py);
    type('0');
    await(() -> window(160, 160));
    assertArrayEquals(new int[] {10, -1}, s.ci.data.px);
    type('+', 61);	//Shift+'=' on a US layout (issue 3)
    await(() -> window(240, 220));
    click(80, 80, PApplet.RIGHT);
    List<String> lines = Files.readAllLines(dir.resolve("a.png.txt"));
    assertTrue(lines.get(0).startsWith("1.5\t160\t120\t"), lines.get(0));
    assertTrue(lines.get(1).startsWith("0\t15\t30\t"), lines.get(1));
    assertEquals("1\t-1\t-1\t0\t0\t0", lines.get(2));
    // The saved 1.5 is restored, so the window is 240x220.
    show(img, 240, 180);	//reopened at the saved scale
    assertArrayEquals(new int[] {15, -1}, s.ci.data.px);
    type('-');
    await(() -> window(160, 160));
    // After '-' the scale is 1.0 again and py goes from 30 back to 20.
    assertArrayEquals(new int[] {20, -1}, s.ci.data.py);
    click(80, 80, PApplet.RIGHT);
    type('+');	//on the menu: the scale for the next image, the closed one stays closed
    assertNull(s.ci.img);
  }

  @Test
  void filter_cycles_gray_invert_none() throws Exception {
    open("a.png", 160, 120);
    // Gray makes all three channels equal; the next f inverts, giving 0xFFFFFF - RED; the third f
    // restores the original.
    type('f');
    int gray = pixel(10, 10);
    assertNotEquals(RED, gray);
    assertEquals(gray & 0xFF, gray >> 16);
    assertEquals(gray & 0xFF, (gray >> 8) & 0xFF);
    type('f');
    assertEquals(0xFFFFFF - RED, pixel(10, 10));
    type('f');
    assertEquals(RED, pixel(10, 10));
  }

  @Test
  void d_shows_the_data_on_the_console() throws Exception {
    open("a.png", 160, 120);
    String said = console(() -> {
      type('d');
      click(10, 20);
      click_with(PApplet.CONTROL, 0, 0);
      type('d');
    });
    // The first d comes before any point is set, so it prints "no data".
    assertTrue(said.contains("[Data]\nno data\n"), said);
    assertTrue(said.contains("[Data]\n0 : 10 , 20\n1 : -1 , -1\n"), said);
  }

  @Test
  void define_stick() throws Exception {
    open("a.png", 160, 120);
    click(20, 60);
    click(140, 60);
    type('l');
    await(() -> dialog("Select a define stick:"));
    File f = dir.resolve("stick.txt").toFile();
    // One stick row of six integers, with the colour (0, 255, 0).
    Files.writeString(f.toPath(), "0\t1\t0\t255\t0\t3\n");
    run(() -> s.stickSelected(f));
    assertTrue(s.ci.stick.enable_stick);
    int[][] imported = s.ci.stick.define_stick;
    assertArrayEquals(new int[][] {{0, 1, 0, 255, 0, 3}}, imported);
    // The midpoint of the two points at y = 60 shows the stick colour in green.
    assertEquals(0x00FF00, pixel(80, 60));
    String said = console(() -> {
      // Each case pairs a valid row with a bad one: colour 256, a negative value, a non-integer
      // and a seventh field. The whole file is refused and the earlier array object is kept.
      for (String bad : List.of("0\t1\t256\t0\t0\t1", "0\t-1\t0\t0\t0\t1", "0\t1\tx\t0\t0\t1", "0\t1\t0\t0\t0\t1\t1")) {
        Files.writeString(f.toPath(), "0\t1\t0\t0\t0\t1\n" + bad + "\n");
        run(() -> s.stickSelected(f));
        assertSame(imported, s.ci.stick.define_stick, bad);
      }
    });
    assertEquals("Error: format error (color code must be 0 - 255)\n"
        + "Error: format error (not integer or negative)\n".repeat(2)
        + "Error: format error (too much, 6 parameters)\n", said);
    // A null selection clears the imported sticks to an empty array.
    run(() -> s.stickSelected(null));
    assertEquals(0, s.ci.stick.define_stick.length);
  }

  @Test
  void sub_menu_settings() {
    type('s');
    assertEquals(gokuraku_measure.Menu_status.setting, s.menu_status);
    // 12, then Backspace, then 7 gives 17.
    for (char k : "m 12\b7\n".toCharArray()) type(k);	//Space clears, Backspace drops a digit
    assertEquals(17, s.ci.max_measure);
    for (char k : "p 0\n".toCharArray()) type(k);	//below the minimum: kept
    // 5 is the size before any change; it survives both the refused 0 and the cancelled 9.
    assertEquals(5, s.ci.plotMark.size);
    for (char k : "p 9\u001b".toCharArray()) type(k);	//Esc cancels
    assertEquals(5, s.ci.plotMark.size);
    assertEquals(gokuraku_measure.Menu_status.setting, s.menu_status);
    for (char k : "w 3\n".toCharArray()) type(k);
    assertEquals(3, s.ci.plotMark.lineWidth);
    type('t');
    assertEquals("circle", s.ci.plotMark.get_shape());
    type('c');
    assertEquals("[255,255,255]", s.ci.plotMark.color_str());
    type('l');
    assertTrue(s.ci.stick.enable_stick);
    type('q');
    assertEquals(gokuraku_measure.Menu_status.main, s.menu_status);
  }

  @Test
  void esc_saves_and_returns_to_the_menu() throws Exception {
    image("b.png", 200, 150);
    image("a.png", 160, 120);
    run(() -> s.folderSelected(dir.toFile()));
    await(() -> window(160, 160));
    click(10, 20);
    type(PApplet.ESC);
    await(() -> window(700, 650));
    assertFalse(s.im_file.folder_mode);
    assertEquals("0\t10\t20\t200\t30\t40", Files.readAllLines(dir.resolve("a.png.txt")).get(1));
  }

  @Test
  void malformed_data_files_are_refused() throws Exception {
    File a = image("a.png", 160, 120);
    String row = "\n0\t1\t1\t0\t0\t0\n";
    // The cases are scale 0, width 0, height 0, a first row numbered 1, a row of five fields, and
    // a header count of 0.
    for (String bad : List.of("0\t160\t120\ta.png\td\t1\t0" + row, "1.0\t0\t120\ta.png\td\t1\t0" + row,
        "1.0\t160\t0\ta.png\td\t1\t0" + row, "1.0\t160\t120\ta.png\td\t1\t0\n1\t1\t1\t0\t0\t0\n",
        "1.0\t160\t120\ta.png\td\t1\t0\n0\t1\t1\t0\t0\n", "1.0\t160\t120\ta.png\td\t0\t0\n")) {
      Files.writeString(dir.resolve("a.png.txt"), bad);
      run(() -> s.fileSelected(a));
      // Each time the image itself still opens, but with no points.
      assertNotNull(s.ci.img);
      assertEquals(0, s.ci.data.num, bad);
    }
  }
}
