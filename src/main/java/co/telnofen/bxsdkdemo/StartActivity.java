/*
 * Forwards the launch straight to MainActivity with Contants.url as the "url" extra, then finishes
 * itself.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class).putExtra("url", Contants.url));
		finish();
	}
}
