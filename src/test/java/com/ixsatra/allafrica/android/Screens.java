/*
 * Helpers shared by the activity tests. launch() builds HomeActivity through Robolectric and keeps
 * its controller in a static field. waitFor pumps the paused main looper in 20 ms steps with real
 * sleeps between them, so work on background threads can finish, and the other helpers read or
 * drive views of the fragment on top of the content frame. Held takes the stub server's port for
 * one block, so a test can hold a request mid-flight and decide when it fails;
 * assertLoadsDoNotOverlap uses it to check the paged lists. startHome or launch must run before
 * any helper that uses controller.
 */
package com.ixsatra.allafrica.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.AsyncTask;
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

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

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
		// The deadline uses wall-clock time because the background work runs on real threads; each
		// round advances looper time by 20 ms and then sleeps 20 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked after idling, so even one that is already true lets pending
			// looper tasks run first; toast() relies on this.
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
		// A visible content frame with a fragment on top means the sync has finished and the home
		// section is attached.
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
			// Each getItem call moves the adapter's cursor to row i, so the name is read before
			// the next iteration moves it again.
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
		// Comparing with the earlier fragment keeps the screen that was already loaded from
		// passing the wait.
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
		// A missing progress view counts as gone, so a screen without one counts as loaded as soon
		// as it has a view.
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
		// The cast needs the view's text to be spannable, as it is for text with clickable links;
		// plain text throws ClassCastException.
		Spannable text = (Spannable) view.getText();
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			int start = text.getSpanStart(link);
			// The span's text must equal linkText exactly, and the first matching span wins.
			if (text.subSequence(start, text.getSpanEnd(link)).toString().equals(linkText)) {
				Selection.setSelection(text, start, text.getSpanEnd(link));
				link.onClick(view);
				return;
			}
		}
		// Reached only when no span carries that exact text.
		throw new AssertionError("No link " + linkText);
	}

	/**
	 * Runs the looper and returns the text of the latest toast.
	 */
	public static String toast() throws Exception {
		// A condition that is already true still idles the looper for one 20 ms step, which lets a
		// posted toast show.
		waitFor(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits until a new fragment of that class is on top, and returns it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T waitForTop(final HomeActivity activity, final Class<T> type) throws Exception {
		final Fragment before = top(activity);
		// The new fragment must also have created its view, so the caller can read it at once.
		waitFor(() -> top(activity) != before && type.isInstance(top(activity)) && top(activity).getView() != null);
		return (T) top(activity);
	}

	public static int count(ListView list) {
		// A list without an adapter counts as empty, so a wait on the count works before the list
		// gets its adapter.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/**
	 * The titles of the action bar menu as the screens on top make it.
	 */
	public static List<String> menuTitles(HomeActivity activity) {
		// A fresh RoboMenu on each call means the titles reflect the current screens, with no
		// items left over from an earlier call.
		Menu menu = new RoboMenu(activity);
		// Calling with the options panel feature runs the activity's menu creation along with that
		// of its attached fragments.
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
		// With 20 rows, this reports the first visible row as 15 and five rows visible out of 20,
		// so the last row is in view.
		listener.onScroll(list, total - 5, 5, total);
		// The idle state change is the moment a listener that loads when the list comes to rest
		// acts.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * While a page of the paged list loads, neither another scroll to the end nor Refresh asks the
	 * server under path for more; a refresh cut short by leaving the app can be tapped again on
	 * return, and loads the first page, of that many rows.
	 */
	public static void assertLoadsDoNotOverlap(HomeActivity activity, AbsListView.OnScrollListener screen,
			final ListView list, String path, final int firstPage) throws Exception {
		try (Held server = new Held(path)) {
			scrollToEnd(screen, list);
			// The first scroll's request is held at the server, so its page load is still running
			// when the next two triggers come.
			assertTrue(server.arrived(20));
			scrollToEnd(screen, list);
			shadowOf(activity).clickMenuItem(R.id.refresh);
			server.release();
			// After the release the held request fails with a 500; a semaphore permit appearing
			// within 2 seconds would mean the second scroll or the refresh had sent a request of
			// its own.
			assertFalse(server.arrived(2));
			// The failed load is let finish before Held closes and the stub server comes back.
			waitForTasks();
		}

		try (Held server = new Held(path)) {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertTrue(server.arrived(20));
			// Stopping while the refresh request is held cuts that refresh short.
			controller.pause().stop();
			server.release();
			waitForTasks();
		}
		// Back against the stub server, the same Refresh runs again and the list must end up with
		// exactly the first page.
		controller.start().resume();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		waitFor(() -> count(list) == firstPage);
	}

	/**
	 * Runs the looper until the app's background tasks, which run one after another, are done.
	 */
	public static void waitForTasks() throws Exception {
		final boolean[] done = new boolean[1];
		// SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this marker runs
		// only after the tasks queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor(() -> done[0]);
		// Their last steps, posted to the looper before, run now.
		waitFor(() -> true);
	}

	/**
	 * Stands in for the stub server while it is open: a request under its path waits, unanswered,
	 * until release() answers it with a server error, or drop() cuts it off; other requests fail at
	 * once. close() starts the stub server again.
	 */
	public static final class Held implements AutoCloseable {

		private final HttpServer mServer;
		/**
		 * Handler threads come from a cached pool, so a held request blocks only its own thread
		 * and other requests are still answered.
		 */
		private final ExecutorService mThreads = Executors.newCachedThreadPool();
		/**
		 * Each held request adds a permit and each successful arrived() call takes one, so
		 * arrivals are counted one by one.
		 */
		private final Semaphore mArrived = new Semaphore(0);
		/**
		 * A single latch frees every held request at once, and requests that arrive after
		 * release() pass through without waiting.
		 */
		private final CountDownLatch mReleased = new CountDownLatch(1);
		private boolean mDropped;

		public Held(final String path) throws Exception {
			// The stub server is stopped first so its port is free to bind.
			StubServer.stop();
			// Binding the stub server's port means the app's configured URL reaches this server; a
			// backlog of 0 uses the system default.
			mServer = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
			mServer.createContext("/", exchange -> {
				if (exchange.getRequestURI().getPath().startsWith(path)) {
					mArrived.release();
					try {
						mReleased.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				// Every request ends with status 500 and no body, held or not.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			});
			mServer.setExecutor(mThreads);
			mServer.start();
		}

		/**
		 * Whether a request under the path arrived within that many seconds.
		 */
		public boolean arrived(int seconds) throws InterruptedException {
			return mArrived.tryAcquire(seconds, TimeUnit.SECONDS);
		}

		public void release() {
			mReleased.countDown();
		}

		/**
		 * Cuts the held requests off unanswered; the port then refuses connections.
		 */
		public void drop() {
			// The flag lets close() follow an earlier drop() without stopping the server twice.
			if (!mDropped) {
				mDropped = true;
				// A delay of 0 stops the server without waiting for open exchanges to finish.
				mServer.stop(0);
			}
		}

		@Override
		public void close() throws Exception {
			// Releasing before stopping lets held handler threads return, so the pool can shut
			// down.
			release();
			drop();
			mThreads.shutdown();
			// The stub server restarts so that code after the block gets normal responses.
			StubServer.start();
		}
	}
}
