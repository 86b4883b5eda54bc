/*
 * Registers Post for the Parse class "Post", then initialises Parse with the application id and
 * server taken from string resources.
 */
package me.soltanix.android.app27;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;

public class PostalotApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		ParseObject.registerSubclass(Post.class);
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.server(getString(R.string.parse_server_url)).build());
	}

}
