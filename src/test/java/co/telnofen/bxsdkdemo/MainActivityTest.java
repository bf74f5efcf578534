/*
 * Drives MainActivity by calling, by hand, the WebViewClient and WebChromeClient that the SDK
 * wrapper registered on the platform WebView. Each test then checks views, margins, started
 * intents and the URLs or scripts passed to loadUrl. A custom shadow logs every loadUrl in order,
 * so what one callback does can be compared as a list. start() must run first, because the helpers
 * read the fields it sets.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Plays the WebView engine through the clients that TBS registered on the platform view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
	/**
	 * Logs each loadUrl in call order; calling super keeps getLastLoadedUrl and the other stock
	 * shadow queries working.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		final List<String> loaded = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private WebView view;
	private RecordingWebView engine;
	private WebViewClient client;

	private void start(boolean gotoqq) {
		Intent intent = new Intent().putExtra("url", Contants.url).putExtra("gotoqq", gotoqq);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		view = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
		engine = Shadow.extract(view);
		client = engine.getWebViewClient();
		// Drops the URLs loaded during setup, so tests see only what their own callbacks cause.
		engine.loaded.clear();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	private int topMargin() {
		return ((RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams()).topMargin;
	}

	/**
	 * Clears the log before firing onPageFinished, so the result is exactly the loadUrl calls made
	 * by that one callback.
	 */
	private List<String> finished(String url) {
		engine.loaded.clear();
		client.onPageFinished(view, url);
		return engine.loaded;
	}

	/**
	 * Expects the URL to go to another app as a browsable ACTION_VIEW intent instead of being
	 * loaded in the view.
	 */
	private void assertOpenedOutside(String url) {
		Intent out = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Uri.parse(url), out.getData());
	}

	@Test
	public void pageLoadShowsSpinnerThenRunsPageScripts() {
		start(false);
		client.onPageStarted(view, Contants.url, null);
		assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
		assertEquals(View.GONE, visibility(R.id.net_error));
		String js2 = main.hideNodeByJs2(), js3 = main.hideNodeByJs3();
		// Every finished page ends with the js2, js3 pair, and the URL decides what comes first:
		// hideNodeByJs1 for the start page, a text replacement for cliInfo, and so on.
		assertEquals(List.of(main.hideNodeByJs1(), js2, js3), finished(Contants.url));
		assertEquals(View.GONE, visibility(R.id.spin_kit));
		assertEquals(List.of(main.getReplaceAllInnerHTML("新鲜水果", "示例商城"), js2, js3),
				finished("http://shop.example/Index/cliInfo.html?u=u"));
		assertEquals(List.of(js2, main.hideNodeByJss(), js2, js3), finished("http://www.portal.example/mHome/Me"));
		assertEquals(List.of(js3, js2, js3), finished("http://www.portal.example/mHome"));
		assertEquals(List.of(js2, js3), finished("http://shop.example/Product/1.html"));
	}

	@Test
	public void headerOffsetAndGotoqqMargins() {
		start(true);
		client.onPageStarted(view, "https://m.beibei.com/", null);
		// With gotoqq set, this host is expected to pull the web view up by a negative top margin
		// of 43 dp, converted through dip2px.
		assertEquals(-main.dip2px(43), topMargin());
		client.onPageStarted(view, Contants.url, null);
		assertEquals(0, topMargin());
		client.onPageStarted(view, "https://m.beibei.com/", null);
		// The margin is expected to stay 0 across pause and resume, even though the last page
		// started was the offset host.
		controller.pause().resume();
		assertEquals(0, topMargin());
	}

	@Test
	public void linksStayInViewOrOpenOutside() {
		start(false);
		// Returning true while the URL still appears in the log means the activity loads same-site
		// links into the view itself.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://shop.example/News/index.html"));
		assertEquals(List.of("https://shop.example/News/index.html"), engine.loaded);

		assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
		assertOpenedOutside("tel:10086");
		// The tel: link must not replace the current page.
		assertEquals(Contants.url, engine.getLastLoadedUrl());
		// History is cleared after a posted delay: it is untouched at 400 ms and done by 500 ms,
		// so the delay is above 400 and at most 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(engine.wasClearHistoryCalled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(engine.wasClearHistoryCalled());
	}

	@Test
	public void networkErrorShowsPanelThatReloads() {
		start(false);
		String failing = "http://shop.example/User/index.html";
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", failing);
		assertEquals(View.GONE, visibility(R.id.spin_kit));
		assertEquals(View.VISIBLE, visibility(R.id.net_error));
		// After the error, a tap on the panel is expected to reload the URL that failed, not the
		// start URL.
		client.onPageFinished(view, failing);
		main.findViewById(R.id.net_error).performClick();
		assertEquals(failing, engine.getLastLoadedUrl());

		client.onPageStarted(view, Contants.url, null);
		// A page with this title counts as a failure and shows the panel even without
		// onReceivedError.
		engine.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
		assertEquals(View.VISIBLE, visibility(R.id.net_error));
	}

	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	@Test
	public void blockedImageGetsEmptyResponse() {
		start(false);
		// A URL matching the block pattern gets a non-null response with no body. Any other URL
		// returns null, so the engine fetches it as usual.
		assertNull(client.shouldInterceptRequest(view, request("http://img.example/tmp1503300451_1524247_s.jpg")).getData());
		assertNull(client.shouldInterceptRequest(view, request("http://img.example/other.jpg")));
	}

	@Test
	public void newWindowOpensItsLinkOutside() {
		start(false);
		WebView.WebViewTransport transport = view.new WebViewTransport();
		// The message carries the WebViewTransport; onCreateWindow must fill it with a new
		// WebView, and idling the looper lets any posted work finish before the transport is read.
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
		assertTrue(engine.getWebChromeClient().onCreateWindow(view, false, true, msg));
		shadowOf(Looper.getMainLooper()).idle();
		WebView window = transport.getWebView();
		assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://ad.example/"));
		assertOpenedOutside("http://ad.example/");
		// checkActivities(true) makes startActivity throw for intents that no activity resolves,
		// so the weixin: link must still return true without an uncaught exception.
		shadowOf(main.getApplication()).checkActivities(true);
		assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "weixin://dl/business"));
	}

	@Test
	public void backKeyFinishesOnRootPagesElseGoesBack() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		start(false);
		// The user index page is treated as a root page, so back finishes the activity even though
		// the view could go back.
		client.onPageFinished(view, "http://shop.example/User/index.html");
		engine.setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(main.isFinishing());

		// Rebuilds the activity so the second case starts from a fresh, unfinished instance.
		start(false);
		client.onPageFinished(view, "http://shop.example/Product/1.html");
		engine.setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, engine.getGoBackInvocations());
		assertFalse(main.isFinishing());
		engine.setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void qqBrowserLabelIsHiddenOnLayout() {
		start(false);
		TextView label = new TextView(main);
		label.setText("QQ浏览器");
		((ViewGroup) main.findViewById(R.id.net_error).getParent()).addView(label);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, label.getVisibility());
	}
}
