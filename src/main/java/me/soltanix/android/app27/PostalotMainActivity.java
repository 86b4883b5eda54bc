/*
 * Shows posts loaded from a Parse server one at a time in a text view, and lets the user step
 * through them, cycle the font and text size, open the post and colour screens, and share a
 * cropped screenshot of the text. Shared preferences hold the font name, text-size index, overlay
 * colour and last known server time. onResume reads them and onPause writes all but the colour
 * back. onStart refreshes the server time through a cloud function, and retrieveContentFromServer
 * uses it to fetch up to ten recent posts in the device language, replacing postList and resetting
 * the position. A share click first writes the screenshot to a file, then sends an intent that
 * points at that file.
 */
package me.soltanix.android.app27;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AdService;
import com.appbrain.AppBrain;
import com.localytics.android.Localytics;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostalotMainActivity extends FragmentActivity {

	// shared preferences
	private static final String FONT_NAME = "font name";
	private SharedPreferences sharedPreferences;
	/**
	 * One editor is kept for the activity's lifetime; onPause puts values on it and commits them.
	 */
	private SharedPreferences.Editor editor;
	private static final String COLOR = "color";
	private static final String TEXT_SIZE_INDEX = "text size index";

	// time and lifespan
	private static final Long LIFESPAN_MILLIS = 43200000L;

	// views
	private ImageButton ibPost, ibShare, ibNextContentItem, ibPrevContentItem,
			ibFont, ibBgColor, ibIncreaseFont, ibRefreshContent;
	private TextView tvContent;
	private RelativeLayout rlOverlay;

	// an array of all fonts, needed to provide font-cycling functionality
	private String[] fontArray = { "256BYTES.TTF", "Ayuma2yk.ttf",
			"Bangers.ttf", "Blockstepped.ttf", "Boogaloo-Regular.ttf",
			"BudmoJiggler.TTF", "Canterbury.ttf", "casa sans fettig.ttf",
			"CelticHand.ttf", "Chewy.ttf", "CloisterBlack.ttf",
			"Cormorant-Bold.otf", "DSSnowfall.ttf", "DueDate.ttf",
			"Facile Sans.otf", "Feronia.ttf", "go3v2.ttf",
			"GreatVibes-Regular.ttf", "HerzogVonGraf.ttf", "KarmaFuture.ttf",
			"KidZone.ttf", "LittleLordFontleroyNF.ttf", "LoremIpsum.ttf",
			"LuckiestGuy.ttf", "MysteryQuest-Regular.ttf",
			"OriginalSurfer-Regular.ttf", "planetbe.ttf", "Polo Brush.ttf",
			"shanghai.ttf", "Sho-CardCapsNF.ttf", "SlimJim.ttf",
			"Wattauchimma.ttf", "weblysleekuil.ttf" };

	/**
	 * Defaults to the last font in fontArray, which is also the fallback when no font name is
	 * stored; it is what onPause saves and what the share event reports.
	 */
	String fontName = fontArray[fontArray.length - 1];
	private Typeface currentFont;
	/**
	 * Position in fontArray, used only by changeFont; it starts at 0 and is not restored from
	 * preferences, so after a restart the first click shows fontArray[1] whatever font was saved.
	 */
	private int cycleIndex;
	/**
	 * ARGB overlay drawn behind the text; onResume replaces it with the stored COLOR value,
	 * keeping this value as the default.
	 */
	private int overlayColor = Color.parseColor("#44000000");
	private final static int QUERY_LIMIT = 10;
	private ProgressDialog dialog;
	protected int postInd = 0;
	/**
	 * postList and postListSize are replaced together in the query callback; loadNext bounds on
	 * postListSize, so the two must stay in step.
	 */
	protected List<Post> postList;
	protected int postListSize;
	/**
	 * Index of the post shown in tvContent, reset to 0 after each successful non-empty load.
	 */
	private int currentContentItemIndex;
	private Post currentContentItem;
	/**
	 * Text-size step from 0 to 9; the size in sp is 20 + 4 × index, so 0 gives 20sp and 9 gives
	 * 56sp.
	 */
	private int cycleSizeIndex = 0;
	private final static String CURRENT_TIME_MILLIS = "Current time millis";
	/**
	 * Server clock in milliseconds as last known; it is the base for the freshness cutoff of the
	 * content query.
	 */
	protected Long serverCurrentTimeMillis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		AppBrain.init(this);

		Localytics.registerPush("YOUR_GCM_SENDER_ID");
		Localytics.openSession();
		Localytics.tagScreen("Main Activity in Postalot");
		Localytics.upload();

		AdService ads = AppBrain.getAds();

		Button button = new Button(this);
		button.setText(ads.getOfferWallButtonLabel(this));
		ads.setOfferWallClickListener(this, button);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		editor = sharedPreferences.edit();

		rlOverlay = (RelativeLayout) findViewById(R.id.rl_overlay);
		tvContent = (TextView) findViewById(R.id.tv_content);

		postList = new ArrayList<Post>();

		ibPost = (ImageButton) findViewById(R.id.btn_send_activity);
		ibShare = (ImageButton) findViewById(R.id.btn_share);
		ibFont = (ImageButton) findViewById(R.id.btn_change_font);
		ibIncreaseFont = (ImageButton) findViewById(R.id.btn_increase_font_size);
		ibBgColor = (ImageButton) findViewById(R.id.btn_change_bgcolor);
		ibNextContentItem = (ImageButton) findViewById(R.id.btn_next);
		ibPrevContentItem = (ImageButton) findViewById(R.id.btn_prev);
		ibRefreshContent = (ImageButton) findViewById(R.id.btn_refresh);

		ibRefreshContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("Click Refresh Content");
				retrieveContentFromServer();
			}
		});
		ibPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Localytics.tagEvent("Click Open Post Activity");

				Intent intent = new Intent(
						PostalotMainActivity.this,
						PostActivity.class);
				startActivity(intent);
			}
		});

		ibBgColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("Click Open Background Color Activity");
				Intent intent = new Intent(
						PostalotMainActivity.this,
						PickColorActivity.class);
				startActivity(intent);
			}
		});

		ibFont.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("Click Cycle Font");
				changeFont();
			}
		});
		ibIncreaseFont.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("Click Increase Font");
				increaseFont();
			}
		});
		ibShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> values = new HashMap<String, String>();
				values.put(FONT_NAME, fontName);
				Localytics.tagEvent("Click Send Content Item", values);

				// The capture must be written to the file before shareScreenshot attaches that
				// same path, so the order of these two calls matters.
				takeScreenshot();
				shareScreenshot();
			}
		});

		ibNextContentItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("Click Next Item");
				loadNext();
			}
		});
		ibPrevContentItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Localytics.tagEvent("Click Previous Item");
				loadPrev();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// start from the last stored server time, then refresh it from the
		// Parse server
		serverCurrentTimeMillis = sharedPreferences.getLong(CURRENT_TIME_MILLIS,
				0);
		// The callback is asynchronous, so the query started in onResume right after this may
		// still use the stored value; on a first run that is 0, which puts the cutoff 12 hours
		// before the epoch, so no post is excluded by age.
		ParseCloud.callFunctionInBackground("getServerTime",
				new HashMap<String, String>(), new FunctionCallback<Long>() {

					@Override
					public void done(Long millis, ParseException exception) {
						// A failed call leaves the stored value in place.
						if (exception == null) {
							serverCurrentTimeMillis = millis;
						}
					}
				});
	}

	@Override
	protected void onStop() {
		dismissProgressDialog();
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Without a connected network no query runs, and whatever the text view already shows
		// stays on screen.
		if (isNetworkAvailable()) {
			// load latest data from server
			retrieveContentFromServer();
		}

		Localytics.tagScreen("Main Activity");

		// COLOR is only read in this class, never written.
		overlayColor = sharedPreferences.getInt(COLOR,
				Color.parseColor("#44000000"));
		fontName = sharedPreferences.getString(FONT_NAME,
				fontArray[fontArray.length - 1]);
		cycleSizeIndex = sharedPreferences.getInt(TEXT_SIZE_INDEX,
				cycleSizeIndex);
		// The stored name is loaded as an asset path, so it must name a font file under the
		// assets.
		currentFont = Typeface.createFromAsset(getAssets(), fontName);

		tvContent.setTypeface(currentFont);
		float textSize = 20f + cycleSizeIndex * 4f;

		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		rlOverlay.setBackgroundColor(overlayColor);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saving the time gives the next onStart a base to use if the server call fails; the
		// overlay colour is not saved here.
		editor.putLong(CURRENT_TIME_MILLIS, serverCurrentTimeMillis);
		editor.putString(FONT_NAME, fontName);
		editor.putInt(TEXT_SIZE_INDEX, cycleSizeIndex);
		// commit writes synchronously before super.onPause runs.
		editor.commit();
		super.onPause();
	}

	protected void loadPrev() {
		// With nothing loaded, both navigation buttons do nothing, not even show a toast.
		if (postList.size() > 0) {
			if (currentContentItemIndex > 0) {
				currentContentItemIndex--;
				currentContentItem = postList.get(currentContentItemIndex);
				tvContent.setText(currentContentItem.getDetails());
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.you_reached_the_beginning_of_the_list),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	protected void loadNext() {
		if (postList.size() > 0) {
			// Example: with 10 posts the last valid index is 9, so a click at 9 shows the
			// end-of-list toast instead of reading past the list.
			if (currentContentItemIndex < postListSize - 1) {
				currentContentItemIndex++;
				currentContentItem = postList.get(currentContentItemIndex);
				tvContent.setText(currentContentItem.getDetails());
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.you_reached_the_end_of_the_list),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	protected void increaseFont() {
		cycleSizeIndex++;
		// Wraps after the largest step: index 9 becomes 10 % 10 = 0, so the size drops from 56sp
		// back to 20sp. The new index is persisted only in onPause.
		cycleSizeIndex = cycleSizeIndex % 10;
		float textSize = 20f + cycleSizeIndex * 4f;
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

	}

	public void changeFont() {
		cycleIndex++;
		// Wraps to 0 after the last entry, so repeated clicks visit every font in turn.
		cycleIndex = cycleIndex % fontArray.length;
		fontName = fontArray[cycleIndex];
		currentFont = Typeface.createFromAsset(getAssets(), fontName);
		tvContent.setTypeface(currentFont);
	}

	public void retrieveContentFromServer() {

		// The callback dismisses this dialog whether the query succeeds or fails.
		showProgressDialog("Loading content from the web");

		String deviceCurrentLang = getResources().getConfiguration().locale
				.getISO3Language();
		Date nowLessLifeSpanDate = new Date();
		// The cutoff is the server time less 43,200,000 ms, i.e. 12 hours; for example, a server
		// time of 50,000,000 gives 6,800,000, and only posts updated after that are returned.
		nowLessLifeSpanDate.setTime(serverCurrentTimeMillis - LIFESPAN_MILLIS);

		ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
		// getISO3Language gives a three-letter code such as "eng", so posts must store lang in
		// that form to match.
		query.whereEqualTo("lang", deviceCurrentLang);
		query.whereGreaterThan("updatedAt", nowLessLifeSpanDate);
		query.setLimit(QUERY_LIMIT);
		// Sorting newest first with a limit of 10 puts the most recently updated post at index 0
		// and drops any older ones beyond ten.
		query.orderByDescending("updatedAt");
		query.findInBackground(new FindCallback<Post>() {

			@Override
			public void done(List<Post> donePostList, ParseException e) {

				dismissProgressDialog();
				// On an error the old list, index and text stay as they were.
				if (e == null) {

					// load all the content into the content list and show
					// the first entry from that list
					postList = donePostList;
					// The server list replaces the old one wholesale, so stepping restarts from
					// the first item.
					postInd = 0;
					postListSize = donePostList.size();
					if (postListSize > 0) {

						currentContentItemIndex = 0;
						currentContentItem = postList.get(0);
						tvContent.setText(currentContentItem.getDetails());

						Toast.makeText(getApplicationContext(),
								getString(R.string.content_loaded),
								Toast.LENGTH_LONG).show();
					} else {
						tvContent.setText(R.string.nothing_found_online);
					}

				}
			}

		});
	}

	private void takeScreenshot() {
		tvContent.setDrawingCacheEnabled(true);
		tvContent.buildDrawingCache();
		int tvWidth = tvContent.getWidth();
		int tvHeight = tvContent.getHeight();
		ScrollView svContent = (ScrollView) this.findViewById(R.id.sv_content);
		int svHeight = svContent.getHeight();
		int svWidth = svContent.getWidth();

		View view = getWindow().getDecorView().getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap screenShot = view.getDrawingCache();
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		// crop the text view area, or of a taller text the part that the
		// scroll view shows, out of the full screen capture
		tvHeight = Math.min(tvHeight, svHeight);
		Bitmap tvOnlyScreenShot = Bitmap.createBitmap(screenShot,
				(svWidth - tvWidth) / 2, (svHeight - tvHeight) / 2
						+ statusBarHeight, tvWidth, tvHeight);
		// The crop is taken before the root view's cache is destroyed, because the capture comes
		// from that cache.
		view.destroyDrawingCache();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The image is compressed as JPEG at quality 60, buffered in memory, then written in one
		// go.
		tvOnlyScreenShot.compress(Bitmap.CompressFormat.JPEG, 60, bytes);

		// shareScreenshot rebuilds the same fixed path, so each share overwrites the previous
		// capture.
		File f = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "postalot_post.jpg");
		try {
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void shareScreenshot() {

		// share this item
		String text = tvContent.getText().toString();

		String urlToShare = "http://bit.ly/postalot";
		// Example: the text "Hello" yields "Hello", the link and the hashtag on three lines.
		String textToShare = text + "\n" + urlToShare + "\n#postalot";

		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.app_short_description));

			File externalFile = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "postalot_post.jpg");
			Uri externalUri = Uri.fromFile(externalFile);

			shareIntent.setType("image/jpeg");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_STREAM, externalUri);

			// The dialog stays up while the chooser is open and is closed in onActivityResult or
			// in onStop.
			showProgressDialog(getString(R.string.share_text_short));
			startActivityForResult(
					Intent.createChooser(shareIntent,
							getString(R.string.share_text_short)), 1);
		} catch (Exception e) {
		}
	}

	private void showProgressDialog(String message) {
		// Dismissing any existing dialog first keeps at most one on screen, since the field holds
		// only the latest.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.show();
	}

	private void dismissProgressDialog() {
		// The field is kept after dismissal, so repeated calls just dismiss the same dialog again.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Null means there is no active network; a network that exists but is not connected also
		// counts as unavailable.
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes the dialog opened by shareScreenshot, whatever the request code.
		dismissProgressDialog();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The interstitial is offered only once the back press has actually begun finishing the
		// activity.
		if (isFinishing()) {
			AppBrain.getAds().maybeShowInterstitial(this);
		}
	}

}
