package com.lanviza;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.Map;

/**
 * This class interfaces the LanviZa module.
 * <p/>
 * Invoke LanviZa.begin(Context context, String token) with a proper context and the LanviZa SDK token
 * to start recording.
 */

public class LanviZa {

	/**
	 * Trait keys for the map passed to identify(String, Map).
	 */
	public static final String IDENTITY_TRAIT_NAME = "name";
	public static final String IDENTITY_TRAIT_EMAIL_ADDRESS = "email";
	public static final String IDENTITY_TRAIT_BIRTHDAY = "birthday";
	public static final String IDENTITY_TRAIT_GENDER = "gender";
	public static final String IDENTITY_TRAIT_PHONE_NUMBER = "phone_number";
	public static final String IDENTITY_TRAIT_WEBSITE_ADDRESS = "website_address";
	public static final String IDENTITY_TRAIT_AGE = "age";
	public static final String IDENTITY_TRAIT_SIGNUP_DATE = "signup_date";

	/**
	 * Created lazily by getCore() and never replaced or cleared afterwards, so every call below
	 * works on one shared instance.
	 */
	private static LanviZaCore core;
	/**
	 * Start LanviZa session recording.
	 *
	 * @param context Application or Activity
	 * @param token   LanviZa SDK token
	 */
	public static void begin(Context context, String token) {

		// Calls made before begin() already create the core through getCore(), so they reach the
		// same instance that begin() uses here.
		getCore().begin(context, token);
	}

	/**
	 * Call this method if you want to overwrite the default LanviZa endpoint.
	 * <p/>
	 * Call it before launching the LanviZa sdk (i.e. invoking LanviZa.begin).
	 *
	 * @param endpoint
	 */
	public static void setServerEndpoint(String endpoint) {

		// Writes a static field directly and does not create the core. Per the note above, set it
		// before begin().
		LanviZaCore.serverEndpoint = endpoint;
	}

	/**
	 * Get current Version
	 *
	 * @return LanviZa SDK Version
	 */
	public static String getVersion() {

		return SdkConstants.SDK_VERSION;
	}

	/**
	 * Hide view from screenshot.
	 * <p/>
	 * The view is specified using android.app.Activity#findViewById or android.view.View#findViewById syntax:
	 * View view = activity.findViewById(R.id.example_view1);
	 * LanviZa.hideView(view);
	 *
	 * @param view the sensible view
	 */
	public static void hideView(View view) {

		getCore().hideView(view);
	}

	/**
	 * Hide view from screenshot.
	 * <p/>
	 * The view is specified by its resource id:
	 * LanviZa.hideView(R.id.example_view2);
	 *
	 * @param resId the sensible view
	 */
	public static void hideView(Integer resId) {

		// This is a static call, so unlike hideView(View) it does not create the core and can run
		// before begin().
		LanviZaCore.hideViewById(resId);
	}

	/**
	 * Send some message User Feedback
	 */
	public static void sendUserFeedback(String message) {

		getCore().sendUserFeedback(message);
	}

	/**
	 * Update the geolocation of the device.
	 *
	 * @param location
	 */
	public static void updateLocation(Location location) {

		getCore().updateLocation(location);
	}

	/**
	 * Add a custom checkpoint in your session
	 *
	 * @param checkpoint
	 */
	public static void addCheckpoint(String checkpoint) {

		// Checkpoints take the same path as events, so addCheckpoint(x) reaches the core exactly
		// like addEvent(x).
		getCore().addEvent(checkpoint);
	}

	/**
	 * Add a custom event
	 *
	 * @param eventName
	 */
	public static void addEvent(String eventName) {

		getCore().addEvent(eventName);
	}

	/**
	 * Set the correlation id to a custom value.
	 *
	 * @param correlationId
	 */
	public static void setCorrelationId(String correlationId) {

		getCore().setCorrelationId(correlationId);

		// Runs after the id is stored so that the identity update sees the new value.
		getCore().updateIdentity();

	}

	/**
	 * associate the current session with the specified identity.
	 *
	 * @param id optional unique identity
	 * @param traits optional collection of identity traits
	 */
	public static void identify(String id, Map traits) {

		LanviZaCore.identify(id, traits);

		// Same order as setCorrelationId: store the id and traits first, then update.
		getCore().updateIdentity();
	}

    /**
     * Set the unique identity of the user executing the app.
     * <p/>
     * @param value can be any alphanumeric string to identify the user executing the application
     */
    public static void identify(String value) {

        // Passes null traits, so only the id is set.
        LanviZaCore.identify(value, null);

        getCore().updateIdentity();
    }

    /**
     * Get the session url of the current LanviZa session
     *
     * @return the session URL
     */
    public static String getSessionUrl() {

        return getCore().getSessionUrl();
    }

	/**
	 * Stop current recording
	 */
	private static void endSession() {

		getCore().endSession();
	}

	/**
	 * resume recording
	 */
	public static void resume() {

		getCore().resume();
	}

	/**
	 * pause recording
	 */
	public static void pause() {

		getCore().pause();
	}

	/**
	 * Return reference to core
	 *
	 * @return LanviZaCore active instance
	 */
	private static LanviZaCore getCore() {

		// The class lock stops two threads that call this for the first time at once from each
		// creating a core.
		synchronized (LanviZa.class) {
			if (LanviZa.core == null)
				LanviZa.core = new LanviZaCore();

			return LanviZa.core;
		}
	}

	/**
	 * Log message
	 *
	 * @param message
	 */
	public static void log(String type, String message) {

		getCore().log(type, message);
	}

	/**
	 * Set log event filter
	 *
	 * @param filter
	 */
	public static void setLogEventFilter(LogEventFilter filter) {

		getCore().setLogEventFilter(filter);
	}


	public static interface LogEventFilter {

		/**
		 * Filters a log event.
		 *
		 * @param level   log level
		 * @param tag     unique identifier of the log message
		 * @param message log message
		 */
		public boolean accept(String level, String tag, String message);
	}

	/**
	 * Set screen name
	 *
	 * @param screenName - The screenName
	 */
	public static void setScreenName(String screenName) {

		getCore().setScreenName(screenName);
	}

	/**
	 * Set the global feedback options
	 *
	 * @param options - The LanviZa global FeedbackOptions
	 */
	public static void setFeedbackOptions(FeedbackOptions options) {

		getCore().setFeedbackOptions(options);
	}


	/**
	 * Simulates a shake
	 */
	public static void simulateShake() {

		getCore().simulateShake();
	}
}
