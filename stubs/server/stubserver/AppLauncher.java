package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsatra.allafrica.android.HomeActivity;
import com.ixsatra.allafrica.android.R;
import com.ixsatra.allafrica.android.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Stand-in for the Android host that launches the app: it starts the stub server, builds
 * HomeActivity under Robolectric, runs the looper until the sync is done and the first section has
 * loaded, then prints what the screen shows, the action bar menu and the sections menu, and writes
 * target/screen.png. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StubServer.start();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
		HomeActivity activity = controller.get();
		View content = activity.findViewById(R.id.home_screen_content_frame_layout);
		if (content.getVisibility() != View.VISIBLE) {
			System.out.println("=== The loader shows while the sync runs ===");
		}
		controller.start().postCreate(null).resume().visible();
		long deadline = System.currentTimeMillis() + 30000;
		// The sync ends when the content shows; the first section has loaded when its spinner went.
		while (System.currentTimeMillis() < deadline
				&& (content.getVisibility() != View.VISIBLE || spinnerShows(content))) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("=== Screen ===");
		print(content, "");
		System.out.println("=== Action bar menu ===");
		for (String title : Screens.menuTitles(activity)) {
			System.out.println(title);
		}
		System.out.println("=== Sections menu ===");
		ListAdapter sections = ((ListView) activity.findViewById(R.id.sectionsMenuListView)).getAdapter();
		for (int i = 0; i < sections.getCount(); i++) {
			System.out.println(((android.database.Cursor) sections.getItem(i)).getString(0));
		}
		try {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("=== Screenshot: target/screen.png ===");
		} catch (Throwable e) {
			System.out.println("=== No screenshot: " + e + " ===");
		}
		StubServer.stop();
	}

	private static boolean spinnerShows(View view) {
		if (view instanceof android.widget.ProgressBar) {
			return view.isShown() && !(view.getParent() instanceof android.widget.RelativeLayout);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinnerShows(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
		} else if (view instanceof ViewGroup) {
			String inner = view instanceof ListView ? indent + "  " : indent;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), inner);
			}
		}
	}
}
