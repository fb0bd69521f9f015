/*
 * Checks that the reading settings and the home menu reach the screens that use them, driving the
 * app through the shared Screens helpers under Robolectric. The font test opens an article, pauses
 * the home screen, picks a size in a separately built settings activity, then resumes and reads
 * the text sizes back in sp. The menu test walks Refresh, Settings and Help, following each
 * started intent. The slideshow checks write the preference directly and pause and resume to reach
 * the same path.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.HelpActivity;
import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;
import com.ixsatra.allafrica.android.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

	/**
	 * Converts a view's pixel text size back to sp by dividing by scaledDensity, so the asserted
	 * numbers hold on any screen density; for example 33 px at a scaledDensity of 1.5 reads as 22.
	 */
	static float size(android.support.v4.app.Fragment fragment, int id) {
		TextView view = (TextView) fragment.getView().findViewById(id);
		return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * The font size chosen in the settings reaches the section list, the article and the
	 * slideshow when they resume.
	 */
	@Test
	public void fontSizeFromSettingsAppliesOnReturn() throws Exception {
		HomeActivity activity = Screens.startHome();
		NewsListFragment sport = (NewsListFragment) Screens.openSection(activity, "Sport");
		sport.getView().findViewById(R.id.firstRowContainer).performClick();
		DetailedNewsArticleFragment article = Screens.waitForTop(activity, DetailedNewsArticleFragment.class);
		// Before any setting is chosen the article title measures 18 sp.
		assertEquals(18, size(article, R.id.titleTextViewInDetailedNewsScreen), 0.01);

		shadowOf(activity).clickMenuItem(R.id.settings);
		// The settings menu item only records the intent, so the settings activity is built from
		// it by hand on the next lines.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// Pausing the home screen before the settings screen is built, and resuming it only after
		// the preference is written, means the new size can only arrive through the resume path.
		Screens.controller.pause();
		final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		ListView preferences = screen.getListView();
		// Tapping the first preference opens its choice dialog; the wait lets its list lay out all
		// three options before the third is clicked.
		preferences.performItemClick(preferences.getAdapter().getView(0, null, preferences), 0, 0);
		Screens.waitFor(() -> ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getChildCount() == 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The click is confirmed by the stored value rather than the dialog, since only the stored
		// "20" matters to the screens.
		Screens.waitFor(() -> "20".equals(PreferenceManager.getDefaultSharedPreferences(screen).getString("fontSize", null)));
		Screens.controller.resume();

		// With "20" stored, the title reads 22 sp and the summary 20 sp, two apart; the slideshow
		// below shows the same gap, 14 against 12 for a stored "12".
		assertEquals(22, size(article, R.id.titleTextViewInDetailedNewsScreen), 0.01);
		assertEquals(20, size(article, R.id.summaryTextViewInDetailedNewsScreen), 0.01);
		final ListView rows = NewsListFragmentTest.list(sport);
		// The list rows are rebuilt after resume, so the check waits and compares in pixels, 22
		// times scaledDensity, against a freshly built row at position 1.
		Screens.waitFor(() -> rows.getCount() == 3 && ((TextView) rows.getAdapter().getView(1, null, rows)
				.findViewById(R.id.titleTextViewInListRowHomeScreen)).getTextSize() == 22 * rows.getResources().getDisplayMetrics().scaledDensity);

		NewsListFragment essays = (NewsListFragment) Screens.openSection(activity, "Photo Essays");
		essays.getView().findViewById(R.id.firstRowContainer).performClick();
		PhotoEssaysSlideShowFragment slideshow = Screens.waitForTop(activity, PhotoEssaysSlideShowFragment.class);
		// Here the preference is written directly and one pause and resume is enough for the
		// slideshow to pick it up.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("fontSize", "12").commit();
		Screens.controller.pause().resume();
		assertEquals(14, size(slideshow, R.id.photoEssaysSlideShowTitleTextView), 0.01);
		assertEquals(12, size(slideshow, R.id.slideShowCounter), 0.01);
	}

	/**
	 * The home screen's menu holds what it handles, and each item acts: Refresh reloads, Settings
	 * and Help open their screens; a tap closes the help.
	 */
	@Test
	public void homeMenuItemsActAndHelpOpensAndATapClosesIt() throws Exception {
		final HomeActivity activity = Screens.startHome();
		// The menu holds exactly these three titles, in this order.
		assertEquals(List.of("Refresh", "Settings", "Help"), Screens.menuTitles(activity));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Refresh marks the top fragment as not loaded at once, and it becomes loaded again once
		// the reload finishes.
		assertFalse(Screens.loaded(Screens.top(activity)));
		Screens.waitFor(() -> Screens.loaded(Screens.top(activity)));
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		// The help screen is built from the recorded intent, so it sees what a real start would
		// pass.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// A tap on the root of the help screen's content finishes the activity.
		assertTrue(help.isFinishing());
	}

}
