package app.messaging;

import core.AppConstants;
import core.CommandDispatcher;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Contact;
import ui.Emoticons;
import ui.FormCanvas;
import ui.GridView;
import ui.ItemListPanel;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;
import ui.WaitingPanel;
import ui.Widget;

/**
* The messenger's main UI controller. It keeps the stack of screen ids
* and builds the widgets shown for each screen.
*/
public final class MainScreen extends MainCanvas implements Runnable, CommandListener
{
    /**
     * Per-instance state for the screen being built. contactAddress holds the data passed to
     * navigate.
     */
    private String pendingTitle;
    private Object contactAddress;
    private Contact activeChat;
    private Object pendingData;
    private byte commandCode;
    private String displayName;
    private String pendingLabel;
    
    public boolean loggedIn;
    public static MessengerStore settings;
    public static MessengerController session;

    // All variables for GUI
    public static Image iconImage;
    public static Image backgroundImage;
    public static Image channelIcon;
    public static Image avatarImage;
    public static Image loginImage;

    /**
     * Screen stack of Byte ids, with the last element on top and the root first.
     */
    public static Vector items2;

    /**
     * One MenuPanel shared by all screens and reused by each builder, which changes its title,
     * menu and scroll range.
     */
    public static MenuPanel screen;
    private Displayable currentDisplayable;

    private long lastTime = 0L;

    private CommandDispatcher commandDispatcher;

    /**
     * Values are Object[] whose slot 0 is a FormCanvas or null.
     */
    public static Hashtable entryMap = new Hashtable();

    public static RequestDispatcher app;
    public static String statusText = "";
    public static String lastMessage;

    MessageReader canvasView;

    public MainScreen(Display display)
    {
        super(display);
        try
        {
            // loggedIn is set only from a non-empty SMS service centre property. A lookup failure
            // leaves it false.
            try
            {
                String wmaCapable = System.getProperty("wireless.messaging.sms.smsc");
                if ((wmaCapable != null) && (wmaCapable.length() > 0))
                {
                    this.loggedIn = true;
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // items2 must exist before navigate runs, and session before settings is read from it.
            // loadSettings and the dispatcher follow, so that navigation below has settings to
            // read.
            register(this);
            items2 = new Vector();
            MenuPanel.loadImages();
            GridView.loadImages();
            session = new MessengerController(this);
            session.setConnection(this);
            settings = session.getSession();
            loadImages();
            Emoticons.loadImages();
            ItemListPanel.loadImages();
            FormCanvas.loadImages();
            WaitingPanel.loadResources();
            loadSettings();
            commandDispatcher = new CommandDispatcher(this);
            // With sync mode below 3, the shared MenuPanel is prepared and the proxy screen 53
            // shown. Otherwise the welcome screen 1 is shown, which needs no MenuPanel.
            if (settings.getSyncMode() < 3)
            {
                // screen is static and may survive from an earlier instance, so it is reset or
                // resized before create replaces it.
                if (screen != null)
                {
                    if (screen.height != screenHeight)
                    {
                        screen = new MenuPanel(this, screen.name, screenWidth, screenHeight);
                    }
                    else
                    {
                        screen.reset();
                    }
                }

                try
                {
                    screen = MenuPanel.create(this, "window", screenWidth, screenHeight);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                navigate((byte) 0, (byte) 53, null);
            }
            else
            {
                navigate((byte) 0, (byte) 1, null);
            }

            canvasView = new MessageReader(this);

            app = new RequestDispatcher(commandDispatcher);
            app.start();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    public final void resetScreen()
    {
        lastTime = 0L;
        // Clears the message lists only when the panel and both vectors exist. lastTime is reset
        // in every case.
        if ((screen != null) && (screen.messages != null) && (screen.messageInfo != null))
        {
            screen.messages.removeAllElements();
            screen.messageInfo.removeAllElements();
            screen.refreshMessages();
        }
    }

    // flows: 0 pushes the screen, 1 goes back, 2 replaces the top, 3 clears the stack first
    private void navigate(byte flows, byte index, Object data)
    {
        try
        {
            // contactAddress is always overwritten, so data from one screen never leaks into the
            // next. Builders for 9, 22 and 55 cast it, so those screens must be given a String or
            // a Contact.
            if (data != null)
            {
                this.contactAddress = data;
            }
            else
            {
                this.contactAddress = null;
            }
            Widget[] widgets = null;

            if (flows == 0)
            {
                // In push mode the id goes on the stack before building, so builders that call
                // currentScreen() see the new id. In modes 2 and 3 they see the entry below, or an
                // empty stack.
                items2.addElement(new Byte(index));
                widgets = buildScreens(index);
            }
            else if (flows == 1)
            {
                // The root screen is never popped. Back on a single-entry stack leaves the display
                // unchanged, though contactAddress has already been cleared.
                if (items2.size() == 1)
                {
                    return;
                }
                items2.removeElement(items2.lastElement());
                widgets = buildScreens(((Byte)items2.lastElement()).byteValue());
            }
            else if (flows == 2)
            {
                items2.removeElement(items2.lastElement());
                widgets = buildScreens(index);
                items2.addElement(new Byte(index));
            }
            else if (flows == 3)
            {
                items2.removeAllElements();
                widgets = buildScreens(index);
                items2.addElement(new Byte(index));
            }

            clearWidgets();

            for (int i = 0; i < widgets.length; i++)
            {
                addWidget(widgets[i]);
            }

            // flows is reused here to hold the id of the screen now on top.
            flows = currentScreen();

            if (screen != null)
            {
                screen.refreshMessages();
            }

            // Screens 12 and 49 both issue command 15 on arrival. Every other screen stops
            // ItemListPanel scrolling.
            if (flows == 12)
            {
                handleCommand2((byte) 15, null);
            }
            else if (flows == 49)
            {
                handleCommand2((byte) 15, null);
            }
            else
            {
                ItemListPanel.stopScrolling();
            }

            // Ad scrolling continues only on screens 35 and 59.
            if ((flows != 35) && (flows != 59))
            {
                MenuPanel.stopAdScroll();
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Returns null for an id with no branch below. The shared MenuPanel is reset, or rebuilt when
     * the screen height has changed, before any builder uses it.
     */
    private Widget[] buildScreens(byte index) throws Exception
    {
        Widget[] widgets = null;
        if (screen != null)
        {
            screen.setTopMode(false);
            if (screen.height != screenHeight)
            {
                screen = new MenuPanel(this, screen.name, screenWidth, screenHeight);
            }
            else
            {
                screen.reset();
            }
        }

        // The form screens 62 to 65, 77 and 78 keep MenuPanel.hidden and the selecting state of
        // every FormCanvas in entryMap. All other screens clear both.
        if ((index != 62) && (index != 63) && (index != 64) && (index != 65) && (index != 77) && (index != 78))
        {
            MenuPanel.hidden = false;

            Enumeration enumeration = entryMap.elements();
            while (enumeration.hasMoreElements())
            {
                FormCanvas canvas;
                // Each entryMap value is an Object[] whose slot 0 holds a FormCanvas or null.
                if ((canvas = (FormCanvas)((Object[])enumeration.nextElement())[0]) != null)
                {
                    canvas.setSelecting(false);
                }
            }
        }

        if (index == 1)
        {
            widgets = createWelcome((byte) 1);
        }
        else if ((index == 3) || (index == 17) || (index == 18) || (index == 19) || (index == 74) || (index == 76))
        {
            widgets = buildWaitingScreen(index);
        }
        else if (index == 2)
        {
            widgets = buildLoginScreen();
        }
        else if (index == 53)
        {
            widgets = buildProxyScreen();
        }
        else if (index == 4)
        {
            widgets = buildAboutScreen();
        }
        else if (index == 5)
        {
            widgets = buildScreen5();
        }
        else if (index == 57)
        {
            widgets = buildScreen57();
        }
        else if (index == 6)
        {
            widgets = buildRegisterScreen();
        }
        else if ((index == 7) || (index == 8) || (index == 75))
        {
            widgets = buildLawScreen();
        }
        else if (index == 9)
        {
            widgets = buildRegisterSuccessScreen();
        }
        else if (index == 10)
        {
            widgets = buildScreen10();
        }
        else if (index == 11)
        {
            widgets = buildScreen11();
        }
        else if (index == 12)
        {
            widgets = buildScreen12();
        }
        else if ((index == 62) || (index == 63) || (index == 64) || (index == 65) || (index == 77) || (index == 78))
        {
            widgets = buildForm(index);
        }
        else if ((index == 14) || (index == 15) || (index == 16) || (index == 60) || (index == 79) || (index == 82) || (index == 81))
        {
            widgets = buildHelpScreen((int)index);
        }
        else if (index == 22)
        {
            widgets = buildContactCardScreen();
        }
        else if (index == 23)
        {
            widgets = buildMyCardScreen();
        }
        else if (index == 54)
        {
            widgets = buildFlowSettingScreen();
        }
        else if (index == 25)
        {
            widgets = buildScreen25();
        }
        else if (index == 55)
        {
            widgets = buildEditLocalNameScreen();
        }
        else if (index == 26)
        {
            widgets = buildScreen26();
        }
        else if (index == 27)
        {
            widgets = buildScreen27();
        }
        else if (index == 29)
        {
            widgets = buildSystemSettingScreen();
        }
        else if (index == 35)
        {
            widgets = buildChatWindowScreen();
        }
        else if (index == 51)
        {
            widgets = buildChatWindowScreen();
        }
        else if (index == 36)
        {
            widgets = buildAddSessionMemberScreen();
        }
        else if (index == 37)
        {
            widgets = buildSessionMemberScreen();
        }
        else if (index == 38)
        {
            widgets = buildAddEmotionScreen();
        }
        else if (index == 49)
        {
            widgets = buildRecordScreen();
        }
        else if (index == 50)
        {
            widgets = buildSessionNameScreen();
        }
        else if (index == 52)
        {
            widgets = buildScreen52();
        }
        else if (index == 59)
        {
            widgets = buildScreen59();
        }
        else if (index == 61)
        {
            widgets = buildConnectionSettingScreen();
        }
        else if (index == 69)
        {
            widgets = buildScreen69();
        }
        else if (index == 70)
        {
            widgets = buildScreen70();
        }
        else if (index == 72)
        {
            widgets = buildScreen72();
        }
        else if (index == 73)
        {
            widgets = buildScreen73();
        }
        else if (index == 80)
        {
            widgets = buildScreen80();
        }

        return widgets;
    }

    private Widget[] createWelcome(byte kind) throws Exception
    {
        WaitingPanel welcome = new WaitingPanel(this, "welcom", (short)0, (short)0, screenWidth, screenHeight, kind);
        welcome.setTask(this);
        welcome.setListener(this);
        return new Widget[] { welcome };
    }

    private Widget[] buildProxyScreen() throws Exception
    {
        // Banner options shared by the proxy and login screens.
        Object[] options = { new Byte((byte)0), "", null, null };

        screen.setBanner(options, backgroundImage, 24, 24, true);
        beginScreen(Strings.proxyTitle, Strings.okCommand, null, true);
        short[] bounds = screen.contentBounds();
        FormCanvas form = new FormCanvas(this, "proxy", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setListener(this);
        form.addComponent(Strings.proxyNotice, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        form.layoutItems();
        screen.setScrollRange(form.height, form.contentHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildLoginScreen() throws Exception
    {
        Object[] options = { new Byte((byte)0), "", null, null };

        screen.setBanner(options, backgroundImage, 24, 24, true);
        screen.setTicker("", 100);
        screen.setCaption(Strings.loginCaption);
        Object o = null;
        // With a saved account, Login is the first menu entry. Otherwise Register comes first.
        if (settings.account != null)
        {
            o = new Object[][] { { null, Strings.loginItem }, { null, Strings.registerTitle }, { null, Strings.connectionSettingTitle }, { null, Strings.aboutTitle }, { null, Strings.exitCommand } };
        }
        else
        {
            o = new Object[][] { { null, Strings.registerTitle }, { null, Strings.loginItem }, { null, Strings.connectionSettingTitle }, { null, Strings.aboutTitle }, { null, Strings.exitCommand } };
        }
        screen.setListener(this);
        screen.setMenuItems((Object[][])o);
        screen.setMenuVisible(true);
        screen.menuAlwaysShown = true;
        short[] bounds = screen.contentBounds();
        FormCanvas form = new FormCanvas(this, "login", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setListener(this);

        Object o1 = null;
        Image image;
        if ((image = MessengerStore.createImage(settings.avatarId)) == null)
        {
            image = ItemListPanel.defaultHeadIcon;
        }
        // Scaled to a square twice the source height, so a non-square avatar is stretched. A
        // 24-pixel-high icon becomes 48 by 48.
        loginImage = scaleImage(image, image.getHeight() * 2, image.getHeight() * 2);

        byte f2 = FormCanvas.itemGap;
        // Centres the image horizontally within the panel width.
        int i = screen.width / 2 - loginImage.getWidth() / 2;
        form.addImage(loginImage.getWidth(), loginImage.getHeight() + f2, 0, loginImage, null, (byte) 0, null, i, f2 + loginImage.getHeight(), (byte) 3, null);

        form.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[settings.domainIndex()], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);

        // The last domain suffix means a full account is typed (up to 113 characters). Any other
        // suffix gets a 64-character name box followed by the suffix as a label, which adds one
        // item.
        if (settings.domainIndex() < AppConstants.domainSuffixes.length - 1)
        {
            form.addTextBox(Strings.accountLabel, null, settings.account, 64, 0, form.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
            form.addComponent(AppConstants.domainSuffixes[settings.domainIndex()], null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 3, null);
        }
        else
        {
            form.addTextBox(Strings.fullAccountLabel, null, settings.account, 113, 0, form.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        }
        // 65536 is the same value as TextField.PASSWORD, and input is capped at 16 characters.
        form.addTextBox(Strings.passwordLabel, null, settings.password, 16, 65536, form.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        // The shown label comes from statusNames[statusIndex]. statusKeys are the values for the
        // choices.
        form.addChoice(Strings.statusLabel, null, AppConstants.statusNames[settings.statusIndex], AppConstants.statusKeys, null, AppConstants.statusNames, (byte) 0, 0, 0, 0);
        form.addCheckBox(Strings.rememberPasswordLabel, settings.rememberPassword, 0, 0, 0, null, null, null, (byte) -1);
        form.addCheckBox(Strings.autoLoginLabel, settings.autoLogin, 0, 0, 0, null, null, null, (byte) -1);
        form.layoutItems();
        screen.setScrollRange(form.height, form.contentHeight);

        return new Widget[] { screen, form };
    }

    // Nearest-neighbour scaling: first the width, then the height
    private static Image scaleImage(Image image, int width2, int height2)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        Image image2 = Image.createImage(width2, height);
        Graphics graphics = image2.getGraphics();
        // Source pixels per destination column, times 65536. For example, 16 to 32 gives 32768,
        // which is half a source column.
        int step = (width << 16) / width2;
        // Start half a step in so each destination column samples near the centre of its source
        // span. With step 32768, destination columns 0, 1, 2, 3 read source columns 0, 0, 1, 1.
        int i3 = step / 2;
        int i4 = 0;
        for (i4 = 0; i4 < width2; i4++)
        {
            // Clipping to a one-pixel column and shifting the whole image left by the source index
            // copies exactly that source column into column i4. The value 20 is TOP | LEFT.
            graphics.setClip(i4, 0, 1, height);
            graphics.drawImage(image, i4 - (i3 >> 16), 0, 20);
            i3 += step;
        }

        Image image3 = Image.createImage(width2, height2);
        Graphics graphics2 = image3.getGraphics();
        int stepY = (height << 16) / height2;
        int i5 = stepY / 2;
        int i6;
        for (i6 = 0; i6 < height2; i6++)
        {
            graphics2.setClip(0, i6, width2, 1);
            // The same trick for rows, reading from the width-scaled intermediate image, not the
            // original.
            graphics2.drawImage(image2, 0, i6 - (i5 >> 16), 20);
            i5 += stepY;
        }
        return image3;
    }

    /**
     * Reads the login form by item position, so it must match the order in buildLoginScreen. That
     * order is image 0, domain 1, account 2, an optional suffix label, then password, status,
     * remember and auto-login.
     */
    private static void restoreAccount() throws Exception
    {
        FormCanvas form = (FormCanvas)findWidget("login");
        int b1 = form.getSelectedIndex(1);
        String s1 = form.getText(2);
        int i = 2;
        // Eight items means the domain suffix label is present at index 3, so every later field
        // moves down by one. Without the label there are seven items and password sits at 3.
        if (form.itemCount() >= 8)
        {
            i = 3;
        }
        String s2 = form.getText(i + 1);
        int b2 = form.getSelectedIndex(i + 2);
        boolean c1 = form.isChecked(i + 3);
        boolean c2 = form.isChecked(i + 4);
        settings.setDomainIndex(b1);
        settings.account = s1;
        settings.password = s2;
        settings.autoLogin = c2;
        settings.rememberPassword = c1;
        // The chosen status becomes both the current and the saved status.
        settings.statusIndex = settings.savedStatus = (byte)b2;
    }

    private Widget[] buildRegisterScreen() throws Exception
    {
        beginScreen(Strings.registerTitle, Strings.okCommand, Strings.backCommand, true);
        short[] bounds = screen.contentBounds();
        FormCanvas form = new FormCanvas(this, "register", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setListener(this);
        form.addTextBox(Strings.registerAccountLabel, null, settings.registerAccount, 62, 0, form.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        form.addComponent(AppConstants.registerNotice, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        form.addTextBox(Strings.registerPasswordLabel, null, settings.registerPassword, 16, 65536, form.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        form.layoutItems();
        screen.setScrollRange(form.height, form.contentHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildLawScreen() throws Exception
    {
        byte c1;
        FormCanvas form;
        // Chooses between password notice (75) and law text (7, 8) by the stack top, not by index.
        // This relies on the push order in navigate.
        if ((c1 = currentScreen()) == 75)
        {
            beginScreen(Strings.passwordNoticeTitle, Strings.acceptCommand, Strings.declineCommand, true);
            short[] bounds = screen.contentBounds();
            form = new FormCanvas(this, "passwordNotice", bounds[0], bounds[1], bounds[2], bounds[3]);
            form.setListener(this);
            form.addComponent(Strings.passwordNoticeText, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        }
        else
        {
            beginScreen(Strings.lawTitle, Strings.acceptCommand, Strings.declineCommand, true);
            short[] bounds = screen.contentBounds();
            form = new FormCanvas(this, "law", bounds[0], bounds[1], bounds[2], bounds[3]);
            form.setListener(this);
            form.addComponent(Strings.lawText, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        }
        form.layoutItems();
        screen.setScrollRange(form.height, form.contentHeight);

        return new Widget[] { screen, form };
    }

    private Widget[] buildRegisterSuccessScreen() throws Exception
    {
        beginScreen(Strings.registerSuccessTitle, Strings.okCommand, null, true);
        short[] bounds = screen.contentBounds();
        FormCanvas form = new FormCanvas(this, "registersuccess", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setListener(this);
        form.addComponent((String)contactAddress, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        form.layoutItems();
        screen.setScrollRange(form.height, form.contentHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildAboutScreen() throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Windows Live Messenger.\nPowered by Northwind Labs.\n");
        buffer.append(Strings.versionLabel);
        buffer.append(AppConstants.protocolVersion);
        buffer.append("\n");
        buffer.append(AppConstants.licenseKey + "\n");
        buffer.append(Strings.supportLabel);
        buffer.append(AppConstants.supportPhone);

        beginScreen(Strings.aboutTitle, Strings.okCommand, null, true);
        short[] bounds = screen.contentBounds();

        FormCanvas form = new FormCanvas(this, "about", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setListener(this);
        form.addComponent(buffer.toString(), null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        form.layoutItems();
        screen.setScrollRange(form.height, form.contentHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildHelpScreen(int target) throws Exception
    {
        // Stays null for a target other than the seven listed, giving a help page with no text.
        String s = null;
        if (target == 14)
        {
            s = Strings.helpText14;
        }
        else if (target == 15)
        {
            s = Strings.helpText15;
        }
        else if (target == 16)
        {
            s = Strings.helpText16;
        }
        else if (target == 60)
        {
            s = Strings.helpText60;
        }
        else if (target == 79)
        {
            s = Strings.helpText79;
        }
        else if (target == 82)
        {
            s = Strings.helpText82;
        }
        else if (target == 81)
        {
            s = Strings.helpText81;
        }
        beginScreen(Strings.helpTitle, Strings.okCommand, null, true);
        short[] bounds = screen.contentBounds();

        FormCanvas canvas = new FormCanvas(this, "help", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setListener(this);

        canvas.addComponent(s, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        canvas.layoutItems();
        screen.setScrollRange(canvas.height, canvas.contentHeight);
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildEditLocalNameScreen() throws Exception
    {
        Contact contact = (Contact)this.contactAddress;
        beginScreen(Strings.localNameLabel, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.contentBounds();
        FormCanvas canvas = new FormCanvas(this, "editlocalname", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setListener(this);
        String s;
        // A null local name shows as empty. Longer names are cut to the 40-character limit of the
        // text box.
        if ((s = contact.localName == null ? "" : contact.localName).length() > 40)
        {
            s = s.substring(0, 40);
        }
        canvas.addTextBox(Strings.localNameLabel, null, s, 40, 0, MainScreen.screenWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildContactCardScreen() throws Exception
    {
        Contact contact = (Contact)this.contactAddress;
        beginScreen(Strings.contactCardTitle, Strings.okCommand, null, true);
        short[] bounds = screen.contentBounds();
        FormCanvas canvas = new FormCanvas(this, "contactvcard", bounds[0], bounds[1], bounds[2], bounds[3]);

        Object o = null;
        Image image;
        if ((image = MessengerStore.createImage(contact.avatarId)) == null)
        {
            image = ItemListPanel.defaultHeadIcon;
        }
        String m = contact.account;
        // contact.status must be a valid index into statusTexts.
        String s = AppConstants.statusTexts[contact.status];
        String s1 = contact.personalMessage == null ? "" : contact.personalMessage;
        fillProfileForm(canvas, image, contact.nickname, m, s, s1);
        canvas.setListener(this);
        screen.setScrollRange(canvas.height, canvas.contentHeight);
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildSystemSettingScreen() throws Exception
    {
        beginScreen(Strings.systemSettingTitle, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.contentBounds();
        FormCanvas canvas = new FormCanvas(this, "systemsetting", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setListener(this);
        canvas.addCheckBox(Strings.showOnlineLabel, settings.showOnline, 0, 0, 0, null, null, null, (byte)-1);
        canvas.addCheckBox(Strings.showOfflineLabel, settings.showOffline, 0, 0, 0, null, null, null, (byte)-1);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildConnectionSettingScreen() throws Exception
    {
        boolean g1 = settings.useProxy();
        // With no grid store there is nowhere to go back to, so the right command is Exit and a
        // notice is added.
        if (!MessengerStore.hasGridStore())
        {
            beginScreen(Strings.connectionSettingTitle, Strings.okCommand, Strings.exitCommand, false);
        }
        else
        {
            beginScreen(Strings.connectionSettingTitle, Strings.okCommand, Strings.backCommand, false);
        }
        short[] bounds = screen.contentBounds();
        FormCanvas canvas = new FormCanvas(this, "connectionsetting", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setListener(this);
        canvas.addCheckBox(Strings.proxyLabel, g1, 0, 0, 0, null, null, null, (byte)-1);
        if (!MessengerStore.hasGridStore())
        {
            canvas.addComponent(Strings.connectionNotice, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        }
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildMyCardScreen() throws Exception
    {
        beginScreen(Strings.myCardTitle, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.contentBounds();
        FormCanvas canvas = new FormCanvas(this, "modifymyvcard", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setListener(this);
        String s = settings.personalMessage == null ? "" : settings.personalMessage;
        Object o = null;
        Image image;
        if ((image = MessengerStore.createImage(settings.avatarId)) == null)
        {
            image = ItemListPanel.defaultHeadIcon;
        }
        byte f2 = FormCanvas.itemGap;
        int i = canvas.x + FormCanvas.margin;
        canvas.addImage(image.getWidth(), image.getHeight(), 0, image, null, (byte)0, null, i, image.getHeight() + f2, (byte)3, null);
        canvas.addTextBox(Strings.nicknameLabel, null, settings.nickname, 129, 0, canvas.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        // Item type 5 with no text follows each text box, as in the other spacers here.
        canvas.addComponent(null, null, 0, (byte)0, (byte)5, null, 0, 0, 0, (byte)-1, null);
        canvas.addTextBox(Strings.personalMessageLabel, null, s, 129, 0, canvas.innerWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        canvas.addComponent(null, null, 0, (byte)0, (byte)5, null, 0, 0, 0, (byte)-1, null);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildFlowSettingScreen() throws Exception
    {
        beginScreen(Strings.flowSettingTitle, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.contentBounds();
        FormCanvas canvas = new FormCanvas(this, "flowsetting", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setListener(this);
        // The photo and notify checkboxes appear only when supported, so the flow-saving box's
        // item index varies from 0 to 2.
        if (settings.photoSupported)
        {
            canvas.addCheckBox(Strings.photoLabel, settings.photoEnabled, 0, 0, 0, null, null, null, (byte)-1);
        }
        if (settings.notifySupported)
        {
            canvas.addCheckBox(Strings.notifyLabel, settings.notifyOn, 0, 0, 0, null, null, null, (byte)-1);
        }
        canvas.addCheckBox(Strings.flowSavingLabel, settings.isFlowSaving(), 0, 0, 0, null, null, null, (byte)-1);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

}
