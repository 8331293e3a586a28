/*
 * Builds the sign-in screen and several follow-up screens, and starts a messenger session from
 * them. The main constructor reads the last account name from the "loginaccount" record store. It
 * then reads that account's own store for its type, flags, token, display name and saved password,
 * and puts them into the form. On the login command the typed name is checked and, when the domain
 * label is shown, completed with its suffix; a session then starts through startSession, or a
 * confirm screen appears first if no token is stored. The other constructors build retry, exit and
 * SMS screens whose commands return to the same commandAction, and run sends the SMS on its own
 * thread.
 */
package pica;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import utils.CipherUtils;

/**
 * One class serves as both the sign-in form and the error or notice forms, so which command fields
 * are non-null depends on the constructor used, and commandAction compares against fields that may
 * be null on a given instance.
 */
public final class LoginForm extends Form implements CommandListener,ItemStateListener,Runnable
{
	public static  String serverUrl = "http://10.0.0.172:80";
	public static  String serverAddress = "disp1.msn.example:22246";
	/**
	 * Set by the main constructor from Pica.languageIndex, stays empty for any other index, and is
	 * shown in the about dialog.
	 */
	public static  String clientVersion = "";
	public static  String defaultDomain = "msn.example"; 
	/**
	 * Indexed by accountTypeIndex, but only indices 0 and 1 are appended to the account, since the
	 * domain label is shown only for those types.
	 */
	public String[]  domainSuffixes = {"@hotmail.com","@msn.com"," "};
	public TextField accountField;
	public TextField passwordField;
	private  String warningTitle = Pica.strings[21];
	/**
	 * These groups are static, so each new main form replaces the groups of any earlier one.
	 */
	public static ChoiceGroup rememberPasswordGroup;
	public static ChoiceGroup accountTypeGroup;
	public static ChoiceGroup autoLoginGroup;
	public static String lastStatus = null;
	/**
	 * 0 means the password was saved for this account and -1 means it was not; saveAccountSettings
	 * writes the same 0 or -1 encoding.
	 */
	private int passwordSavedFlag = -1;
	private int autoLoginFlag = -1;
	public boolean keepSignedIn = true;
    public boolean saveAccount = true;
    public String account = "";
	public String password = "";
	/**
	 * 0 and 1 select a fixed domain suffix, 2 means the user types the whole address; it is also
	 * the first int of the per-account record.
	 */
	public int accountTypeIndex;
	/**
	 * Snapshot taken after loading, so itemStateChanged can restore the saved values when the user
	 * switches back to this type.
	 */
	public int initialAccountType;
	public String savedLoginName;
	private StringItem domainLabel = new StringItem("","");

	public String loginName = "";

	private Command loginCommand;
	private Command closeCommand;
	private Command aboutCommand;
	private Command exitCommand;
	private Command cancelCommand;
	private Command retryAccountCommand;
	private Command retryPasswordCommand;
	private Command retryCommand;
	private Command connectCommand;
	private Command backCommand;
	/**
	 * Loaded from and saved to the per-account record; when it is null or empty, the login command
	 * asks for confirmation before starting a session.
	 */
	public static String authToken = null;
    public static String displayName = "";
	private String errorDetail = "";
	private AlertScreen alertScreen = null;
	/**
	 * Error code that the private constructor turns into a notice screen with an OK command.
	 */
	public static int noticeCode = 999;
	private Command okCommand;

	LoginForm()
	{
		super(Pica.strings[22]);

		if (Pica.languageIndex == 0)
			clientVersion = "2.100.1121.cn";
		else if (Pica.languageIndex == 1)
			clientVersion = "2.100.1121.cht";
		else if (Pica.languageIndex == 2)
			clientVersion = "2.100.1121.en"; 

		// The last account name must be loaded first, because loadAccountRecord opens the store
		// named after loginName.
		loadLoginAccount();
		loadAccountRecord(true);
		initialAccountType = accountTypeIndex;
		savedLoginName = loginName;

		accountTypeGroup = new ChoiceGroup("登录帐户选择:",Choice.EXCLUSIVE);
		accountTypeGroup.append("@hotmail.com",null);
		accountTypeGroup.append("@msn.com",null);
		accountTypeGroup.append(Pica.strings[24],null);
		// The exclusive group takes the type restored from the saved record, or 0 when nothing was
		// loaded.
		accountTypeGroup.setSelectedIndex(accountTypeIndex,true);
		append(accountTypeGroup);

		accountField = new TextField("","",113,TextField.EMAILADDR);
		if(accountTypeIndex <= 1)
			accountField.setLabel(Pica.strings[25]);
		else
			accountField.setLabel(Pica.strings[26]);
		append(accountField);
		if(accountTypeIndex <= 1 )
		{
			// For the two suffix types only the part before '@' is shown, because the suffix
			// appears as a separate label; "name@domain" shows as "name".
			if(loginName != null && loginName.length() != 0)
				accountField.setString(loginName.substring(0,loginName.indexOf("@")));
		}
		else
			accountField.setString(loginName);

		// Hotmail and MSN accounts show their domain suffix as a separate item
		if(accountTypeIndex <= 1)
		{
            domainLabel.setText(domainSuffixes[accountTypeIndex]);
            append(domainLabel);
		}

		// The password is limited to 16 characters.
		passwordField = new TextField(Pica.strings[27],"",16,TextField.PASSWORD | TextField.URL);
		append(passwordField);

		if(passwordSavedFlag == 0)
		{
			passwordField.setString(password);
		}

		rememberPasswordGroup = new ChoiceGroup(null,Choice.MULTIPLE);
		rememberPasswordGroup.append(Pica.strings[28],null);
		append(rememberPasswordGroup);
		// The checkbox states mirror the stored 0/-1 flags, so a fresh install shows both
		// unticked.
		rememberPasswordGroup.setSelectedIndex(0,passwordSavedFlag == 0);

		autoLoginGroup = new ChoiceGroup(null,Choice.MULTIPLE);
		autoLoginGroup.append(Pica.strings[29],null);
		append(autoLoginGroup);
		autoLoginGroup.setSelectedIndex(0,autoLoginFlag == 0);

		createCommands();

		// Account edits, type switches and checkbox changes are handled in itemStateChanged.
		setItemStateListener(this);
	}
	
	private void createCommands()
	{
		closeCommand = new Command(Pica.strings[31],Command.BACK,0);
		aboutCommand = new Command(Pica.strings[32],Command.SCREEN,5);
		loginCommand = new Command(Pica.strings[33],Command.SCREEN,1);

		addCommand(loginCommand);
		addCommand(aboutCommand);
		addCommand(closeCommand);
		
		this.setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		
		// Forms built in run are plain Forms carrying backCommand, so that command is matched by
		// identity even when d is not a LoginForm.
		if (d instanceof LoginForm || c == backCommand)
		{
			if (c == closeCommand)
			{

				Pica.exitApp();
			}
			else if (c == aboutCommand)
			{
				Pica.showDialog(Pica.strings[32],
					"Windows Live Messenger.\nPowered by Example Software Co.\n" +
					Pica.strings[34] + clientVersion + "\n" +"messenger@mail.example" + "\n",this);
			}
			else if (c == loginCommand)
			{
				String accountCopy = accountField.getString();
				int type = accountTypeGroup.getSelectedIndex();
				if(type <= 1)
				{
					// For the suffix types the field holds only the user part, so it is limited to
					// 64 characters.
					if(Pica.isValidUserName(accountCopy) == false || accountCopy.length() > 64)
					{
						Pica.showErrorAlert(Pica.strings[45],this);
						return;
					}
				}
				else
				{
					// For a full address, the '@' must sit within the first 65 characters; with no
					// '@' or a leading one, the whole text must be at most 64 characters.
					if( accountCopy.indexOf("@") > 64 
						|| (accountCopy.indexOf("@") <= 0 && accountCopy.length() > 64)
						|| Pica.isValidUserName(accountCopy) == false )
					{
						Pica.showErrorAlert(Pica.strings[45],this);
						return;
					}
					
					int tmpIndex = accountCopy.indexOf('@');
					String tmpUrl = "";
					if(tmpIndex >= 0)
					{
						account = accountCopy.substring(0,tmpIndex);						
						if(accountCopy.length() > account.length() + 1)
						{
							tmpUrl = accountCopy.substring(accountCopy.indexOf('@') + 1 );
						}
					}
					// The domain part after '@' may be at most 48 characters; "a@" plus 49 letters
					// is rejected.
					if(tmpUrl.length() > 32 + 16)
					{
						Pica.showErrorAlert(Pica.strings[45],Pica.display.getCurrent());
						return;
					}
				}

				// The raw field text becomes the account; the domain suffix is added below only
				// when needed.
				account = accountField.getString();
				password = passwordField.getString();
				
				if ((account != null) && (account.length() != 0) &&
					(password != null) && (password.length() != 0))
				{
					if(Pica.isPrintable(password) == false)
					{
						Pica.showErrorAlert(Pica.strings[6],this);
						return;
					}
					
					// Item 2 is the domain label only for types 0 and 1, otherwise it is the
					// password field; with type 0 and "alice" typed, the account becomes "alice"
					// followed by domainSuffixes[0].
					if(get(2) instanceof StringItem)
					{
						account += domainSuffixes[accountTypeIndex];
					}

					// An index of 0 or below means no '@' or a leading one, so the address cannot
					// be complete.
					if(account.indexOf('@') <= 0)
					{
						Pica.showErrorAlert(Pica.strings[37],this);
						return;
					}

					// A different name loads that account's stored flags and token; passing false
					// keeps the type the user selected.
					if(loginName.equals(account) == false)
					{
						loginName = account;
						loadAccountRecord(false);
					}

					if(authToken == null || authToken.length() == 0 )
					{
						// The confirm screen's two commands are created inline, so the AlertScreen
						// branch below tells them apart by label.
						alertScreen = new AlertScreen(Pica.strings[38], Pica.strings[39]);
						alertScreen.addCommand(new Command(Pica.strings[40],Command.OK,1));
						alertScreen.addCommand(new Command(Pica.strings[41],Command.BACK,1));
						alertScreen.setCommandListener(this);
						Pica.display.setCurrent(alertScreen);
					}
					else
					{
						
						startSession(true);
					}
				}
				else
				{
					Pica.display.setCurrent(new AlertScreen(Pica.strings[35],
						Pica.strings[36],this,Pica.logoImage));
				}
			}
			else if (c == exitCommand)
			{
				// The exit screen opens the detail text as a URL and then ends the MIDlet,
				// ignoring any failure.
				Pica.getInstance().openUrl(errorDetail);
				try
				{
					((MIDlet) Pica.getInstance()).notifyDestroyed();
				} catch (Exception e){}
			}
			else if (c == cancelCommand)
			{
				// Wakes any thread waiting on the current session object's monitor before
				// returning to the worker canvas.
				synchronized (Pica.session)
                {
					Pica.session.notify();
				}
				Pica.display.setCurrent(Pica.worker);
				Pica.worker.start2();

			}
			else if (c == retryAccountCommand)
			{
				// When the session reports a login error, the code-2 form shows it; otherwise the
				// user returns to the SMS screen if a connection is in progress, or the session is
				// woken and resumed.
				if((Pica.session.loginError != null) && (Pica.session.loginError.length() > 0))
				{
					Pica.display.setCurrent(new LoginForm(2));
				}
				else
				{
					if(Pica.isConnecting)
					{
						Pica.display.setCurrent(new LoginForm(""));
					}
					else
					{
						synchronized (Pica.session)
                        {
							Pica.session.notify();
						}
						Pica.display.setCurrent(Pica.worker);
						Pica.worker.start2();
					}
				}
			}
			else if (c == retryPasswordCommand)
			{
				if((Pica.session.passwordError != null) && (Pica.session.passwordError.length() > 0))
				{
					Pica.display.setCurrent(new LoginForm(3));
				}
				else
				{
					if (Pica.isConnecting)
					{
						Pica.display.setCurrent(new LoginForm(""));
					}
					else
					{
						synchronized (Pica.session)
                        {
							Pica.session.notify();
						}
						Pica.display.setCurrent(Pica.worker);
						Pica.worker.start2();
					}
				}
			}
			else if (c == retryCommand)
			{
				if (Pica.isConnecting)
				{
					Pica.display.setCurrent(new LoginForm(""));
				}
				else
				{
					synchronized (Pica.session)
                    {
						Pica.session.notify();
					}
					Pica.display.setCurrent(Pica.worker);
					Pica.worker.start2();
				}
			}
			else if (c == connectCommand)
			{
				// The SMS is sent in run on a new thread, so the blocking send does not hold the
				// UI callback.
				try
				{
					Thread t = new Thread(this);
					t.start();
				}
				catch (final Exception e) 
				{
				}
			}
			else if(c == backCommand)
			{
				Pica.display.setCurrent(Pica.loginScreen); 
			}
		}
		else if(d instanceof AlertScreen)
		{
			// AlertScreen commands have no fields here, so their labels are compared against the
			// same strings used to create them.
			String key = c.getLabel();
			if (key.equals(Pica.strings[40]))
			{
				startSession(true);

				if(alertScreen != null)
				{
					alertScreen = null;
				}
			}
			else if (key.equals(Pica.strings[41]))
			{ 
				Pica.display.setCurrent(Pica.loginScreen); 

				if(alertScreen != null)
				{
					alertScreen = null;
				}
			}
		}
	}

	/**
	 * Logs in without validation when the stored auto-login flag is 0, using the field contents
	 * the constructor restored.
	 */
	public void autoLogin()
	{
		if(autoLoginFlag == 0)
		{
			account = accountField.getString();
			password = passwordField.getString();

			if(get(2) instanceof StringItem)
					account += domainSuffixes[accountTypeIndex];
			
			startSession(true);
		}
	}
	
	/**
	 * Replaces the worker canvas, sender and session thread with new instances and resets the
	 * shared Pica flags first, so no state from an earlier session carries over except an optional
	 * queue.
	 */
	public static void startSession(boolean newSession)
	{
		try
		{			
			Pica.viewMode = 4;
			Pica.lastInput = "";
			Pica.lastSender = "";
			Pica.lastCommand = "";
			Pica.isBusy = false;
			Pica.isLoaded = false;
			lastStatus = null;

			Pica.isOnline = false;
			Pica.worker = null;
			Pica.worker = new MessageCanvas();
			
			Pica.sender = new ConnectionHandler();
			
			Pica.isLocked = false;
			Pica.isConnecting = false;
			Pica.isSending = false;

			Vector queue = null;

			// The queue must be read from the old session before Pica.session is replaced, or it
			// would be lost.
			if (newSession == false)
			{
				queue = Pica.session.savedQueue;
			}
			Pica.session = new ConnectionThread(Pica.sender);
			if (newSession == false)
			{
				Pica.session.savedQueue = queue;
			}
            
            Pica.session.start();

		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Stores only the account name, as one UTF string in the "loginaccount" store, for the next
	 * start.
	 */
	public void saveLoginAccount()
	{
		RecordStore store = null;
        
		byte[] data = null;			
	
		try
		{
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);

			out.writeUTF(account);
			
			data = bytesOut.toByteArray();
			bytesOut.close();
			out.close();
			
			store = RecordStore.openRecordStore("loginaccount", true);
			// The store holds just one record, so record id 1 is overwritten once it exists.
			if(store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);				
			}

			if(store != null)
				store.closeRecordStore();
		}
		catch (Exception e)
		{					
		}			
	}

	/**
	 * Opens with create set to true; an empty store leaves loginName as it was.
	 */
	private void loadLoginAccount()
	{
		RecordStore store = null;
		byte[] data = null;			
	
		try
		{
			store = RecordStore.openRecordStore("loginaccount", true);
			if(store != null && store.getNumRecords() > 0)
			{
				data = store.getRecord(1);		
				DataInputStream in = 
					new DataInputStream(new ByteArrayInputStream(data));

				loginName = in.readUTF();			

				in.close();
			}
			
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if(store != null)
					store.closeRecordStore();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * With isLoadSetting true the stored type is applied; with false its int is read and dropped,
	 * so the user's current type choice stays.
	 */
	private void loadAccountRecord(boolean isLoadSetting)
	{		
		RecordStore store = null;
        
		byte[] storeData = null;	
		String tmpName = loginName;
		// Record store names are limited to 32 characters
		if(tmpName != null && tmpName.length() > 32)
			tmpName = tmpName.substring(0,32);

		try
		{
			// An empty name has no store to read, so all fields keep their values.
			if (tmpName.equals("") == false)
			{
				store = RecordStore.openRecordStore(tmpName, true);
				
				if (store != null && store.getNumRecords() > 0)
				{
					storeData = store.getRecord(1);		
					DataInputStream in = 
						new DataInputStream(new ByteArrayInputStream(storeData));
					
					if (isLoadSetting)
						accountTypeIndex = in.readInt();
					else
						in.readInt();
					passwordSavedFlag = in.readInt();
					autoLoginFlag = in.readInt();
					loginName = in.readUTF();	
					authToken = in.readUTF();
					displayName = in.readUTF();
					this.saveAccount = parseFlag(in.readUTF());
					this.keepSignedIn = parseFlag(in.readUTF());
					in.close();
					if (passwordSavedFlag == 0  )
					{
                        // Record 2 holds the password encrypted by saveAccountSettings and is
                        // decrypted only when the saved flag is 0.
                        byte[] data = CipherUtils.decrypt(store.getRecord(2),CipherUtils.key);
						password = new String(data);
					}
					else if(isLoadSetting == false)
					{
						// During login, a password that is not stored is taken from what the user
						// typed.
						password = passwordField.getString();
					}
					else
					{
						password = "";
					}
				}
				else
				{
					// With no record, the token and both booleans are reset, while the two int
					// flags keep their current values.
					authToken = null;
					this.keepSignedIn = true;
					this.saveAccount = true;

					if(isLoadSetting == false)
					{
						password = passwordField.getString();
					}
					else
					{
						password = "";
					}
				}					
			}		
		}
		catch (Exception e)
		{	
		}			
		
		finally
		{
			try
			{
				if(store != null)
					store.closeRecordStore();
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * Writes record 1 with the settings and record 2 with the password, in that order, so
	 * loadAccountRecord finds them at ids 1 and 2.
	 */
	public void saveAccountSettings()
	{		
		RecordStore store = null;
        
		byte[] storeData = null;	
		byte[] passwordData = null;	
	
		try
		{
			String tmpName = loginName;
			if(tmpName.length() > 32)
				tmpName = tmpName.substring(0,32);

			// The store is deleted and recreated so it is empty before adding; appending to an old
			// store would give the new records higher ids.
			RecordStore.deleteRecordStore(tmpName);

			
			store = RecordStore.openRecordStore(tmpName, true);			
			if(store.getNumRecords() > 0)
			{
				store.closeRecordStore();

				RecordStore.deleteRecordStore(tmpName);
				store = RecordStore.openRecordStore(tmpName, true);
			}

			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);

			//Write settings information to the record store
			out.writeInt(accountTypeIndex);
			// Checkbox states are saved as 0 for ticked and -1 for unticked, matching
			// passwordSavedFlag and autoLoginFlag.
			out.writeInt(rememberPasswordGroup.isSelected(0) ? 0:-1);
			out.writeInt(autoLoginGroup.isSelected(0) ? 0:-1);
			out.writeUTF(account);
			out.writeUTF(authToken);
			out.writeUTF(displayName);
			out.writeUTF(this.saveAccount == true ? "true" : "false");
			out.writeUTF(this.keepSignedIn == true ? "true" : "false");
			
			storeData = bytesOut.toByteArray();
			out.close();
			if(rememberPasswordGroup.isSelected(0))
			{
				CipherUtils.encrypt(password.getBytes(),CipherUtils.key);
                passwordData = CipherUtils.encrypt(password.getBytes(),CipherUtils.key);
			}                              
			else
			{
				// An empty record still fills id 2 when the password is not remembered, keeping
				// the record layout fixed.
				passwordData = "".getBytes();
			}

			store.addRecord(storeData, 0, storeData.length);
			store.addRecord(passwordData,0,passwordData.length);
		}
		catch (Exception e)
		{				
		}			
		finally
		{
			try
			{
				if(store != null)
					store.closeRecordStore();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Only the exact string "true" gives true; any other string, including a different case, gives
	 * false.
	 */
	private static boolean parseFlag(String value)
	{
		if (value.equals("true"))
		{
			return true;
		}
		return false;
	}
	
	private void clearFields()
	{
		accountField.setString("");
		passwordField.setString("");
		rememberPasswordGroup.setSelectedIndex(0,false);
		autoLoginGroup.setSelectedIndex(0,false);
	}

	/**
	 * Exit opens detail as a URL and ends the app; cancel wakes the session and returns to the
	 * worker canvas.
	 */
	public LoginForm(final String error2,final String detail)
	{
		super(Pica.strings[42]);
		
		errorDetail = detail;
		exitCommand = new Command(Pica.strings[0],Command.SCREEN,1);
		cancelCommand = new Command(Pica.strings[1],Command.BACK,0);
	
		append(Pica.strings[43]);
		
		addCommand(exitCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}
	
	/**
	 * A non-empty message gives a retry screen; null or empty gives the SMS screen, either with an
	 * automatic send or with instructions to send by hand when SMS is not supported.
	 */
	public LoginForm(String error2)
	{
		super(Pica.strings[44]);

		if((error2 != null) && (error2.length() > 0))
		{
			retryAccountCommand = new Command(Pica.strings[0],Command.SCREEN,1);
			append(error2);
			addCommand(retryAccountCommand);
		}
		else
		{
			backCommand = new Command(Pica.strings[1],Command.BACK,0);
			if(Pica.smsSupported)
			{
				connectCommand = new Command(Pica.strings[0],Command.SCREEN,1);
			backCommand = new Command(Pica.strings[1],Command.BACK,0);
			
			StringBuffer tmpPrompt = new StringBuffer();
			tmpPrompt.append(Pica.strings[19]);
			// Uses the account of the main login form held by Pica.loginScreen.
			tmpPrompt.append(Pica.loginScreen.account);
			tmpPrompt.append(Pica.strings[152]);
				append(tmpPrompt.toString());
				addCommand(connectCommand);
				addCommand(backCommand);
			}
			else
			{
				append(Pica.strings[172] + Pica.session.smsText + Pica.strings[173] + 
					Pica.session.smsNumber + "。");
				addCommand(backCommand);
			}
		}
		setCommandListener(this);
	}
	
	/**
	 * Code 2 shows the session's login error and code 3 its password error, each with its own
	 * retry command; noticeCode shows a notice with OK.
	 */
	private LoginForm(final int errorCode)
	{
		super(Pica.strings[44]);

		if (errorCode == 2)
		{
			retryPasswordCommand = new Command(Pica.strings[0],Command.SCREEN,1);
			append(Pica.session.loginError);
			addCommand(retryPasswordCommand);
		}
		else if (errorCode == 3)
		{
			retryCommand = new Command(Pica.strings[0],Command.SCREEN,1);
			append(Pica.session.passwordError);
			addCommand(retryCommand);
		}
		else if (errorCode == noticeCode)
		{
			try
			{
				append(new StringItem("", Pica.strings[163] + "\n\n" + Pica.strings[164]));
				okCommand = new Command(Pica.strings[0],Command.OK,1);
				addCommand(okCommand);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		setCommandListener(this);
	}
		
	/**
	 * Validation here only warns with an alert; the login command repeats the same checks and
	 * blocks on failure.
	 */
	public void itemStateChanged(final Item item)
    {
    	try
    	{
	   		if (item == accountField)
	   		{
	   			String accountCopy = accountField.getString();
				int type = accountTypeGroup.getSelectedIndex();
				if(type <= 1)
				{
					if(Pica.isValidUserName(accountCopy) == false || accountCopy.length() > 64)
					{
						Pica.showErrorAlert(Pica.strings[45],this);
					}
				}
				else
				{
					if(accountCopy.indexOf("@") > 64 ||
						(accountCopy.indexOf("@") <= 0 && accountCopy.length() > 64) ||
						Pica.isValidUserName(accountCopy) == false)
					{
						Pica.showErrorAlert(Pica.strings[45],this);
					}
					
					int tmpIndex = accountCopy.indexOf('@');
					String tmpUrl = "";
					if(tmpIndex >= 0)
					{
						account = accountCopy.substring(0,tmpIndex);						
						if(accountCopy.length() > account.length() + 1)
						{
							tmpUrl = accountCopy.substring(accountCopy.indexOf('@') + 1 );
						}
					}
					if(tmpUrl.length() > 32 + 16)	{
						Pica.showErrorAlert(Pica.strings[45],Pica.display.getCurrent());						
					}
	        	}
			}
			else if (item == accountTypeGroup)
			{				
				// Switching type clears the fields and both checkboxes first.
				this.clearFields();	
				
				accountTypeIndex = accountTypeGroup.getSelectedIndex();

				// Returning to the type loaded at startup reloads the saved account and restores
				// its name, password and checkboxes.
				if (initialAccountType == accountTypeIndex)
				{
					loadLoginAccount();

					loadAccountRecord(true);

					accountTypeGroup.setSelectedIndex(accountTypeIndex, true);
					if(accountTypeIndex <= 1 )
					{
						if(savedLoginName != null && savedLoginName.length() != 0)
						{
							if (savedLoginName.indexOf("@") >= 0)
							{
								accountField.setString(savedLoginName.substring(0,savedLoginName.indexOf("@")));
							}
							else
							{
								accountField.setString(savedLoginName);
							}
						}
					}
					else
						accountField.setString(savedLoginName);

					if(passwordSavedFlag == 0)
					{
						passwordField.setString(password);
					}

					autoLoginGroup.setSelectedIndex(0,autoLoginFlag == 0);
					rememberPasswordGroup.setSelectedIndex(0, passwordSavedFlag == 0);
				}
				// Item 2 is the domain label only when it is shown, so it is inserted or deleted
				// here to keep the layout that the login command relies on.
				Item domainItem = get(2);
				if(accountTypeIndex <= 1 )
				{
					accountField.setLabel(Pica.strings[25]);
					if (!(domainItem instanceof StringItem))
					{
						insert(2,domainLabel);
					}					
					domainLabel.setText(domainSuffixes[accountTypeIndex]);
				}
				else
				{
					accountField.setLabel(Pica.strings[26]);
					if(domainItem instanceof StringItem)
					{
						delete(2);
					}
				}
			}
			else if (item == rememberPasswordGroup)
			{
				// Unticking remember-password also unticks auto-login, since auto-login needs a
				// stored password.
				if (rememberPasswordGroup.isSelected(0))
				{
					Pica.showDialog(Pica.strings[46],warningTitle,this);
				}
				else
				{
					autoLoginGroup.setSelectedIndex(0, false);
				}
            }
			else if (item == this.autoLoginGroup)
			{
				if (autoLoginGroup.isSelected(0))
				{
					// Ticking auto-login forces remember-password on, showing the warning only
					// when it was off.
					if (rememberPasswordGroup.isSelected(0) == false)
					{
						Pica.showDialog(Pica.strings[46],warningTitle,this);
					}
					rememberPasswordGroup.setSelectedIndex(0, true);
				}
			}
    	}
		catch (Exception e)
		{
		}
    }

	public void run() 
	{
		// Builds a Wireless Messaging API address from the session's SMS number; the session's
		// smsText is the payload.
		final String number = "sms://" + Pica.session.smsNumber;
		boolean isShowErrorScreen = false;
				
		MessageConnection connection = null;
		
		try
		{				
			connection = (MessageConnection) Connector.open(number);				
			final TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(Pica.session.smsText);
			connection.send(message);
		}
		catch (Exception e)
		{
			// On a send failure the user gets a form with the text and number to send by hand,
			// whose back command returns to the login screen through commandAction.
			isShowErrorScreen = true;
	
			final Form tmpForm = new Form(Pica.strings[44]);
			backCommand = new Command(Pica.strings[1],Command.BACK,0);

			tmpForm.append(Pica.strings[172] + Pica.session.smsText + Pica.strings[173] + 
				Pica.session.smsNumber + "。");
			tmpForm.addCommand(backCommand);

			tmpForm.setCommandListener(this);
			Pica.display.setCurrent(tmpForm);
		}	
		finally 
		{
			try 
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception e)
			{		
				// A failure while closing the connection also shows the manual-send form.
				isShowErrorScreen = true;
				final Form form = new Form(Pica.strings[44]);
				backCommand = new Command(Pica.strings[1],Command.BACK,0);
				
				form.append(Pica.strings[172]  + Pica.session.smsText + Pica.strings[173] + 
					Pica.session.smsNumber + "。");
				form.addCommand(backCommand);
				
				form.setCommandListener(this);
				Pica.display.setCurrent(form);
			}
		}
		
		// Only when no error form was shown does the display return to the login screen.
		if (!isShowErrorScreen)
		{
			Pica.display.setCurrent(Pica.loginScreen); 
		}
	}
}
