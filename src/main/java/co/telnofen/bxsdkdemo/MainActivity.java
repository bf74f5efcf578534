/*
 * Shows a web shop inside a Tencent X5 WebView and reshapes its pages from the native side.
 * onCreate reads the start URL and the gotoqq flag from the launching Intent, then MyWeb
 * configures the view, attaches chrome and view clients and loads that URL. The clients share the
 * spinner, the error overlay and the net_err flag: onPageStarted resets them, onReceivedError or
 * an error title raises the overlay, and onPageFinished settles both and injects the javascript:
 * strings built by the hide and replace helpers. onPageFinished also stores the last finished URL
 * in the url field, which onKeyDown reads to decide whether Back closes the activity or walks the
 * page history.
 */
package co.telnofen.bxsdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
	private com.tencent.smtt.sdk.WebChromeClient webChromeClient;
	private com.tencent.smtt.sdk.WebSettings webSettings;
	private com.tencent.smtt.sdk.WebView webView;
	/**
	 * Set from the launching Intent; when true, onResume clears the web view's top and bottom
	 * margins.
	 */
	private boolean gotoqq=false;
	/**
	 * Last URL reported by onPageFinished; it stays empty until the first page finishes, so before
	 * then onKeyDown matches none of its fixed pages.
	 */
	private String url="";
	/**
	 * Raised by onReceivedError and cleared at each onPageStarted, so onPageFinished knows whether
	 * the load that just ended failed.
	 */
	private boolean net_err=false;
	
 	private RelativeLayout net_error;
	private SpinKitView spin_kit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// This local, not the url field, carries the start address; it is null if the Intent has
		// no such extra.
		String url=getIntent().getStringExtra("url");
		gotoqq=getIntent().getBooleanExtra("gotoqq", false);
		webView=findViewById(R.id.webview);
		net_error=findViewById(R.id.net_error);
		spin_kit=findViewById(R.id.spin_kit);
		MyWeb(url);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(gotoqq){
			// The casts throw if the view's layout params are not RelativeLayout params; the
			// exception is only logged.
			try{
			((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin=0;
			((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin=0;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
		public int dip2px(float dpValue) {
		        final float scale = getResources().getDisplayMetrics().density;
		        // Rounds to the nearest pixel: at density 3.0, 43 dp gives 43 * 3 + 0.5 = 129.5,
		        // truncated to 129.
		        return (int) (dpValue * scale + 0.5f);
		    }
	
	
	// 自定义webview
	@SuppressLint("JavascriptInterface")
	private void MyWeb(final String url_top) {
		
	webChromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(com.tencent.smtt.sdk.WebView view,
					String title) {
				// A page whose title equals this error text is treated as a failed load even when
				// onReceivedError is not called.
				if("网页无法打开".equals(title)){
					spin_kit.setVisibility(View.GONE);
					net_error.setVisibility(View.VISIBLE);
				}
				super.onReceivedTitle(view, title);
			}
			
			@Override
			public boolean onCreateWindow(final com.tencent.smtt.sdk.WebView view, boolean isDialog,
	                  boolean isUserGesture, Message resultMsg) {
					   Log.e("ssssssss", "onCreateWindow");
					   // A page that opens a new window gets this throwaway view, and its first
					   // navigation is sent to an outside app instead of being shown here.
					   com.tencent.smtt.sdk.WebView newWebView = new com.tencent.smtt.sdk.WebView(view.getContext());
					   newWebView.setWebViewClient(new WebViewClient(){
					           @Override
					           public boolean shouldOverrideUrlLoading(
					                   com.tencent.smtt.sdk.WebView view, String url) {
					               Intent intent = new Intent();
					               intent.setAction(Intent.ACTION_VIEW);
					               intent.addCategory(Intent.CATEGORY_BROWSABLE);
					               Uri content_url = Uri.parse(url);
					               intent.setData(content_url);
					               intent.setComponent(null);
					               intent.setSelector(null);
					               try{
					               startActivity(intent);
					               }catch(Exception e){
					               	e.printStackTrace();
					               }
					               // Returning true stops the throwaway view from loading the URL
					               // itself, whether or not any app accepted the Intent.
					               return true;
					             
					           }
					       });
					       com.tencent.smtt.sdk.WebView.WebViewTransport transport = (com.tencent.smtt.sdk.WebView.WebViewTransport) resultMsg.obj;
					       transport.setWebView(newWebView);
					       // The new view has to be placed in the transport and the message sent
					       // before returning true, or the engine has no window to load into.
					       resultMsg.sendToTarget();
					       return true;
					   }
	};

	webView.setWebChromeClient(webChromeClient);
	webSettings = webView.getSettings();

	// Several settings below are set more than once; the last call wins, so overview mode ends up
	// enabled.
	webSettings.setLoadWithOverviewMode(false);
	// 保存表单数据
	webSettings.setSaveFormData(true);
	webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	// 开启缩放功能
	webSettings.setSupportZoom(true);
	
webSettings.setBuiltInZoomControls(true);
webSettings.setDisplayZoomControls(false);

	webView.requestFocus();
	webView.setFocusable(true);
	webSettings.setUseWideViewPort(true);
	
	webSettings.setSavePassword(true);
	
	webSettings.setGeolocationEnabled(true);
	
	webSettings.setDomStorageEnabled(true);

	webSettings.setJavaScriptEnabled(true);
	webSettings.setAppCacheEnabled(true);

	webSettings.setUseWideViewPort(true);

	webSettings.setSupportZoom(true);// 设置可以支持缩放
	webSettings.setBuiltInZoomControls(true);// 设置出现缩放工具

	webSettings.setDomStorageEnabled(true);// DOM Storage
	webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 设置适应屏幕

	webSettings.setSupportMultipleWindows(true);// 多窗口
	webSettings.setUseWideViewPort(true);
	webSettings.setAllowFileAccess(true);
	webSettings.setUseWideViewPort(true);
	webSettings.setLoadWithOverviewMode(true);// 和setUseWideViewPort(true)一起解决网页自适应问题
	webSettings.setAllowFileAccess(true);
	// 支持通过JS打开新窗口
	webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	webSettings.setLoadsImagesAutomatically(true);// 支持自动加载图片
	// 设置默认的文本编码名称
	webSettings.setDefaultTextEncodingName("utf-8");
	
	
	webView.getSettings().setUseWideViewPort(true);

	webView.setDrawingCacheEnabled( true);
	
	// 隐藏界面上显示“QQ浏览器”文字的控件
	getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
	    @Override
	    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
	    	// Runs on every layout of the window, so a label added later is still caught; only the
	    	// first view whose text contains the phrase is hidden.
	    	ArrayList<View> outView = new ArrayList<View>(); 
	    	   
	    	getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT); 
	    	   
	    	if(outView.size() > 0){ 

	    	    outView.get(0).setVisibility(View.GONE); 

	    	}
	    }
	});
	
	webView.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
		
		
		@Override
		public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
			
			Log.e("ssssssss", "shouldOverrideUrlLoading");
			// Any URL not starting with http, which covers https too, is treated as an app scheme
			// and handed to the system; web links load in this view.
			if(!url.startsWith("http")&&!url.startsWith("https")){
				
				try{
				Log.e("ssssssss", "clearHistory");
				Intent in = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				in.addCategory(Intent.CATEGORY_BROWSABLE);
				in.setComponent(null);
				in.setSelector(null);
				startActivity(in);
				
				// Reloading the start page and clearing history half a second later leaves Back
				// unable to return to the page that fired the scheme link; if startActivity
				// throws, neither step runs.
				view.loadUrl(url_top);
				
				new Handler().postDelayed(new Runnable(){
					public void run() {
						view.clearHistory();
					}
				}, 500);
				
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				view.loadUrl(url);
			}
			// Always true, because each branch has already launched an Intent or called loadUrl
			// itself.
			return true;
		}
		@Override
		public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap bitmap) {
			super.onPageStarted(webView, url, bitmap);
			Log.e("ssssssss", url);
			spin_kit.setVisibility(View.VISIBLE);
			net_error.setVisibility(View.GONE);
			net_err=false;
			
			// For this one page the view is pulled up by 43 dp (129 px at density 3.0), pushing
			// the top strip of the page off screen; every other page gets fresh params with zero
			// margins, which also replaces the params adjusted in onResume.
			if(url.equals("https://m.beibei.com/")){
				 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								  	        RelativeLayout.LayoutParams.MATCH_PARENT);
								  	lp.topMargin = -dip2px(43);
								  	webView.setLayoutParams(lp);
			}else{
				 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						  	        RelativeLayout.LayoutParams.MATCH_PARENT);
						  	lp.topMargin = 0;
						  	webView.setLayoutParams(lp);
			}
			
			
		}

		@Override
        public void onReceivedError(com.tencent.smtt.sdk.WebView view, int errorCode,
                String description, String failingUrl) {
			Log.e("ssssssss", "onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
			spin_kit.setVisibility(View.GONE);
			net_error.setVisibility(View.VISIBLE);
			net_err=true;
       }
	
		
		
		// Any request whose URL contains this file name gets an empty response instead of the
		// network result, so that image never appears.
		@Override
		public WebResourceResponse shouldInterceptRequest(
				com.tencent.smtt.sdk.WebView webView,
				WebResourceRequest webResourceRequest) {
			// 屏蔽指定图片，返回空响应
			if(webResourceRequest.getUrl().toString().contains("tmp1503300451_1524247_s.jpg"))
				return new WebResourceResponse();
			else
			 return super.shouldInterceptRequest(webView, webResourceRequest);
		}
		
		 

		@Override
		public void onPageFinished(
				com.tencent.smtt.sdk.WebView webView, String url) {
			Log.e("ssssssss", "onPageFinished");
			// Stored before the scripts run, so Back acts on the page that just finished.
			MainActivity.this.url=url;
			super.onPageFinished(webView, url);
			if(url.equals("http://www.portal.example/mHome/Me")){
				webView.loadUrl(hideNodeByJs2());
				webView.loadUrl(hideNodeByJss());
			}
			if(url.equals("http://www.portal.example/mHome")){
				webView.loadUrl(hideNodeByJs3());
			}
			
			if(url.equals("http://shop.example/")){
				webView.loadUrl(hideNodeByJs1());
			}
			if(url.equals("http://shop.example/Index/cliInfo.html?u=u")){
				webView.loadUrl(getReplaceAllInnerHTML("新鲜水果","示例商城"));
			}
			
				// These two scripts run after every page, including the pages handled just above;
				// each one throws inside the page if its element is absent, with no effect on the
				// Java side.
				webView.loadUrl(hideNodeByJs2());
				webView.loadUrl(hideNodeByJs3());
			
			if(net_err){
				spin_kit.setVisibility(View.GONE);
				net_error.setVisibility(View.VISIBLE);
				// Tapping the overlay reloads the URL that failed, which starts the cycle again at
				// onPageStarted.
				net_error.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						webView.loadUrl(url);
						Log.e("ssssssss", "重新记载网页:"+url);


					}
				});

			}else{
				spin_kit.setVisibility(View.GONE);
				net_error.setVisibility(View.GONE);
			}
		}
	});



	// Loading starts only after both clients are attached, so the first page passes through the
	// same callbacks as every later one.
	webView.loadUrl(url_top);
	}
	
	/**
	 * Hides the fourth ul inside the first .mui-content element, index 3 counting from zero.
	 */
	public String hideNodeByJs(){
		return "javascript:(function() { "+
				"var lis = document.querySelector('.mui-content').getElementsByTagName('ul')[3];" +
				"lis.style.display=\"none\";" +
				"})()";
	}
	

	/**
	 * Hides the third li of the third ul inside .mui-content.
	 */
	public String hideNodeByJss(){
		return "javascript:(function() { "+
				"var temp = document.querySelector('.mui-content').getElementsByTagName('ul')[2].getElementsByTagName('li')[2];" +
				"temp.style.display=\"none\";" +
				"})()";
	}
	
	/**
	 * Unlike its siblings, this script rewrites the text of the first h1 under the given element
	 * id instead of hiding anything.
	 */
	public String hideNodeByJs1(){
		return "javascript:(function() { "+
				"var temp = document.getElementById('fuckyouall').getElementsByTagName('h1')[0];" +
				"temp.innerText=\"示例商城\";" +
				"})()";
	}
	public String hideNodeByJs2(){
		return "javascript:(function() { "+
				"var temp = document.querySelector('.fixedNavBut');" +
				"temp.style.display=\"none\";" +
				"})()";
	}
	public String hideNodeByJs3(){
		return "javascript:(function() { "+
				"var temp = document.getElementById('row_25');" +
				"temp.style.display=\"none\";" +
				"})()";
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On these shop pages Back closes the activity at once instead of walking history; the
			// match is exact, so the same page with a different query string falls through.
			if(url.equals("http://shop.example/")
					||url.equals("http://shop.example/Product/index.html")
					||url.equals("http://shop.example/News/index.html")
					||url.equals("http://shop.example/Shop/index.html?areaid=220&cateid=0&orderby=default&key=&p=1")
					||url.equals("http://shop.example/Index/needlogin.html")
					||url.equals("http://shop.example/User/index.html")
					){
				this.finish();
				return true;
			}else{
			if (webView.canGoBack()) {
				webView.goBack();//返回上一页面
			} else {
				// With no history left the activity finishes, and returning false lets the key
				// event continue to default handling.
				finish();
				return false;
			}
			return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * title becomes the source of a RegExp with the global and multiline flags, so it is read as a
	 * pattern; neither argument is escaped before being spliced into the script. Rewriting the
	 * body's innerHTML rebuilds every node in the body.
	 */
	public  String getReplaceAllInnerHTML(String title, String newTitle) {
        String js="javascript:(function() { var nodeTemp = document.body;"+
                  "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");"+
                  "})()";
        return js;
      }

}
