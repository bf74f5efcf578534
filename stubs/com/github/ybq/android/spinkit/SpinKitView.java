// Stand-in for Android-SpinKit's SpinKitView, which no reachable registry serves:
// the platform's own indeterminate ProgressBar draws the loading spinner.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
	/**
	 * Ignores SpinKit style and color attributes, unlike the real view.
	 */
	public SpinKitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
