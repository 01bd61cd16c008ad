package tw.talmelio.gprs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import replacement.TrackingServer;

/**
 * The app's start (README: mvn -Pstart test), kept out of the normal test run: the host's part
 * only. It starts the tracking-server replacement, launches MainActivity, lets the app run for
 * gprs.seconds, then prints the texts on the screen and saves a picture of it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		TrackingServer replacement = TrackingServer.start(URI.create(RESTful.server()).getPort(),
				Paths.get(System.getProperty("gprs.data")));
		try {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("gprs.seconds", "8"));
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			View screen = main.get().getWindow().getDecorView();
			System.out.println("---- title: " + main.get().getActionBar().getTitle());
			System.out.print(ReplacementTest.texts(screen));
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File file = new File("target/screen.png");
			try (OutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("---- picture: " + file.getAbsolutePath());
			main.pause().stop().destroy();
		} finally {
			replacement.stop();
		}
	}
}
