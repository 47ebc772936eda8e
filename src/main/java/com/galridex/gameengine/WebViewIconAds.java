/*
 * Shows a bottom-centered WebView ad whose pixel size is scaled from a reference screen to the
 * real display. init must run first: it computes the size, loads the given URL, wraps this view in
 * a full-screen FrameLayout over the activity content and leaves it hidden. After that, show, hide
 * and setPosition post their work to the UI thread. The constructor records the newest instance
 * for getInstance.
 */
package com.galridex.gameengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewIconAds extends WebView
{
	private static WebViewIconAds	_instance = null;
	private Activity myMainActivity;
	private FrameLayout myIconLayout;
	private float _refScreenWidth;
	private float _refScreenHeight;
	private float _screenWidth;
	private float _screenHeight;
	private float _refAdsWidth;
	private float _refAdsHeight;
	private float _adsWidth;
	private float _adsHeight;
	private boolean myLoadedFlag = false;

	public WebViewIconAds(Context context) 
	{
		super(context);
		_instance = this;
	}
	
	public static WebViewIconAds getInstance() {
		return _instance;
	}
	
	public void init(Activity mainActivity, String pUrl, float pAdsWidth, float pAdsHeight, float pScreenWidth, float pScreenHeight ) {
		myMainActivity = mainActivity;
		
		DisplayMetrics m_displaymetrics = new DisplayMetrics();
		myMainActivity.getWindowManager().getDefaultDisplay().getMetrics(m_displaymetrics);
		
		_refScreenWidth = pScreenWidth;
		_refScreenHeight = pScreenHeight;
		
		_screenWidth = m_displaymetrics.widthPixels;
		_screenHeight = m_displaymetrics.heightPixels;
		
		_refAdsWidth = pAdsWidth;
		_refAdsHeight = pAdsHeight;
		// The reference ad size is taken relative to half the reference screen. An ad width of 320
		// on a 640 reference width with a 1080-pixel display gives 320 / 320 * 1080 = 1080, and a
		// zero reference dimension gives Infinity.
		_adsWidth  = _refAdsWidth / (_refScreenWidth / 2.0f)  * _screenWidth;
		_adsHeight = _refAdsHeight / (_refScreenHeight / 2.0f) * _screenHeight;
		
		getSettings().setJavaScriptEnabled(true);
		
		loadUrl(pUrl);
		
		// Sizes must be computed before this call, because the addView override reads them.
		addView(this);
		setVisibility(View.INVISIBLE);
		
		myLoadedFlag = true;
	}
	
	@Override
	public void addView(View v) {
		if( v.getParent() == null ) {
			myIconLayout = new FrameLayout(myMainActivity);
			FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			fParams.gravity = Gravity.BOTTOM;
			myIconLayout.setLayoutParams(fParams);
			// Float sizes are truncated here, so an ad height of 50 on a 1136 reference with a
			// 1920-pixel display gives 169.01, which becomes 169 pixels.
			FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams( (int)_adsWidth, (int)_adsHeight );
			tParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			myIconLayout.addView(v, tParams);
			
			myMainActivity.addContentView(myIconLayout, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Rebuilds the same bottom-centered params from the stored size and re-adds this view on the
	 * UI thread.
	 */
	public void setPosition( float pX, float pY ) {
		myMainActivity.runOnUiThread(new Runnable(){
			public void run() {
				// update layout
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				fParams.gravity = Gravity.BOTTOM;
				myIconLayout.setLayoutParams(fParams);
				FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(  (int)_adsWidth, (int)_adsHeight );
				tParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				myIconLayout.removeView(WebViewIconAds.this);
				myIconLayout.addView(WebViewIconAds.this, tParams);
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
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hide() {
		myMainActivity.runOnUiThread(new Runnable(){
			public void run() {
				// Hides the view without unloading it, so show can reveal the same page again.
				setVisibility(View.INVISIBLE);
			}
		});
	}
}
