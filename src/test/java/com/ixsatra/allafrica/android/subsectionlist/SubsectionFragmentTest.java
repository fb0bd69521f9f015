/*
 * Tests the subsection list: the overview that groups each subsection's articles, opening one
 * subsection on its own, and opening an article from a child row. Each test waits for the
 * expandable adapter and its child counts, since the rows arrive after the fragment starts
 * loading.
 */
package com.ixsatra.allafrica.android.subsectionlist;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;
import com.ixsatra.allafrica.android.fragments.DetailedNewsArticleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubsectionFragmentTest {

	static ExpandableListView groups(SubsectionFragment fragment) {
		return (ExpandableListView) fragment.getView().findViewById(R.id.subsection_list);
	}

	/**
	 * The overview shows each subsection's article_count articles; a tapped group opens that
	 * subsection alone with up to 20 of its articles.
	 */
	@Test
	public void aSubsectionGroupOpensItsOwnListOfUpTo20() throws Exception {
		final HomeActivity activity = Screens.startHome();
		// Regions shows two groups, and the first shows its article_count of 2 articles.
		final SubsectionFragment regions = (SubsectionFragment) Screens.openSection(activity, "Regions");
		Screens.waitFor(() -> groups(regions).getExpandableListAdapter() != null
				&& groups(regions).getExpandableListAdapter().getChildrenCount(0) == 2);
		assertEquals(2, groups(regions).getExpandableListAdapter().getGroupCount());

		// Tapping group 0 pushes a new subsection fragment rather than expanding the group in
		// place.
		groups(regions).performItemClick(null, 0, 0);
		Screens.waitFor(() -> Screens.top(activity) != regions);
		final SubsectionFragment west = (SubsectionFragment) Screens.top(activity);
		assertEquals("West Africa", west.getArguments().getString(SubsectionFragment.SUB_SECTION_NAME));
		// The new screen holds a single group with 20 articles, the first page of West Africa
		// alone.
		Screens.waitFor(() -> Screens.loaded(west) && groups(west).getExpandableListAdapter() != null
				&& groups(west).getExpandableListAdapter().getChildrenCount(0) == 20);
		ExpandableListAdapter adapter = groups(west).getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// Each child is the articles cursor itself; its last row is the twentieth article.
		Cursor articles = (Cursor) adapter.getChild(0, 0);
		articles.moveToLast();
		assertEquals("West Africa Brief 20", articles.getString(articles.getColumnIndex("title")));
	}

	@Test
	public void aTappedArticleOpensWithAllItsColumns() throws Exception {
		final HomeActivity activity = Screens.startHome();
		// The home screen starts on a subsection fragment.
		final SubsectionFragment home = (SubsectionFragment) Screens.top(activity);
		Screens.waitFor(() -> groups(home).getExpandableListAdapter() != null
				&& groups(home).getExpandableListAdapter().getChildrenCount(1) == 2);
		// onChildClick is called directly, with no view, for the second article of the second
		// group.
		home.onChildClick(groups(home), null, 1, 1, 0);
		Screens.waitFor(() -> Screens.top(activity) instanceof DetailedNewsArticleFragment);
		assertEquals("Bank Cuts Lending Rate", Screens.top(activity).getArguments().getString("title"));
		// The article opens with its title and site path passed as arguments.
		assertEquals("/stories/201412152002.html", Screens.top(activity).getArguments().getString("url"));
	}
}
