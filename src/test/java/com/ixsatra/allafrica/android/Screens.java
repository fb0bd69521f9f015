package com.ixsatra.allafrica.android;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.fragments.NewsListFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the app as its host does, against the stub server, and reads its screens.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Runs the main looper until the condition holds; loaders and downloads finish on their own
	 * threads meanwhile.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * HomeActivity after its sync, the home section attached.
	 */
	public static HomeActivity startHome() throws Exception {
		StubServer.start();
		return launch();
	}

	/**
	 * The controller of the HomeActivity launched last, to pause and resume it.
	 */
	public static ActivityController<HomeActivity> controller;

	/**
	 * HomeActivity after its sync, whether the server answers or not.
	 */
	public static HomeActivity launch() throws Exception {
		// A new process starts without the list's static state of an earlier test.
		NewsListFragment.isSavedArticleAttached = false;
		NewsListFragment.currentFragment = null;
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final HomeActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.home_screen_content_frame_layout).getVisibility() == View.VISIBLE
				&& top(activity) != null);
		return activity;
	}

	/**
	 * The fragment on top of the content frame.
	 */
	public static Fragment top(HomeActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.home_screen_content_frame_layout);
	}

	/**
	 * The sections menu's rows, as the list shows them.
	 */
	public static List<String> menuSections(HomeActivity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.sectionsMenuListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) menu.getAdapter().getItem(i);
			names.add(row.getString(row.getColumnIndex("name")));
		}
		return names;
	}

	/**
	 * Taps the named section in the sections menu and waits until its screen has loaded.
	 */
	public static Fragment openSection(final HomeActivity activity, String name) throws Exception {
		waitFor(() -> menuSections(activity).size() > 1);
		final Fragment before = top(activity);
		ListView menu = (ListView) activity.findViewById(R.id.sectionsMenuListView);
		menu.performItemClick(null, menuSections(activity).indexOf(name), 0);
		waitFor(() -> top(activity) != before && loaded(top(activity)));
		return top(activity);
	}

	/**
	 * A section screen has loaded when its progress views are gone.
	 */
	public static boolean loaded(Fragment fragment) {
		View view = fragment.getView();
		if (view == null) {
			return false;
		}
		View wheel = view.findViewById(R.id.progressWheelLayoutInHomeScreen);
		View container = view.findViewById(R.id.progress_container);
		return (wheel == null || wheel.getVisibility() == View.GONE)
				&& (container == null || container.getVisibility() == View.GONE);
	}

	public static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Taps the link with that text as LinkMovementMethod does: it selects the link, then clicks it.
	 */
	public static void clickLink(TextView view, String linkText) {
		Spannable text = (Spannable) view.getText();
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			int start = text.getSpanStart(link);
			if (text.subSequence(start, text.getSpanEnd(link)).toString().equals(linkText)) {
				Selection.setSelection(text, start, text.getSpanEnd(link));
				link.onClick(view);
				return;
			}
		}
		throw new AssertionError("No link " + linkText);
	}

	/**
	 * Runs the looper and returns the text of the latest toast.
	 */
	public static String toast() throws Exception {
		waitFor(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits until a new fragment of that class is on top, and returns it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T waitForTop(final HomeActivity activity, final Class<T> type) throws Exception {
		final Fragment before = top(activity);
		waitFor(() -> top(activity) != before && type.isInstance(top(activity)) && top(activity).getView() != null);
		return (T) top(activity);
	}

	public static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/**
	 * The titles of the action bar menu as the screens on top make it.
	 */
	public static List<String> menuTitles(HomeActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/**
	 * Tells the list's scroll listener that the list came to rest with its last row in view.
	 */
	public static void scrollToEnd(AbsListView.OnScrollListener listener, ListView list) {
		int total = count(list);
		listener.onScroll(list, total - 5, 5, total);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
