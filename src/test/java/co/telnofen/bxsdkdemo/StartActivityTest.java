/*
 * Checks the real launch chain through Launch.start(). MainActivity must receive Contants.url and
 * load it at once, with the spinner showing and the error panel hidden.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void launcherOpensShopInMainActivity() throws Exception {
		MainActivity main = Launch.start();
		assertEquals(Contants.url, main.getIntent().getStringExtra("url"));
		assertEquals(Contants.url, Launch.loadedUrl(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.spin_kit).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.net_error).getVisibility());
	}
}
