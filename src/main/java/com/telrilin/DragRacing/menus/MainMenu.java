/*
 * Acts as the MIDlet entry point and switches the display between the game canvas and small LCDUI
 * forms. On its first call, startApp loads strings, saved state and the first-launch record, then
 * creates the RacingView and the music thread; on every call it shows the view and resumes the
 * engine. showDialog builds a text-entry form and stores its type in dialogType, which
 * commandAction then reads to check the input, apply it and return to the view. A valid profile
 * name is passed through newName to run on a background thread, which contacts the server through
 * RacingView and reports the result with toasts.
 */
package com.telrilin.DragRacing.menus;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.Achievement;
import unnamed.GameEngine;
import unnamed.GameState;
import unnamed.GarageView;
import unnamed.MusicPlayer;
import unnamed.RacingView;
import unnamed.ResourceUtil;
import unnamed.StringFormatter;
import unnamed.TuningScreen;
import unnamed.UpgradeData;

/**
 * The main class of the application. Responsible for creating UI, showing 
 * error and warning messages and other actions connected with user 
 * interaction.
 */
public class MainMenu extends MIDlet implements Runnable, CommandListener, ItemStateListener
{
	public final static int VERTICAL_SCROLL_SPEED = 250;
	
	/**
	 * Set once by the first startApp; the static helpers (vibrate, showError, getVersion) and
	 * other classes reach the MIDlet through it.
	 */
	public static MainMenu instance = null;

	private RacingView view = null;
	/**
	 * Heap in use, in KB, measured at first start before any resources load; showError prints it
	 * so it can be compared with usage at the time of the error.
	 */
	private static int firstMemory;
	/**
	 * True only on devices whose keyboard-type property reads "OnekeyBack"; those devices get a
	 * Back soft command that stands in for the hardware key.
	 */
	private boolean oneKeyBack = false;
	private Command backCommand = new Command("Back", Command.BACK, 1);
	
	// These are for the highscore server user thread
	private boolean threadRunning = false;
	
	public static Hashtable mUserData = new Hashtable(); 
	
	public static boolean mFirstStart = true;
	
	/**
	 * Starts the foreground activity
	 */
	public void startApp()
	{
		// The MIDlet lifecycle calls startApp again after pauseApp, so one-time setup is guarded
		// by instance and later calls only re-show the view and resume the engine.
		if (instance == null)
		{
			firstMemory = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
			
			ResourceUtil.loadStrings();
			UpgradeData.loadUpgradeStrings();
			Achievement.loadTexts();
			try
			{
				// A failed load is swallowed, so startup continues with whatever defaults
				// GameState holds.
				GameState.load();
			}
			catch (Exception e)
			{
			}
			
			byte[] data;
			// A missing record marks the first launch; saving a one-byte record makes every later
			// launch see it and set mFirstStart to false.
			if ((data = ResourceUtil.loadRecord("firstLaunch")) == null){
				mFirstStart = true;
				ResourceUtil.saveRecord("firstLaunch", new byte[1]);
			} else {
				mFirstStart = false;
			}
			
			instance = this;
			view = new RacingView();

			MusicPlayer.startThread();
			if (GameState.isSoundOn())
				MusicPlayer.play(0);
		}
		Display.getDisplay(this).setCurrent(view);
		if (GameEngine.instance != null)
			GameEngine.instance.resume();
		try
		{
			// If the property is absent, getProperty returns null and equals throws; the catch
			// leaves oneKeyBack false.
			oneKeyBack = System.getProperty("com.nokia.keyboard.type").equals("OnekeyBack");
		}
		catch (Exception e)
		{
		}
		if (oneKeyBack)
		{
			view.addCommand(backCommand);
			view.setCommandListener(this);
		}
	}

	/**
	 * Pauses the application
	 */
	public void pauseApp()
	{
		if (GameEngine.instance != null)
			GameEngine.instance.pause();
	}

	/**
	 * Pauses the music player
	 */
	public void destroyApp(boolean unconditional)
	{
		MusicPlayer.pause();
	}

	public void openBrowser(String address)
	{
		boolean success = false;
		try
		{
			// In MIDP, platformRequest returns true when the MIDlet must exit before the request
			// can be served, so the app destroys itself only in that case.
			success = platformRequest(address);
		}
		catch (ConnectionNotFoundException e)
		{
		}
		if (success)
			notifyDestroyed();
	}

	public static void vibrate(long milliseconds)
	{
		try
		{
			// The duration is narrowed to int for Display.vibrate, and any failure, including a
			// null instance, is ignored.
			Display.getDisplay(instance).vibrate((int) milliseconds);
		}
		catch (Exception e)
		{
		}
	}

	public void showToast(String message)
	{
		if (view != null)
			view.showMessage(message, 1200);
	}

	public static boolean isVibroAvailible()
	{
		return true;
	}

	public static void showError(String message, Throwable throwable)
	{
		// Runs garbage collection and pauses briefly before reading the heap figures, so the
		// reported free memory reflects what is left after collection.
		System.gc();
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}

		// Requires startApp to have run, because instance is dereferenced here. The Exit command
		// reaches commandAction, which calls notifyDestroyed for EXIT commands.
		instance.dialog = new Form("Error!");
		instance.dialog.append("First memory: " + firstMemory + "Kb\n");
		instance.dialog.append("Total memory: " + (Runtime.getRuntime().totalMemory() / 1024) + "Kb\n");
		instance.dialog.append("Free memory: " + (Runtime.getRuntime().freeMemory() / 1024) + "Kb\n");
		instance.dialog.append("Used memory: " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) + "Kb\n");
		
		instance.dialog.append(message + " -> " + throwable.getMessage());
		instance.dialog.addCommand(new Command("Exit", Command.EXIT, 1));
		instance.dialog.setCommandListener(instance);
		Display.getDisplay(instance).setCurrent(instance.dialog);
		throwable.printStackTrace();
	}

	public void itemStateChanged(Item item)
	{
		if (item instanceof TextField)
		{
			TextField text = ((TextField) item);
			// Only the car-name dialog creates fields with a maximum size of 22 or more, so spaces
			// are kept there and turned into underscores in the 16-character profile name. For
			// example, "Bob Smith!" becomes "Bob_Smith" in a name field; every other character is
			// dropped.
			boolean spaces = text.getMaxSize() >= 22;
			String old = text.getString();
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < old.length(); i++)
			{
				char c = old.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ' ' && spaces)
				{
					s.append(c);
				}
				else if (c == ' ' && !spaces)
				{
					s.append('_');
				}
			}
			text.setString(s.toString());
		}
	}

	public static String getVersion()
	{
		String version = null;
		try
		{
			// If instance is null or the property is missing, the lookup fails or returns null and
			// the fixed fallback below is used.
			version = instance.getAppProperty("MIDlet-Version");
		}
		catch (Exception e)
		{
		}
		if (version == null)
			version = "1.0.1";
		return version;
	}

	/**
	 * The form currently on screen; commandAction reads its first item as the TextField, and
	 * closeDialog clears it.
	 */
	private Form dialog;
	/**
	 * Tells commandAction which validation and action to apply when OK is pressed.
	 */
	private int dialogType;
	/**
	 * Passes the requested name from changeName to the background run method.
	 */
	private String newName;

	public void showDialog(int type)
	{
		dialog = null;
		dialogType = type;
		// Only types 100, 102 and 105 build a form; callers must pass one of them, because dialog
		// is used right after the switch.
		switch (type)
		{
		case 100: // enter server name
			String name = view.getUserName() == null ? "" : view.getUserName();
			dialog = new Form(ResourceUtil.getString(name.length() == 0 ? "TXT_CREATE_PROFILE" : "TXT_CHANGE_NAME"));
			TextField txtName = new TextField("", name, 16, TextField.ANY);
			dialog.append(txtName);
			dialog.addCommand(new Command(ResourceUtil.getString("TXT_CANCEL"), Command.CANCEL, 1));
			dialog.addCommand(new Command(name.length() == 0 ? ResourceUtil.getString("TXT_CREATE") : ResourceUtil.getString("TXT_CHANGE"), Command.OK, 0));
			dialog.setItemStateListener(this);
			break;
		case 102: // enter tuning value
			dialog = new Form(ResourceUtil.getString("TXT_ENTER_VALUE"));
			float value = ((TuningScreen) getMainView().getScreen()).getSelectedValue();
			String s = Float.toString(value);
			// Trims the text to the field's 5-character limit, since MIDP's TextField rejects
			// initial text longer than its maximum size; for example, 0.123456 is shown as
			// "0.123".
			if (s.length() > 5)
				s = s.substring(0, 5);
			TextField txtValue = new TextField("", s, 5, TextField.DECIMAL);
			dialog.append(txtValue);
			dialog.addCommand(new Command(ResourceUtil.getString("TXT_CANCEL"), Command.CANCEL, 1));
			dialog.addCommand(new Command(ResourceUtil.getString("TXT_OK"), Command.OK, 0));
			break;
		case 105: // new car name
			dialog = new Form(ResourceUtil.getString("TXT_NAME_YOUR_NEW_CAR"));
			String car = view.getSelectedCar() != null ? view.getSelectedCar().name.trim() : "";
			// Ensures the limit is at least 22, so the current name fits and itemStateChanged
			// keeps spaces in this field.
			int length = car.length() < 22 ? 22 : car.length();
			TextField txtCar = new TextField("", car, length, TextField.ANY);
			dialog.append(txtCar);
			dialog.addCommand(new Command(ResourceUtil.getString("TXT_CANCEL"), Command.CANCEL, 1));
			dialog.addCommand(new Command(ResourceUtil.getString("TXT_OK"), Command.OK, 0));
			dialog.setItemStateListener(this);
			break;
		}
		dialog.setCommandListener(this);
		Display.getDisplay(this).setCurrent(dialog);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (oneKeyBack && c == backCommand)
		{
			// Sends key code -8 to the view as a full press and release, the same as the hardware
			// key.
			view.keyPressed(-8);
			view.keyReleased(-8);
			return;
		}
		// Any non-OK command is either EXIT, which ends the app, or Cancel, which returns to the
		// view without changes.
		if (c.getCommandType() != Command.OK)
		{
			if (c.getCommandType() == Command.EXIT)
				notifyDestroyed();
			else
				closeDialog();
			return;
		}
		String value;
		switch (dialogType)
		{
		case 100:
			value = ((TextField) dialog.get(0)).getString();
			if (value.length() < 4)
			{
				// Index 1 holds an earlier warning; removing it first means repeated short entries
				// show only one message.
				if (dialog.size() > 1)
					dialog.delete(1);
				dialog.append(ResourceUtil.getString("TXT_NAME_TOO_SHORT"));
				return;
			}
			closeDialog();
			changeName(value);
			break;
		case 105:
			value = ((TextField) dialog.get(0)).getString();
			if (value.length() < 2)
			{
				if (dialog.size() > 1)
					dialog.delete(1);
				dialog.append(ResourceUtil.getString("TXT_CAR_NAME_TOO_SHORT"));
				return;
			}
			if (view.getSelectedCar() != null)
			{
				view.getSelectedCar().name = value;
				view.saveAll();
				view.select(new GarageView(), false);
			}
			closeDialog();
			break;
		case 102:
			try
			{
				// Commas become dots so locale-style input such as "1,25" parses as 1.25. A parse
				// failure and an out-of-range value each show a toast, and the dialog closes in
				// both cases.
				float newValue = Float.parseFloat(((TextField) dialog.get(0)).getString().replace(',', '.'));
				if (! ((TuningScreen) view.getScreen()).setSelectedValue(newValue))
				{
					showToast(ResourceUtil.getString("TXT_VALUE_OUT_OF_RANGE"));
				}
			}
			catch (Exception e)
			{
				// Error parsing value.
				showToast(ResourceUtil.getString("TXT_PARSE_VALUE_ERR"));
				e.printStackTrace();
			}
			closeDialog();
			break;
		}
	}

	private void closeDialog()
	{
		// Switches back to the canvas before clearing the form, so the emptied form is never left
		// on screen.
		Display.getDisplay(this).setCurrent(view);
		dialog.deleteAll();
		dialog = null;
	}

	public void changeName(String name)
	{
		newName = name;
		// The server calls run on a new thread rather than the UI event thread; yield gives that
		// thread a chance to start.
		new Thread(this).start();
		Thread.yield();
	}

	public void run()
	{
		// Make sure the thread is started only once.
		if (threadRunning)
			return;
		// The check and the set are separate steps, so they only guard against a thread started
		// while another is still running.
		threadRunning = true;
	
		int error = 0;
		boolean userCreated = false;
		
		// On the registration path error stays 0 and the name dialog is not reopened: the
		// registration task itself reports the new name or the error.
		if (view.getUserName().length() == 0)
		{
			// user needs to be registered
			showToast(ResourceUtil.getString("TXT_CHECJING_NAME"));
			RacingView.registerUser(newName, RacingView.serverCode, true);
			userCreated = true;
		}
		else
		{
			showToast(ResourceUtil.getString("TXT_CHECJING_NAME"));
			// user needs to be updated
			error = RacingView.submitName(newName);
		}
		
		// Only a 200 result from submitName leads to fetching and storing the confirmed name.
		if (error == 200)
		{
			String userName = RacingView.fetchUserInfo();
			
			if (userName != null)
			{
				showToast(ResourceUtil.getString("TXT_NAME_SET") + " " + userName);
				view.setUserName(userName);
			}
		}
		else
		{
			if (!userCreated)
			{
				switch (error)
				{
				case -1:
					showToast(ResourceUtil.getString("TXT_CONNECT_ERR"));
					break;
				case 811:
					showToast(ResourceUtil.getString("TXT_USER_EXISTS_ERR"));
					break;
				case 812:
				case 822:
					showToast(ResourceUtil.getString("TXT_WRONG_NAME_ERR"));
					break;
				case 831:
					// Clears the flag before calling changeName, because the retry thread would
					// otherwise see it set and exit at once. Return skips the reset at the end,
					// which has already been done.
					RacingView.randomizePassword();
					threadRunning = false;
					changeName(newName);
					return;
				case 803:
					showToast(ResourceUtil.getString("TXT_REGISTRATION_DISABLED"));
					break;
				case 842:
					showToast(ResourceUtil.getString("TXT_USED_NAME_ERR"));
					break;
				case 500: // Fall through
				case 501: // Fall through
				case 504:
					showToast(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_SERVER_TOO_BUSY_ERR")).addInt(error).toString());
					break;
				default:
					showToast(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_REGISTER_USER_ERR")).addString(Integer.toString(error)).toString());
					break;
				}
			}
			// Any failed rename reopens the name dialog so the user can try another name.
			if (!userCreated) instance.showDialog(100);
		}
		threadRunning = false;
	}
	
	public RacingView getMainView(){
		return view;
	}
}
