/*
 * Runs one launch on a 360 by 640 dp xhdpi screen with native graphics and prints the cluster
 * markers with their places, the single markers and every visible view that has an id or some
 * text. It then writes a PNG of the decor view to the screenshot system property's path,
 * target/screen.png by default.
 */
package com.cynovik.roadatlas.iceland;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example, not a test: starts the app as a phone would, with Robolectric as the host and
 * the content-server stand-in on this machine, then prints what the screen shows and writes a
 * screenshot. Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
	@Rule
	public TestHost host = new TestHost();

	@Test
	public void start() throws Exception {
		// Prints the backend's URL so that its requests can be followed while the run goes on.
		System.out.println("content server stand-in at " + TestHost.backend().url());
		TestHost.install(TestHost.backend().url());
		TestHost.giveLocation(64.1466, -21.9426);

		MapScreen screen = MapScreen.launch();
		// The first run's help appears only after the views are wired, so the output waits for it.
		TestHost.waitUntil("the first run's help", () -> screen.activity.findViewById(R.id.help_container) != null);

		System.out.println("activity: " + screen.activity.getClass().getName());
		DefaultClusterRenderer<PlaceMarker> renderer = (DefaultClusterRenderer<PlaceMarker>) screen.clusterManager().getRenderer();
		// markers(true) gives cluster markers, whose places come from the renderer; markers(false)
		// gives single place markers.
		for (Marker marker : screen.markers(true)) {
			System.out.println("cluster marker at " + marker.getPosition() + " of:");
			for (PlaceMarker item : renderer.getCluster(marker).getItems()) {
				System.out.println("  " + item.getTitle());
			}
		}
		for (Marker marker : screen.markers(false)) {
			System.out.println("marker: " + marker.getTitle() + " at " + marker.getPosition());
		}
		View root = screen.activity.getWindow().getDecorView();
		printVisible(root, "");
		// The bitmap has the decor view's laid-out size; a width or height of zero makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = System.getProperty("screenshot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	/**
	 * Walks the tree depth first with two more spaces of indent per level; a view that is not
	 * VISIBLE is skipped together with all its children.
	 */
	private static void printVisible(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only positive ids are resolved to entry names; views with no id print an empty id.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Views with neither an id nor text are not printed, but their children are still walked.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printVisible(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
