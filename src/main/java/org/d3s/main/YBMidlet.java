package org.d3s.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainController;

/**
 * This is main class of the application which is called by the Mobile Device.
 * 
 * 
 */
public class YBMidlet extends MIDlet {

	private boolean initialized = false;

	private MainController client;

	/**
	 * Constructor
	 * 
	 * */
	public YBMidlet() {
		client = MainController.getInstance();
	}

	/**
	 * startApp() will be called by Mobile Device to start the application. This
	 * method helps to call the init() to initialize the application and helps
	 * to give the full screen if the application is minimized.
	 * 
	 * */
	public void startApp() {
		// startApp runs again each time the device resumes the MIDlet after pauseApp, so this flag
		// limits init() to the first call.
		if (!initialized) {
			init();
			initialized = true;
		}
		// A resume only restores full screen when the controller says it was minimized, and the flag
		// is cleared so the next resume does nothing.
		if (client.minimized == true) {
			client.enterFullScreen();
			client.minimized = false;
		}
	}

	/**
	 * This method is called when the application goes to background. This calls
	 * the notifyPaused(), which helps to show the application as minimized.
	 * 
	 * */
	public void pauseApp() {
		notifyPaused();
	}

	/**
	 * This method destroys the application. It will be called when the
	 * application is about to be closed.
	 * 
	 * */
	public void destroyApp(boolean force) {
		notifyDestroyed();
	}

	/**
	 * This method helps to exit from the application by setting the current
	 * display to null and destroying the application.
	 * 
	 * */
	public void exitApp() {
		// The display is cleared before destroyApp so no screen stays current while the MIDlet
		// shuts down.
		getDisplay().setCurrent(null);
		destroyApp(true);
	}

	/**
	 * Returns the current Display of the application.
	 * 
	 * */
	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * This method is called when the application is activated.
	 * 
	 * */
	public void init() {
		client.setMidlet(this);
		// The controller is initialized only when it is not minimized. Otherwise the existing screens
		// are kept and only full screen is restored.
		if (client.minimized == false) {
			client.initialize();
		} else {
			client.enterFullScreen();
			client.minimized = false;
		}
	}
}
