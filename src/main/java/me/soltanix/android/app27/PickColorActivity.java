/*
 * Shows colour swatches; a tap stores that swatch's background colour as an int under "color" in
 * the default shared preferences and closes the screen.
 */
package me.soltanix.android.app27;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class PickColorActivity extends FragmentActivity {

	// shared preferences, read by the main screen
	private static final String COLOR = "color";

	// views, each showing one overlay colour as its background
	private int[] colorViewIds = { R.id.v_color_black, R.id.v_color_red,
			R.id.v_color_green, R.id.v_color_blue, R.id.v_color_white };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_color);

		View.OnClickListener pickColor = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each swatch needs a plain colour background, or this cast throws.
				int color = ((ColorDrawable) v.getBackground()).getColor();
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit().putInt(COLOR, color).commit();
				// commit writes synchronously, so the colour is stored before the screen finishes.
				finish();
			}
		};
		for (int id : colorViewIds) {
			findViewById(id).setOnClickListener(pickColor);
		}
	}

}
