/*
 * Starts the app the way a home-screen tap would, under Robolectric. It asks the package manager
 * for the launch intent, builds that activity, and then builds MainActivity from the intent that
 * activity started. StartActivityTest reuses both helpers, while the test here only prints what it
 * finds.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone's launcher would: `mvn -B test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	static MainActivity start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
		// The class is resolved by name from the launcher entry, so the chain follows whichever
		// activity is declared there.
		Class<?> first = Class.forName(launcher.getComponent().getClassName());
		Activity start = Robolectric.buildActivity(first.asSubclass(Activity.class), launcher).setup().get();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
	}

	static String loadedUrl(MainActivity main) {
		com.tencent.smtt.sdk.WebView webView = main.findViewById(R.id.webview);
		// Casts the SDK wrapper's inner view to the platform WebView so that its shadow can report
		// the last loadUrl.
		return shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
	}

	@Test
	public void launch() throws Exception {
		MainActivity main = start();
		System.out.println("MainActivity opened " + loadedUrl(main));
		System.out.println("spinner "
				+ (main.findViewById(R.id.spin_kit).getVisibility() == View.VISIBLE ? "shows" : "hidden"));
	}
}
