/*
 * Robolectric tests drive the main screen, colour picker and post screen as a user would, and
 * check the results against a live Parse backend and the stored preferences. Each test gets its
 * own unstarted controller and chooses how far to run the lifecycle. waitFor polls the main looper
 * until background Parse work shows. After each test, dialogs are dismissed and Parse is reset.
 */
package me.soltanix.android.app27;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

// runs the app as its manifest joins it, against the local parse-server
@RunWith(RobolectricTestRunner.class)
public class PostalotMainActivityTest {

	private ActivityController<PostalotMainActivity> controller = Robolectric
			.buildActivity(PostalotMainActivity.class);
	/**
	 * This is the instance the controller later drives, so its fields follow the lifecycle.
	 */
	private PostalotMainActivity activity = controller.get();

	// a load still under way answers after its test, when Robolectric's main
	// looper is new: its progress dialog must be gone by then
	@After
	public void dismissDialogsAndResetParse() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		ParseTestReset.reset();
	}

	/**
	 * Polls at most 100 times, 100 ms apart, for about ten seconds. It idles the main looper each
	 * time so posted callbacks run, and the final assert fails the test if the condition never
	 * held.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Only the latest toast is compared, so a later toast hides an earlier one.
	 */
	private static boolean toasted(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId)
				.equals(ShadowToast.getTextOfLatestToast());
	}

	private static PostalotMainActivity startAgain() {
		return Robolectric.buildActivity(PostalotMainActivity.class).setup().get();
	}

	private String content() {
		return ((TextView) activity.findViewById(R.id.tv_content)).getText()
				.toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Saves synchronously, so the post exists before any activity loads. The nanoTime suffix keeps
	 * each text distinct among posts already on the server.
	 */
	private static String savePost() throws Exception {
		Post post = new Post();
		post.setDetails("post " + System.nanoTime());
		post.setLang("eng");
		post.save();
		return post.getDetails();
	}

	private static String fontOf(PostalotMainActivity shown) {
		TextView tv = (TextView) shown.findViewById(R.id.tv_content);
		return shadowOf(tv.getTypeface()).getFontDescription().getFamilyName();
	}

	private static int overlayOf(PostalotMainActivity shown) {
		return ((ColorDrawable) shown.findViewById(R.id.rl_overlay)
				.getBackground()).getColor();
	}

	@Test
	public void startsWithPostsFromTheBackend() throws Exception {
		controller.setup();
		assertTrue(RuntimeEnvironment.getApplication() instanceof PostalotApplication);
		assertTrue(ParseObject.create("Post") instanceof Post);
		waitFor(() -> content().length() > 0);
	}

	@Test
	public void serverTimeIsSavedOnPauseAndReadOnNextStart() throws Exception {
		controller.setup();
		waitFor(() -> activity.serverCurrentTimeMillis > 0);
		// Robolectric's clock runs apart from the server's: an hour at most
		assertEquals(System.currentTimeMillis(), activity.serverCurrentTimeMillis, 3600000);
		controller.pause();

		// A second activity that is only created and started already holds the saved time, so it
		// is read before resume.
		assertEquals(activity.serverCurrentTimeMillis, Robolectric
				.buildActivity(PostalotMainActivity.class).create().start()
				.get().serverCurrentTimeMillis);
	}

	@Test
	public void postsOlderThanTwelveHoursOfServerTimeAreNotLoaded() throws Exception {
		savePost();
		// Sets the stored server time 13 hours ahead of now. By that clock the post just saved is
		// 13 hours old, past the twelve-hour limit.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putLong("Current time millis",
						System.currentTimeMillis() + 13 * 3600000L).commit();
		controller.setup();
		waitFor(() -> content().equals("nothing found online"));
	}

	@Test
	public void loadsNewestPostsOfTheDeviceLanguageFirst() throws Exception {
		savePost();
		String newest = savePost();
		controller.setup();
		waitFor(() -> content().equals(newest));
		assertTrue(toasted(R.string.content_loaded));
	}

	@Test
	public void languageWithNoPostsShowsNothingFound() throws Exception {
		// With a French locale, the test expects the server to hold no post in that language.
		RuntimeEnvironment.setQualifiers("fr");
		controller.setup();
		waitFor(() -> content().equals("nothing found online"));
	}

	@Test
	public void nextAndPrevStepThroughPostsAndStopAtTheEnds() throws Exception {
		String older = savePost();
		savePost();
		controller.setup();
		waitFor(() -> content().length() > 0);

		// The first post is shown at start, so prev hits the beginning, while next moves to the
		// older of the two saved posts.
		click(R.id.btn_prev);
		assertTrue(toasted(R.string.you_reached_the_beginning_of_the_list));
		click(R.id.btn_next);
		assertEquals(older, content());
		// With postListSize n, the loop clicks n-2 times, going from index 1 to the last index,
		// n-1. With two posts it clicks none, so reaching the last post must raise the end toast.
		for (int i = 1; i < activity.postListSize; i++) {
			click(R.id.btn_next);
		}
		assertTrue(toasted(R.string.you_reached_the_end_of_the_list));
	}

	@Test
	public void fontButtonAppliesNextFontWhichComesBackOnResume() throws Exception {
		controller.setup();
		click(R.id.btn_change_font);
		assertEquals("Ayuma2yk.ttf", fontOf(activity));
		controller.pause();
		assertEquals("Ayuma2yk.ttf", fontOf(startAgain()));
	}

	@Test
	public void sizeButtonStepsTheSizeAndWrapsAfterTen() throws Exception {
		controller.setup();
		TextView tvContent = (TextView) activity.findViewById(R.id.tv_content);
		click(R.id.btn_increase_font_size);
		assertEquals(24f, tvContent.getTextSize(), 0.01f);
		// The size survives pause and resume, so it is saved and applied again.
		controller.pause().resume();
		assertEquals(24f, tvContent.getTextSize(), 0.01f);
		for (int i = 1; i < 10; i++) {
			click(R.id.btn_increase_font_size);
		}
		// Ten clicks in all bring the size back to 20, so the steps wrap after ten.
		assertEquals(20f, tvContent.getTextSize(), 0.01f);
	}

	@Test
	public void pickedColourIsAppliedToTheOverlay() throws Exception {
		controller.setup();
		click(R.id.btn_change_bgcolor);
		PickColorActivity picker = Robolectric.buildActivity(PickColorActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		picker.findViewById(R.id.v_color_red).performClick();
		assertTrue(picker.isFinishing());
		controller.pause().resume();
		assertEquals(0x44FF0000, overlayOf(activity));
		// A new main activity shows the same colour, so it is read from preferences.
		assertEquals(0x44FF0000, overlayOf(startAgain()));
	}

	@Test
	public void sentPostComesUpFirstAfterRefresh() throws Exception {
		controller.setup();
		click(R.id.btn_send_activity);
		PostActivity poster = Robolectric.buildActivity(PostActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		String text = "written " + System.nanoTime();
		((EditText) poster.findViewById(R.id.et_post)).setText(text);
		poster.findViewById(R.id.btn_send).performClick();
		// The save runs in the background. The post screen finishes only on success, so the test
		// waits for that.
		waitFor(() -> poster.isFinishing());
		assertTrue(toasted(R.string.post_sent));

		click(R.id.btn_refresh);
		waitFor(() -> content().equals(text));
	}

	@Test
	public void emptyPostIsNotSent() throws Exception {
		PostActivity poster = Robolectric.buildActivity(PostActivity.class)
				.setup().get();
		// Empty text is refused before any Parse call, so no wait is needed.
		poster.findViewById(R.id.btn_send).performClick();
		assertTrue(toasted(R.string.post_empty));
		assertFalse(poster.isFinishing());
	}

	@Test
	public void shareWritesThePictureAndOpensTheChooser() throws Exception {
		controller.setup();
		// a text taller than the scroll view
		((TextView) activity.findViewById(R.id.tv_content)).setText("a\n".repeat(200));
		// Idling runs the pending layout, so the long text is measured before sharing.
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.btn_share);
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"postalot_post.jpg").length() > 0);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(content() + "\nhttp://bit.ly/postalot\n#postalot",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("postalot_post.jpg", ((Uri) send
				.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
	}

	@Test
	public void backFinishesTheMainScreen() throws Exception {
		controller.setup();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

}
