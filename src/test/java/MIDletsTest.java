/*
 * Drives the registration and WorldWeather MIDlets headless in MicroEmulator against a server
 * process started once from stubs/StubServer.java and a throwaway slow socket server, and
 * unit-tests RequestData and ImageScroller directly. Each test first deletes the emulator's record
 * store, then calls start, waits for a screen by title with shown, types into it with fill and
 * presses a command with press. The helpers poll because the MIDlets change screens on other
 * threads. The server keeps registered users for the whole run, so each test takes a fresh user
 * name from the users counter.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlets in MicroEmulator against the stub server and presses their commands as a user would.
 */
public class MIDletsTest {

    static Process stub;
    /**
     * JUnit 4 makes a new instance for each test method, so the initializer of user runs once per
     * test and gives user1, user2 and so on; a repeated name would be refused, as
     * registerReportsTheServersRefusals shows.
     */
    static int users;
    /**
     * Volatile because the slow server's thread increments it while the test thread reads it.
     */
    static volatile int answers;
    String user = "user" + ++users;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java")
                .redirectErrorStream(true).start();
        // Blocks until the server process prints its first line of output, so no test connects
        // before the server is listening.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // Points only the register and weather URLs at port 1, where the tests expect the
        // connection to fail; login URLs still reach the running server.
        Files.write(Paths.get("target/noserver.jad"),
                new String(Files.readAllBytes(Paths.get("WorldWeather.jad")))
                .replace("8765/register", "1/register").replace("8765/weather", "1/weather").getBytes());
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void clearStore() {
        // With --rms file, MicroEmulator keeps the record store in this file; deleting it makes
        // each test start unregistered.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/UserDetails.rs").delete();
    }

    /** Starts a server that answers each request with the given text a second late; returns a JAD pointing at it. */
    static String slow(String answer) throws Exception {
        ServerSocket server = new ServerSocket(0);
        answers = 0;
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    int length = 0;
                    // Reads header lines up to the blank line that ends them; "content-length:" is
                    // 15 characters long, so "Content-Length: 42" gives 42.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    // Discards the posted form body, then holds the reply for a second so a test
                    // can check that answers is still 0 right after its press returned.
                    in.skip(length);
                    Thread.sleep(1000);
                    answers++;
                    // HTTP/1.0 with no Content-Length, so closing the socket at the end of the try
                    // block marks the end of the body.
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + answer).getBytes());
                } catch (Exception ex) {
                }
            }
        });
        // The accept loop never ends, so a daemon thread is needed to keep it from holding the JVM
        // open.
        thread.setDaemon(true);
        thread.start();
        Files.write(Paths.get("target/slow.jad"), new String(Files.readAllBytes(Paths.get("WorldWeather.jad")))
                .replace("8765", String.valueOf(server.getLocalPort())).getBytes());
        return "target/slow.jad";
    }

    /** Waits for the thank-you text once the registration is stored. */
    static void thanked() throws Exception {
        // Polls up to 100 times 100 ms, about ten seconds, for the Registration form to hold
        // exactly one item, the thank-you text.
        for (int tries = 0; tries < 100 && ((Form)shown("Registration")).size() != 1; tries++) {
            Thread.sleep(100);
        }
    }

    static void start(String midlet, String jad) throws Exception {
        // --propertiesjad reads the JAD's properties, including the server URLs that noserver.jad
        // and slow.jad rewrite.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad, midlet});
    }

    static DisplayAccess display() {
        // Looked up on each call, so after start it reaches the newly started MIDlet's display.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits for the displayable with the given title. */
    static Displayable shown(String title) throws Exception {
        // About ten seconds of polling; Objects.equals lets a null title match an untitled Canvas,
        // as weatherShowsScrollingImageOrText uses.
        for (int tries = 0; tries < 100; tries++) {
            Displayable current = display().getCurrent();
            if (current != null && Objects.equals(title, current.getTitle())) {
                return current;
            }
            Thread.sleep(100);
        }
        Displayable current = display().getCurrent();
        // Adds the text of an Alert to the message, so an unexpected error alert shows what it
        // said.
        fail("not shown: " + title + ", but " + current.getTitle() + (current instanceof Alert ? ((Alert)current).getString() : ""));
        return null;
    }

    /** Reads the alert with the given title and dismisses it. */
    static String alert(String title) throws Exception {
        Alert alert = (Alert)shown(title);
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    static void press(Displayable displayable, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection; it returns the commands added
        // to the displayable as a Vector.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector)getCommands.invoke(displayable)) {
            // The first command whose label matches is pressed.
            if (((Command)command).getLabel().equals(label)) {
                display().commandAction((Command)command, displayable);
                return;
            }
        }
        fail("no command " + label + " on " + displayable.getTitle());
    }

    static Form fill(String title, String... values) throws Exception {
        Form form = (Form)shown(title);
        // Values go to items 0, 1, 2… in order, so each of those items must be a TextField.
        for (int k = 0; k < values.length; k++) {
            ((TextField)form.get(k)).setString(values[k]);
        }
        return form;
    }

    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < form.size(); k++) {
            // Item texts are joined with no separator, so a form whose fields are all empty gives
            // "".
            text.append(form.get(k) instanceof StringItem ? ((StringItem)form.get(k)).getText()
                                                          : ((TextField)form.get(k)).getString());
        }
        return text.toString();
    }

    static Object field(Object object, String name) throws Exception {
        // Finds only fields declared in the object's own class, not inherited ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void register(String jad, String name, String mobile) throws Exception {
        start("CoolazRegistrationMIDlet", jad);
        // Values are first name, last name, user name, email and mobile number in form order;
        // tests build the mobile from the user name, e.g. "1user3", so it is unique too.
        press(fill("Registration", "Ann", "Lee", name, "ann@example.com", mobile), "Register");
    }

    /** Registers, starts WorldWeather and logs in with the stored details. */
    Form login() throws Exception {
        register("WorldWeather.jad", user, "1" + user);
        thanked();
        start("WorldWeather", "WorldWeather.jad");
        press(shown("Login"), "Login");
        return (Form)shown("Enter Details");
    }

    @Test
    public void registrationStartShowsFormOrStoredDetails() throws Exception {
        start("CoolazRegistrationMIDlet", "WorldWeather.jad");
        assertEquals("", text((Form)shown("Registration")));
        login();
        start("CoolazRegistrationMIDlet", "WorldWeather.jad");
        // After login has stored the details, a second start shows this alert and then the details
        // form.
        assertEquals("You are already registered ", alert("Alert"));
        assertTrue(text((Form)shown("Your Details")).startsWith("First-Name\nAnn\nLast-Name\nLee\nUsername\n" + user
                + "\nPassword\n"));
        assertTrue(text((Form)shown("Your Details")).endsWith("\nEmail\nann@example.com\nMobile Number\n1" + user
                + "\n\nGo to our website to update your details."));
    }

    @Test
    public void registerChecksFieldsAndStoresTheServersPassword() throws Exception {
        start("CoolazRegistrationMIDlet", "WorldWeather.jad");
        // An empty user name is caught by the MIDlet before any request is sent.
        press(fill("Registration", "Ann", "Lee", "", "ann@example.com", "1"), "Register");
        assertEquals("Enter a username name", alert("Alert"));
        register("WorldWeather.jad", user, "1" + user);
        thanked();
        assertEquals("Thank-you for registering.\nYou may now use the WorldWeather midlet",
                text((Form)shown("Registration")));
        start("WorldWeather", "WorldWeather.jad");
        Form login = (Form)shown("Login");
        assertEquals(user, ((TextField)login.get(0)).getString());
        assertTrue(((TextField)login.get(1)).getString().length() > 0);
        // Clearing the store lets the MIDlet register again; the new name and mobile number avoid
        // the server's refusals.
        clearStore();
        register(slow("pw"), user + "b", "2" + user);
        // Still 0 straight after the press, so the press returned before the delayed reply;
        // thanked then waits for it.
        assertEquals(0, answers);
        thanked();
    }

    @Test
    public void registerReportsTheServersRefusals() throws Exception {
        register("WorldWeather.jad", user, "1" + user);
        thanked();
        // Without clearing, the MIDlet would report the stored registration instead of sending the
        // repeated name.
        clearStore();
        register("WorldWeather.jad", user, "2" + user);
        assertEquals("User name exists, try another", alert("Alert"));
        register("WorldWeather.jad", user + "b", "1" + user);
        assertEquals("Mobile Number already registered", alert("Alert"));
        register("target/noserver.jad", user + "c", "3" + user);
        assertEquals("Error loading url: ", alert("Alert"));
    }

    @Test
    public void worldWeatherStartFillsLoginOrAsksToRegister() throws Exception {
        start("WorldWeather", "WorldWeather.jad");
        assertEquals("Register using the Registration MIDlet.\nIt's FREE!", text((Form)shown("Http Output")));
        // Runs pause and destroy on the MIDlet left unregistered.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    @Test
    public void loginChecksCredentials() throws Exception {
        login();
        start("WorldWeather", "WorldWeather.jad");
        press(fill("Login", "", ""), "Login");
        assertEquals("Username/Password can't be empty !", alert("Alert"));
        press(fill("Login", user, "wrong"), "Login");
        assertEquals("Invalid Username/Password !", alert("Alert"));
        // After a refused login both fields are emptied.
        assertEquals("", text((Form)shown("Login")));
        start("WorldWeather", slow("true"));
        press(shown("Login"), "Login");
        assertEquals(0, answers);
        shown("Enter Details");
    }

    @Test
    public void weatherShowsScrollingImageOrText() throws Exception {
        Form details = login();
        press(details, "OK");
        // The weather picture is shown on an untitled Canvas.
        Canvas canvas = (Canvas)shown(null);
        Object scroller = field(canvas, "imageScroller");
        int top = (Integer)field(scroller, "offsetY");
        // Holding DOWN for a second must lower offsetY, that is, move the image up.
        display().keyPressed(canvas.getKeyCode(Canvas.DOWN));
        Thread.sleep(1000);
        display().keyReleased(canvas.getKeyCode(Canvas.DOWN));
        assertTrue((Integer)field(scroller, "offsetY") < top);
        press(canvas, "Back");
        shown("Enter Details");
        ((ChoiceGroup)details.get(0)).setSelectedIndex(20, true);
        press(details, "OK");
        assertEquals("No weather picture for Tokyo today.", text((Form)shown("Http Output")));
        // Login still succeeds because only the weather URL fails with this JAD.
        start("WorldWeather", "target/noserver.jad");
        press(shown("Login"), "Login");
        press(shown("Enter Details"), "OK");
        assertEquals("Error loading weather data for Adelaide", alert("Alert"));
    }

    @Test
    public void aboutCancelAndExit() throws Exception {
        Form details = login();
        press(details, "About");
        String about = alert("About");
        assertTrue(about.contains("Copyright") && about.contains("Free Memory = "));
        start("WorldWeather", slow("true"));
        press(shown("Login"), "Login");
        details = (Form)shown("Enter Details");
        press(details, "OK");
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(shown("Loading ..."), "Cancel");
        assertEquals("Loading cancelled.", alert("Alert"));
        // Two seconds outlasts the slow server's one-second delay, so the late answer has arrived
        // and must not replace Enter Details.
        Thread.sleep(2000);
        assertEquals("Enter Details", display().getCurrent().getTitle());
        press(details, "Exit");
        // Exit ends the MIDlet, so the current MIDlet is no longer the same object.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void requestDataIsFormEncoded() {
        RequestData data = new RequestData();
        data.add("first Name", "Ann & Bob=1");
        data.add("city", "S\u00e3o-Paulo_*.~");
        // Space becomes '+', '&' gives %26, '=' gives %3D, 'ã' is the UTF-8 bytes C3 A3, and '~'
        // is outside the kept set so it gives %7E.
        assertEquals("first+Name=Ann+%26+Bob%3D1&city=S%C3%A3o-Paulo_*.%7E", data.toString());
    }

    @Test
    public void imageScrollerStaysWithinTheImage() throws Exception {
        Canvas canvas = new ScrollCanvas();
        // An image three screens wide and high gives a scroll range of 0 down to minus two screen
        // widths and heights.
        ImageScroller scroller = new ImageScroller(canvas, Image.createImage(canvas.getWidth() * 3, canvas.getHeight() * 3));
        ImageScroller.speed = 10;
        // Each row is a direction, then the expected offsetX and offsetY in screen sizes; 1000
        // ticks at speed 10 overshoot the range, so each row checks the clamp, and offsets carry
        // over from row to row.
        int[][] moves = {{Canvas.DOWN, -1, -2}, {Canvas.RIGHT, -2, -2}, {Canvas.UP, -2, 0}, {Canvas.LEFT, 0, 0}};
        for (int[] move : moves) {
            scroller.startDirection(move[0]);
            for (int tick = 0; tick < 1000; tick++) {
                scroller.tick();
            }
            assertEquals(move[1] * canvas.getWidth(), field(scroller, "offsetX"));
            assertEquals(move[2] * canvas.getHeight(), field(scroller, "offsetY"));
        }
        scroller.stopDirection(Canvas.LEFT);
        scroller.setLastPointer(0, 0);
        // Dragging far past either end clamps to the same bounds as key scrolling.
        scroller.dragBy(-5000, -5000);
        assertEquals(-2 * canvas.getWidth(), field(scroller, "offsetX"));
        assertEquals(-2 * canvas.getHeight(), field(scroller, "offsetY"));
        scroller.dragBy(5000, 5000);
        assertEquals(0, field(scroller, "offsetX"));
        assertEquals(0, field(scroller, "offsetY"));
    }
}
