/*
 * Lets the user write a post and saves it to the Parse backend in the background, tagged with the
 * device locale's three-letter language code. Empty text is refused with a toast. A successful
 * save toasts and closes the screen. A failed save toasts and keeps the screen open with its text.
 */
package me.soltanix.android.app27;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;

public class PostActivity extends FragmentActivity {

	// views
	private EditText etPost;
	private Button btnSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		etPost = (EditText) findViewById(R.id.et_post);
		btnSend = (Button) findViewById(R.id.btn_send);

		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendPost();
			}
		});
	}

	protected void sendPost() {
		String details = etPost.getText().toString();
		if (details.length() == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.post_empty), Toast.LENGTH_LONG).show();
			return;
		}

		// the same language as the main screen's query
		Post post = new Post();
		post.setDetails(details);
		// getISO3Language gives a three-letter code, such as "eng" for an English locale.
		post.setLang(getResources().getConfiguration().locale
				.getISO3Language());
		post.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				// The callback runs once the save ends; a null exception means it succeeded.
				if (e == null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.post_sent), Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.post_not_sent),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
