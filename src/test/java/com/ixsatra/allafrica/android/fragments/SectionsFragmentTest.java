/*
 * Tests for the sliding section menu: the section names it lists, what a tap opens, and how it
 * orders the names it is given. menuReordering passes MatrixCursors of name and _id to
 * onLoadFinished with a null loader, then reads the names back from the menu list, so the ordering
 * rules can be checked without the server.
 */
package com.ixsatra.allafrica.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;
import android.support.v4.app.Fragment;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;
import com.ixsatra.allafrica.android.subsectionlist.SubsectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SectionsFragmentTest {

	@Test
	public void menuListsNavigationSectionsAndATapOpensThatSection() throws Exception {
		HomeActivity activity = Screens.startHome();
		assertEquals(Arrays.asList("Latest News", "Regions", "Photo Essays", "Sport", "Saved Articles"),
				Screens.menuSections(activity));

		// The menu is opened first, and it must be closed once a section opens.
		activity.toggle();
		Fragment sport = Screens.openSection(activity, "Sport");
		assertEquals(NewsListFragment.class, sport.getClass());
		assertEquals("Sport \u00bb", Screens.text(sport, R.id.sectionNameTextViewInNewsListScreen));
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		Fragment regions = Screens.openSection(activity, "Regions");
		assertEquals(SubsectionFragment.class, regions.getClass());
		// Regions opens the subsection screen, added under the tag "Regions".
		assertEquals("Regions", regions.getTag());
	}

	/**
	 * Server order stays, "Home" is dropped and "Saved Articles" goes last; without one, an empty
	 * last row stands in its place. A repeated name keeps its first place and its last id.
	 */
	@Test
	public void menuReordering() throws Exception {
		HomeActivity activity = Screens.startHome();
		SectionsFragment menu = (SectionsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.slide_out_screen_menu_frame);
		MatrixCursor sections = new MatrixCursor(new String[] { "name", "_id" });
		sections.addRow(new Object[] { "Saved Articles", "1" });
		sections.addRow(new Object[] { "Home", "2" });
		sections.addRow(new Object[] { "Sport", "5" });
		sections.addRow(new Object[] { "Latest News", "3" });
		// The loader is null, so onLoadFinished can rely only on the cursor it is given.
		menu.onLoadFinished(null, sections);
		// Saved Articles moves from first to last, Home is dropped, and Sport and Latest News keep
		// the server's order.
		assertEquals(Arrays.asList("Sport", "Latest News", "Saved Articles"), Screens.menuSections(activity));

		sections = new MatrixCursor(new String[] { "name", "_id" });
		sections.addRow(new Object[] { "Sport", "5" });
		sections.addRow(new Object[] { "Focus Features", "6" });
		sections.addRow(new Object[] { "Sport", "7" });
		menu.onLoadFinished(null, sections);
		// Without Saved Articles the last row is empty. Sport, at ids 5 and 7, appears once, in
		// its first place.
		assertEquals(Arrays.asList("Sport", "Focus Features", ""), Screens.menuSections(activity));
		android.database.Cursor first = (android.database.Cursor) ((android.widget.ListView) activity
				.findViewById(R.id.sectionsMenuListView)).getAdapter().getItem(0);
		// The first row keeps the _id 7 of Sport's later row.
		assertEquals(7, first.getInt(first.getColumnIndex("_id")));
	}
}
