package app.messaging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import core.Strings;

/**
 * Test helper: runs program 1 (app.messaging.Msn) on MicroEmulator headless inside the test JVM,
 * presses its keys and reads what its screen draws. Each test class runs in a JVM of its own
 * (pom.xml), so each starts the program as a new user does, with empty record stores.
 */
public final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Every address the program tried to reach, as host:port. */
    static final List<String> connects = new ArrayList<String>();

    private Phone() {
    }

    private static final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();

    @SuppressWarnings("removal")
    static void start() throws Exception {
        final java.io.PrintStream stderr = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                stderr.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {
            }

            public void checkConnect(String host, int port) {
                synchronized (connects) {
                    connects.add(host + ":" + port);
                }
                if (host.startsWith("10.")) {
                    throw new SecurityException("operator proxy reached: " + host);
                }
            }
        });
        Headless.main(new String[] { "--appclassloader", "system", "app.messaging.Msn" });
        await("the main screen", () -> Msn.instance != null && current() instanceof MainScreen, 20000);
    }

    /** Waits until the MIDlet has ended (notifyDestroyed): the emulator's launcher takes its place. */
    static void awaitDestroyed() throws Exception {
        await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher(), 30000);
    }

    /**
     * The next start, after the MIDlet has ended: the same emulator starts the MIDlet again, with
     * the record stores it keeps in memory for this JVM.
     */
    static void restart() throws Exception {
        final Msn old = Msn.instance;
        // the forms a new process would not have, and a static it starts with
        MainScreen.entryMap.clear();
        core.MessengerStore.enableAlerts = true;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("the main screen again", () -> Msn.instance != old && current() instanceof MainScreen, 20000);
    }

    /** Starts the stand-in gateway (stubs/Gateway.java) for this JVM; it stops with the JVM. */
    static void startGateway() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        final Process gateway = new ProcessBuilder(java, "stubs/Gateway.java").redirectErrorStream(true)
                .redirectOutput(new java.io.File("target/gateway-" + System.currentTimeMillis() + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        await("the gateway", () -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 22246)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 30000);
    }

    /** From the start, with the gateway running: the notice, the grid home, then the login screen. */
    static void openLogin() throws Exception {
        startGateway();
        start();
        awaitState(53, 10000);
        key(RIGHT_SOFT);
        awaitState(59, 20000);
        key(FIRE);
        awaitState(2, 5000);
    }

    /** Fills the login screen and signs in, accepting the terms shown to a new account. */
    static void signIn(String name, String password) throws Exception {
        choose("login", Strings.domainLabel, "@msn.cn");
        focus("login", Strings.accountLabel);
        key(FIRE);
        type(name);
        focus("login", Strings.passwordLabel);
        key(FIRE);
        type(password);
        menu(Strings.loginItem);
        awaitState(8, 5000);
        key(RIGHT_SOFT);
        awaitState(75, 5000);
        key(RIGHT_SOFT);
    }

    /** Posts one request to the gateway as another client would, and returns its reply. */
    static String post(String body) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://disp1.chat.example:22246/")
                .openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes("UTF-8"));
        java.io.InputStream in = http.getInputStream();
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            reply.write(b);
        }
        return reply.toString("UTF-8");
    }

    /** Signs an account in on the gateway as a second client; returns its session id. */
    static String signInElsewhere(String account, String password) throws Exception {
        String reply = post("<jabber><session/></jabber>");
        String sid = reply.substring(reply.indexOf("<sid>") + 5, reply.indexOf("</sid>"));
        post("<jabber sid='" + sid + "'><login account='" + account + "' password='" + password + "' show='online'/></jabber>");
        return sid;
    }

    /** Moves the contact list's focus to the open conversation listed under that name, opening groups on the way. */
    static void focusConversation(String name) throws Exception {
        for (int i = 0; i < 40; i++) {
            ui.Contact item = ((ui.ItemListPanel) MainScreen.findWidget(core.AppConstants.contactListKey)).focusedItem;
            if (item != null && item.kind == 16 && name.equals(item.fileName)) {
                return;
            }
            // the conversations are listed first: up to the top, then down
            key(item != null && item.type == 1 && !item.online ? FIRE : i < 20 ? UP : DOWN);
        }
        throw new AssertionError("no conversation " + name + " in the list; screen " + screenText());
    }

    /** The log of the newest gateway started: every request it got and its reply. */
    static String gatewayLog() throws Exception {
        java.io.File newest = null;
        for (java.io.File f : new java.io.File("target").listFiles()) {
            if (f.getName().startsWith("gateway-") && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return new String(java.nio.file.Files.readAllBytes(newest.toPath()), "UTF-8");
    }

    /** Types text into the TextBox the form opened and confirms it with OK. */
    static void type(String text) throws Exception {
        await("a text box", () -> current() instanceof javax.microedition.lcdui.TextBox, 5000);
        ((javax.microedition.lcdui.TextBox) current()).setString(text);
        command(Strings.ok);
    }

    /** Chooses the command with that label on the current native screen (TextBox or List), as softCommand does. */
    static void command(String label) throws Exception {
        softCommand(label, Phone::current);
        Thread.sleep(300);
    }

    /**
     * Chooses the command with that label on the screen shown as MicroEmulator's window does: its
     * soft key, or the Menu soft key, the entry of the menu list it shows, and Select.
     */
    public static void softCommand(String label, java.util.function.Supplier<Displayable> current) throws Exception {
        Displayable shown = current.get();
        long end = System.currentTimeMillis() + 5000;
        while (softKey(label) == null && softKey("Menu") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (softKey(label) == null && softKey("Menu") != null) {
            pressButton(softKey("Menu"));
            while (!(current.get() != shown && current.get() instanceof javax.microedition.lcdui.List) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            while (softKey("Select") == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // the entry is chosen right before Select: the program may change its commands meanwhile
            javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current.get();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getString(i).equals(label)) {
                    menu.setSelectedIndex(i, true);
                }
            }
            if (!menu.getString(menu.getSelectedIndex()).equals(label)) {
                throw new AssertionError("no command " + label + " on " + shown);
            }
            label = "Select";
        }
        org.microemu.device.j2se.J2SEButton button = softKey(label);
        if (button == null) {
            throw new AssertionError("no command " + label + " on " + shown);
        }
        if (label.equals("Select")) {
            // MicroEmulator's menu shows the screen again before it reads the chosen entry, and the
            // screen's commands refill the menu from its top: pressed from its event thread, Select
            // reads the entry first; from another thread that is a race
            javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> pressButton(button));
        } else {
            pressButton(button);
        }
    }

    /** The soft button of MicroEmulator's phone that shows that label, or null. */
    static org.microemu.device.j2se.J2SEButton softKey(String label) {
        for (Object button : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
            javax.microedition.lcdui.Command shown = ((org.microemu.device.impl.SoftButton) button).getCommand();
            if (shown != null && shown.getLabel().equals(label)) {
                return (org.microemu.device.j2se.J2SEButton) button;
            }
        }
        return null;
    }

    /** Presses and releases a button of the phone through MicroEmulator's input method, as its window does. */
    static void pressButton(org.microemu.device.j2se.J2SEButton button) {
        org.microemu.device.j2se.J2SEInputMethod keys = (org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory
                .getDevice().getInputMethod();
        keys.buttonPressed(button, '\0');
        try {
            Thread.sleep(100);   // held as a finger holds it
        } catch (InterruptedException e) {
        }
        keys.buttonReleased(button, '\0');
    }

    /** Moves the focus of the form on screen down to the item with that label. */
    static void focus(String formName, String label) throws Exception {
        ui.FormCanvas form = (ui.FormCanvas) MainScreen.findWidget(formName);
        for (int i = 0; i < form.items.size() + 2; i++) {
            if (label.equals(((Object[]) form.items.elementAt(form.selectedIndex))[11])) {
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no item " + label + " on form " + formName);
    }

    /** Picks a value of the form's choice item through the List the form opens. */
    static void choose(String formName, String label, String value) throws Exception {
        focus(formName, label);
        key(FIRE);
        await("a list", () -> current() instanceof javax.microedition.lcdui.List, 5000);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(value)) {
                list.setSelectedIndex(i, true);
            }
        }
        command(Strings.ok);
    }

    /** Opens the menu with the left soft key and chooses the item with that label. */
    static void menu(String label) throws Exception {
        key(LEFT_SOFT);
        java.lang.reflect.Field itemsField = ui.MenuPanel.class.getDeclaredField("items");
        java.lang.reflect.Field selectedField = ui.MenuPanel.class.getDeclaredField("selectedIndex");
        itemsField.setAccessible(true);
        selectedField.setAccessible(true);
        Object[][] items = (Object[][]) itemsField.get(MainScreen.screen);
        for (int i = 0; i < items.length; i++) {
            if (label.equals(items[((Short) selectedField.get(MainScreen.screen)).intValue()][1])) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Opens the menu, then the submenu of group, and chooses the item with that label there. */
    static void submenu(String group, String label) throws Exception {
        menu(group);
        java.lang.reflect.Field itemsField = ui.MenuPanel.class.getDeclaredField("subItems");
        java.lang.reflect.Field selectedField = ui.MenuPanel.class.getDeclaredField("subSelectedIndex");
        itemsField.setAccessible(true);
        selectedField.setAccessible(true);
        Object[] items = (Object[]) itemsField.get(MainScreen.screen);
        for (int i = 0; i < items.length; i++) {
            if (label.equals(items[((Short) selectedField.get(MainScreen.screen)).intValue()])) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no submenu item " + label);
    }

    /** Moves the contact list's focus to the contact with that address, opening groups on the way. */
    static void focusContact(String address) throws Exception {
        awaitNoNotice();
        for (int i = 0; i < 40; i++) {
            ui.Contact item = ((ui.ItemListPanel) MainScreen.findWidget(core.AppConstants.contactListKey)).focusedItem;
            if (item != null && address.equals(item.avatarUrl)) {
                return;
            }
            key(item != null && item.type == 1 && !item.online ? FIRE : i < 20 ? DOWN : UP);
        }
        throw new AssertionError("no contact " + address + " in the list; screen " + screenText());
    }

    /** Waits until no notice is shown: a notice holds every key while it is up. */
    static void awaitNoNotice() throws Exception {
        await("the notice closed", () -> ui.MenuPanel.dialogLines == null, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Msn.instance).getDisplayAccess();
    }

    static Displayable current() {
        return Msn.instance == null ? null : display().getCurrent();
    }

    static int state() {
        return MainScreen.peekState();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state " + state() + ", screen "
                        + screenText());
            }
            Thread.sleep(100);
        }
    }

    /** Exceptions the program printed, less those named. */
    static String exceptions(String... expected) {
        StringBuilder found = new StringBuilder();
        synchronized (errors) {
            for (String line : errors.toString().split("\n")) {
                boolean known = false;
                for (String name : expected) {
                    known |= line.contains(name);
                }
                if (line.contains("Exception") && !known) {
                    found.append(line).append('\n');
                }
            }
        }
        return found.toString();
    }

    /** Whether the program printed that text on its error stream (a stack trace's line, say). */
    static boolean printed(String text) {
        synchronized (errors) {
            return errors.toString().contains(text);
        }
    }

    /** Waits until the screen draws the text, in one piece or wrapped over several lines. */
    static void awaitText(String text) throws Exception {
        await("'" + text + "' on screen", () -> screenText().replace("|", "").contains(text), 10000);
    }

    static void awaitState(int wanted, long millis) throws Exception {
        await("state " + wanted, () -> state() == wanted, millis);
    }

    /** The top of the contact list's highlight (its colour at the left edge), or -1 where none is drawn. */
    static int highlightTop() {
        J2SEMutableImage image = new J2SEMutableImage(MainScreen.screenWidth, MainScreen.screenHeight);
        synchronized (Phone.class) {
            display().paint(image.getGraphics());
        }
        for (int y = 0; y < MainScreen.screenHeight; y++) {
            if ((((BufferedImage) image.getImage()).getRGB(2, y) & 0xFFFFFF) == 0x8FD9F4) {
                return y;
            }
        }
        return -1;
    }

    /** The texts the current screen draws, in drawing order, joined by '|'. */
    static String screenText() {
        Displayable current = current();
        if (!(current instanceof Canvas)) {
            return String.valueOf(current);
        }
        final StringBuilder texts = new StringBuilder();
        J2SEMutableImage image = new J2SEMutableImage(MainScreen.screenWidth, MainScreen.screenHeight);
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
                super.drawString(s, x, y, anchor);
            }
        };
        synchronized (Phone.class) {
            display().paint(g);
        }
        return texts.toString();
    }

    /** From the start: switches the operator proxy off (connection settings), then shows the grid home. */
    static void openGrid() throws Exception {
        startGateway();
        start();
        awaitState(53, 10000);
        key(RIGHT_SOFT);
        awaitState(59, 20000);
        menu(Strings.connectionSettingTitle);
        awaitState(61, 5000);
        await("the settings form", () -> MainScreen.findWidget("connectionsetting") != null, 5000);
        focus("connectionsetting", Strings.proxyLabel);
        key(FIRE);
        key(RIGHT_SOFT);
        awaitState(59, 5000);
        restartToGrid();
    }

    /** The next start, past its connection notice, up to the grid home. */
    static void restartToGrid() throws Exception {
        restart();
        awaitState(53, 10000);
        key(RIGHT_SOFT);
        awaitState(59, 20000);
    }

    /** On the grid home: opens Messenger and signs that account in, up to its contact list (12). */
    static void signInFromGrid(String name, String password) throws Exception {
        openCell("Messenger");
        awaitState(2, 5000);
        signIn(name, password);
        awaitState(12, 20000);
    }

    /** On the grid home: moves to the cell with that name and opens it. */
    static void openCell(String name) throws Exception {
        ui.GridView grid = (ui.GridView) MainScreen.findWidget("grid");
        int target = 0;
        while (!name.equals(grid.getItem(target).displayName)) {
            target++;
        }
        while (grid.getCursor() != target) {
            key(grid.getCursor() < target ? RIGHT : LEFT);
        }
        key(FIRE);
    }

    /** On a page: waits for the item with that label (or field name), moves the focus to it and presses it. */
    static void press(String label) throws Exception {
        await("item " + label, () -> {
            ui.FormCanvas form = MainScreen.findForm(page());
            for (int i = 0; form != null && !form.modified && i < form.items.size(); i++) {
                Object[] item = (Object[]) form.items.elementAt(i);
                if (label.equals(item[11]) || item.length > 16 && label.equals(item[16])) {
                    return true;
                }
            }
            return false;
        }, 10000);
        ui.FormCanvas form = MainScreen.findForm(page());
        for (int i = 0; i < 2 * form.items.size() + 4; i++) {
            Object[] item = (Object[]) form.items.elementAt(form.selectedIndex);
            if (label.equals(item[11]) || item.length > 16 && label.equals(item[16])) {
                key(FIRE);
                return;
            }
            key(i < form.items.size() + 2 ? DOWN : UP);
        }
        throw new AssertionError("cannot reach item " + label);
    }

    /** Opens the menu item with that label, then chooses the entry sub of its submenu. */
    static void menu(String label, String sub) throws Exception {
        menu(label);
        Object[] subItems = (Object[]) field("subItems");
        for (int i = 0; i < subItems.length; i++) {
            if (sub.equals(subItems[((Number) field("subSelectedIndex")).intValue()])) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no submenu item " + sub);
    }

    /** Opens the popup list with OK and chooses the entry with that label. */
    static void popup(String label) throws Exception {
        key(FIRE);
        await("a popup list", () -> field("listItems") != null, 5000);
        Object[] listItems = (Object[]) field("listItems");
        for (int i = 0; i < listItems.length; i++) {
            if (label.equals(listItems[((Number) field("listSelected")).intValue()])) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no popup item " + label);
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = ui.MenuPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(MainScreen.screen);
    }

    /** Picks that entry of the List on screen and confirms it. */
    static void pick(String value) throws Exception {
        await("a list", () -> current() instanceof javax.microedition.lcdui.List, 5000);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(value)) {
                list.setSelectedIndex(i, true);
            }
        }
        command(Strings.ok);
    }

    /** Name of the page form on screen. */
    static String page() {
        return MainScreen.formNameFor((byte) state());
    }
}
