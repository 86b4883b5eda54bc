// A small replacement for the Localytics analytics SDK, which no package
// registry serves here: it keeps what is tagged in the open session and, on
// upload, writes it to the log instead of sending it to a server.
package com.localytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Localytics {

	private static final String TAG = "Localytics";
	private static List<String> session;

	// no push service here: the sender id is only logged
	public static void registerPush(String senderId) {
		Log.i(TAG, "push sender " + senderId);
	}

	public static void openSession() {
		if (session == null) {
			session = new ArrayList<String>();
		}
	}

	public static void tagScreen(String screen) {
		tag("screen " + screen);
	}

	public static void tagEvent(String event) {
		tag("event " + event);
	}

	public static void tagEvent(String event, Map<String, String> attributes) {
		tag("event " + event + " " + attributes);
	}

	public static void upload() {
		if (session != null) {
			for (String tagged : session) {
				Log.i(TAG, tagged);
			}
			session.clear();
		}
	}

	private static void tag(String tagged) {
		if (session != null) {
			session.add(tagged);
		}
	}

}
