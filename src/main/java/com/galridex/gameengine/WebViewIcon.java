/*
 * Shows a WebView banner at a chosen gravity that loads one fixed ad page, tagged with the app's
 * package name and a language flag, and sends any link it follows to an outside activity. init
 * must run before the other methods: it measures the display, sizes the banner, loads the page,
 * wraps this view in a full-screen FrameLayout over the activity content and installs the link
 * client. The constructor records the newest instance for getInstance, and show, hide and
 * setGravity post their work to the UI thread.
 */
package com.galridex.gameengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewIcon extends WebView
{
	private static WebViewIcon	_instance = null;
	private Activity myMainActivity;
	private FrameLayout myIconLayout;
	private int myGravity;
	private boolean myLoadedFlag = false;
	private static DisplayMetrics m_displaymetrics = new DisplayMetrics();
	private static int myflParamsWidth;
	private static int myflParamsHeight;
	
	public WebViewIcon(Context context) 
	{
		super(context);
		_instance = this;
	}
	
	public static WebViewIcon getInstance() {
		return _instance;
	}
	
	public void init(Activity mainActivity, int gravity) {
		myMainActivity = mainActivity;
		
		myMainActivity.getWindowManager().getDefaultDisplay().getMetrics(m_displaymetrics);
		
		myflParamsWidth = LayoutParams.WRAP_CONTENT;
		// Height scales 110 against a 1136 reference height: heightPixels 1920 gives 110 * 1920 /
		// 1136 = 185.9, which is truncated to 185 pixels.
		myflParamsHeight = (int) (110.0f * m_displaymetrics.heightPixels / 1136.0f);
		
		myGravity = gravity;
		
		getSettings().setJavaScriptEnabled(true);
		
		try {
			// A locale string such as ja_JP selects l=ja, and every other locale gets l=en.
			String lang = Locale.getDefault().toString();
			String url = "https://ads.example/ad/android/house_top/?pn="+URLEncoder.encode(myMainActivity.getPackageName(), "UTF-8");
			if( lang.startsWith("ja") ) {
				url += "&l=ja";
			}
			else {
				url += "&l=en";
			}
			loadUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// This must come after the size and gravity fields are set, because the addView override
		// reads them to build the holder.
		addView(this);
		setVisibility(View.INVISIBLE);
		
		myLoadedFlag = true;
		setWebViewClient(new WebViewClient() {

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
		    	myMainActivity.runOnUiThread(new Runnable(){
					public void run() {
						Intent i = new Intent(Intent.ACTION_VIEW);
				    	i.setData(Uri.parse(url));
				    	i.addCategory(Intent.CATEGORY_BROWSABLE);
				    	try {
				    		myMainActivity.startActivity(i);
				    	} catch (ActivityNotFoundException e) {
				    		e.printStackTrace();
				    	}
					}
		    	});
		    	// Returning true stops the WebView from following the link itself. The URL goes to
		    	// an ACTION_VIEW intent instead, and a missing handler is only logged.
		    	return true;
		    }
		    
		    @Override
		     public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        // Any page start outside the fixed ad address is stopped and handed to an outside
		        // activity, so only the ad page itself renders in the banner.
		        if (!url.contains("https://ads.example/ad/android/house_top/?pn=")) {
		            view.stopLoading();
		            
		            myMainActivity.runOnUiThread(new Runnable(){
						public void run() {
							Intent i = new Intent(Intent.ACTION_VIEW);
					    	i.setData(Uri.parse(url));
					    	i.addCategory(Intent.CATEGORY_BROWSABLE);
					    	try {
					    		myMainActivity.startActivity(i);
					    	} catch (ActivityNotFoundException e) {
					    		e.printStackTrace();
					    	}
						}
			    	});
		        }
		    }
		});
	}
	
	/**
	 * Acts only when v has no parent, so a repeat call with an attached view does nothing. It
	 * places v in a new full-screen holder at the stored size, using myGravity plus horizontal
	 * centering, and adds that holder over the activity content.
	 */
	@Override
	public void addView(View v) {
		if( v.getParent() == null ) {
			myIconLayout = new FrameLayout(myMainActivity);
			FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			fParams.gravity = myGravity;
			myIconLayout.setLayoutParams(fParams);
			FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(myflParamsWidth, myflParamsHeight);
			tParams.gravity = myGravity | Gravity.CENTER_HORIZONTAL;
			myIconLayout.addView(v, tParams);
			
			myMainActivity.addContentView(myIconLayout, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	public void setGravity( int g ) {
		myGravity = g;
		
		setGravity();
	}
	
	public void setGravity( ) {
		myMainActivity.runOnUiThread(new Runnable(){
			public void run() {
				// update layout
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				fParams.gravity = myGravity;
				myIconLayout.setLayoutParams(fParams);
				FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(myflParamsWidth, myflParamsHeight);
				tParams.gravity = myGravity | Gravity.CENTER_HORIZONTAL;
				// Removing and re-adding the view applies the new params. myIconLayout is null
				// unless init has already built the holder.
				myIconLayout.removeView(WebViewIcon.this);
				myIconLayout.addView(WebViewIcon.this, tParams);
				myIconLayout.requestLayout();
			}
		});
	}
	
	public void show() {
		myMainActivity.runOnUiThread(new Runnable(){
			public void run() {
				try {
					// init sets the flag before it returns, so after init the loop body is
					// skipped.
					while( !myLoadedFlag ) {
						this.wait(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myIconLayout.requestLayout();
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hide() {
		myMainActivity.runOnUiThread(new Runnable(){
			public void run() {
				setVisibility(View.INVISIBLE);
			}
		});
	}
}
