import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.swing.JPanel;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

// The game in MicroEmulator, started as the README starts it (Headless: no window) for each test, with
// keys sent through the phone's keypad as the PC keys press them. The record store lives in memory, as
// long as this phone does: restart() starts the game again on the same phone.
public final class Phone extends ExternalResource {

    /**
     * Reached only by reflection, through its initParams and initMIDlet methods.
     */
    private Object emulator;
    /**
     * Only the source of the KeyEvents that button() builds; it is never shown.
     */
    private final JPanel keyboard = new JPanel();

    @Override
    protected void before() throws Exception {
        Headless headless = new Headless();
        this.emulator = field(Headless.class, "emulator").get(headless);
        // The screen is 128 by 128; the coordinates pixel() and hudDigit() are given in assume it.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet", "--resizableDevice", "128",
                "128", "--appclasspath", "target/PedrosaGP.jar", "--propertiesjad", "target/PedrosaGP.jad", "CTmidlet"));
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                false);
        this.emulator.getClass().getMethod("initParams", List.class, DeviceEntry.class, Class.class).invoke(this.emulator,
                params, device, J2SEDevice.class);
        launch();
    }

    // Starts the game again, as a player does a moment after it ended.
    public void restart() throws Exception {
        pause(1000);
        launch();
    }

    private void launch() throws Exception {
        this.emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(this.emulator, true);
        waitFor("the game to start", 10, () -> running());
        // The game's thread starts in CTmidlet's constructor and waits for each frame to be painted; a frame
        // asked for before MicroEmulator makes the MIDlet current goes to the screen shown before. A window
        // redraws itself then; here the phone's screen is redrawn once the game is current.
        MIDletBridge.getMIDletAccess().getDisplayAccess().repaint();
    }

    public boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Compared by name: the game's classes are reached through the MIDlet's own class loader,
        // not the test's.
        return midlet != null && midlet.getClass().getName().equals("CTmidlet");
    }

    @Override
    protected void after() {
        // after() may not throw checked exceptions, so a failing destroyApp is rethrown unchecked.
        try {
            if (running())
                MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The next test starts a game of its own; this one must no longer be current by then.
        waitFor("the game to end", 10, () -> !running());
    }

    // ---- keys: java.awt.event.KeyEvent codes, mapped to the phone's keys as MicroEmulator maps them ----

    public void press(int key) {
        // No typed character: only the button counts.
        J2SEButton button = button(key);
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button, (char) 0);
    }

    public void release(int key) {
        J2SEButton button = button(key);
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button, (char) 0);
    }

    /**
     * Held 120 ms so the game can read the key as down; the 250 ms after lets the late release
     * land and the menu answer before the next key.
     */
    public void tap(int key) {
        press(key);
        pause(120);
        release(key);
        pause(250);
    }

    private J2SEButton button(int key) {
        // The event only serves to look up the phone's button for the key code.
        return J2SEDeviceButtonsHelper.getButton(new KeyEvent(this.keyboard, KeyEvent.KEY_PRESSED, 0, 0, key,
                KeyEvent.CHAR_UNDEFINED));
    }

    // ---- the game's own state, read from its classes as MicroEmulator loaded them ----

    public Object canvas() {
        return get("RaceCanvas", "instance");
    }

    public Object get(String className, String name) {
        try {
            // A static field of the class as the game loaded it. With no MIDlet current, loader()
            // fails and this throws IllegalStateException.
            return field(loader().loadClass(className), name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(String className, String name, Object value) {
        try {
            field(loader().loadClass(className), name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int number(Object object, String name) {
        // Any Number field (byte, short, int) reads as an int; a null field throws
        // NullPointerException here.
        return ((Number) get(object, name)).intValue();
    }

    public int number(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    public String text(int id) {
        return ((String[]) get(canvas(), "texts"))[id];
    }

    // The lines the menu shows now.
    public List<String> items() {
        Object canvas = canvas();
        String[] items = (String[]) get(canvas, "itemText");
        // itemText may hold more lines than are shown; only the first itemCount count. The copy
        // keeps later menu changes out of the returned list.
        return new ArrayList<>(Arrays.asList(items).subList(0, number(canvas, "itemCount")));
    }

    public int menu() {
        Object canvas = canvas();
        // -1 outside the menu mode or while the menu is hidden, so a wait for a menu id never
        // passes during the splash or a race.
        return number(canvas, "mode") == 1 && (Boolean) get(canvas, "menuVisible") ? number(canvas, "menuId") : -1;
    }

    public byte[] settings() {
        return (byte[]) get(canvas(), "settings");
    }

    // Skips the logo and the title with a key, as a player does (left: the root menu ignores it), and waits
    // for the root menu.
    public void toMenu() {
        waitFor("the root menu", 30, () -> {
            if (menu() == 0)
                return true;
            tap(KeyEvent.VK_LEFT);
            return false;
        });
        // Lets the last tap's effect end before the caller's first key.
        pause(300);
    }

    // Selects the menu item that reads `item` (moving down to it) and presses select.
    public void choose(String item) {
        waitFor("the item " + item, 10, () -> {
            List<String> items = items();
            int selection = number(canvas(), "selection");
            // Bounds-checked because the menu can change between the two reads; startsWith because
            // a line may carry its value after the name, as "Sound  off".
            if (selection < items.size() && items.get(selection).startsWith(item))
                return true;
            tap(KeyEvent.VK_DOWN);
            return false;
        });
        tap(KeyEvent.VK_ENTER);
    }

    public int state() {
        return number("RaceCanvas", "state");
    }

    public Object car(int bike) {
        return ((Object[]) get("RaceCanvas", "cars"))[bike];
    }

    // A pixel of the screen, as ARGB.
    public int pixel(int x, int y) {
        int[] argb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    // The HUD digit drawn at (x, 8): the placeholder digit d is the grey (4 + d) * 0x111 (ARGB 4444).
    public int hudDigit(int x) {
        int rgb = pixel(x + 2, 8) & 0xffffff;
        return rgb % 0x10101 == 0 && rgb % 17 == 0 ? (rgb & 0xff) / 17 - 4 : -1;
    }

    // Starts a race from the menus: Play, the mode, the first track, select; then select at the track intro.
    public void startRace(String mode) {
        choose("Play");
        choose(mode);
        // The track page (menu 2): select takes its first track. Modes that skip the page go on to
        // the intro.
        if (menu() == 2)
            tap(KeyEvent.VK_ENTER);
        waitFor("the track intro", 20, () -> state() == 3 && number(canvas(), "mode") == 2);
        pause(300);
        tap(KeyEvent.VK_ENTER);
        waitFor("the race", 20, () -> state() == 4);
    }

    /**
     * The steering key held now (0: none), and when the last one was released.
     */
    private int steering;
    private long steeringReleased;

    // Rides the player's bike as a player does until the condition holds: up held, and left or right held
    // while the bike heads away from the racing line a little ahead of it.
    public void ride(String until, int seconds, BooleanSupplier condition) {
        press(KeyEvent.VK_UP);
        try {
            waitFor(until, seconds, () -> {
                if (condition.getAsBoolean())
                    return true;
                Object car = car(0);
                // Four samples past the bike: sector 2, distance 5 aims at sample 49.
                int ahead = number(car, "sector") * 20 + number(car, "distance") + 4;
                // Positions are 16.16 fixed point; the shift gives pixels.
                int dx = line(ahead, 0) - (number(car, "posX") >> 16);
                int dy = line(ahead, 1) - (number(car, "posY") >> 16);
                // Brings the heading error into -160..159: target 10, heading 300 gives (-290 +
                // 480) % 320 - 160 = 30. The 4 either side holds the keys still on small errors.
                int turn = (heading(dx, dy) - number(car, "heading") + 480) % 320 - 160;
                steer(turn > 4 ? KeyEvent.VK_LEFT : turn < -4 ? KeyEvent.VK_RIGHT : 0);
                return false;
            });
        } finally {
            // Keys come up even on a timeout, so the next step never starts with them held.
            steer(0);
            release(KeyEvent.VK_UP);
            pause(150);
        }
    }

    // MicroEmulator sends a release 50 ms late: a key pressed again sooner would read as released.
    private void steer(int key) {
        if (key == this.steering)
            return;
        if (this.steering != 0) {
            release(this.steering);
            this.steeringReleased = System.currentTimeMillis();
            this.steering = 0;
        }
        // A key asked for within 120 ms of a release is left for a later poll; waitFor polls every
        // 50 ms.
        if (key != 0 && System.currentTimeMillis() - this.steeringReleased > 120) {
            press(key);
            this.steering = key;
        }
    }

    // A point of the racing line, sample index along it (20 a segment), axis 0 x, 1 y: the Bezier segments
    // of the track's points and controls, weighted by the game's bezierWeights.
    public int line(int index, int axis) {
        short[] points = (short[]) get("RaceCanvas", "trackPoints");
        short[] controls = (short[]) get("RaceCanvas", "trackControls");
        int[] weights = (int[]) get("RaceCanvas", "bezierWeights");
        // One segment fewer than points: 9 points give 160 samples.
        int count = (number("RaceCanvas", "trackPointCount") - 1) * 20;
        // Wraps both ways: -1 becomes count - 1, count becomes 0.
        index = (index % count + count) % count;
        // A point every 4 shorts, x and y first; index 45 is sample 5 of segment 2, so segment 8
        // and weight 20.
        int segment = index / 20 * 4;
        int weight = index % 20 * 4;
        // The weights are in 1/16384ths; the shift applies to the whole sum, as >> binds looser
        // than +.
        return weights[weight] * points[segment + axis] + weights[weight + 1] * controls[segment + axis]
                + weights[weight + 2] * controls[segment + 2 + axis] + weights[weight + 3] * points[segment + 4 + axis] >> 14;
    }

    // The heading (320 a turn, 40 down the map, 120 right) of a direction.
    public static int heading(int dx, int dy) {
        // atan2(dx, dy) counts from down toward right: down gives 0 + 360 = 40 after % 320, right
        // gives 80 + 360 = 120. The 360 keeps the sum positive.
        return ((int) Math.round(Math.atan2(dx, dy) * 160 / Math.PI) + 360) % 320;
    }

    private ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited fields are found; setAccessible opens private
        // ones.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tried before the deadline check, so one true at the deadline still
        // passes. A pass takes 50 ms plus the condition's own taps.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(50);
        }
    }

    public static void pause(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
