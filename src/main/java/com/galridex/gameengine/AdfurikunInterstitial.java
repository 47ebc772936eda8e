/*
 * Wraps the Adfurikun SDK's interstitial ad in a lazily created singleton. create stores the
 * activity and ad ID and registers the ad setting on the UI thread. show registers the same
 * setting again and displays the ad with a fresh listener, which logs the SDK's callbacks and, on
 * a skip, finalizes all interstitials.
 */
package com.galridex.gameengine;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;

public class AdfurikunInterstitial
{
	/**
	 * Static and read by show, so create must run first or show throws on a null activity.
	 */
	public static Activity _activity;
	private static AdfurikunInterstitial _instance = null;
	private String LOG_TAG = "AdfurikunPopView";
	public String _adfuriID;

	SampleAdListener _listener = new SampleAdListener();	
	
	//CONSTRUCTOR
	protected AdfurikunInterstitial()
	{
		
	}
	
	public static AdfurikunInterstitial getInstance()
	{
		if ( _instance == null )
			_instance = new AdfurikunInterstitial();
		return _instance;
	}
	
	public void create(Activity pActivity, String pId)
	{
		_activity = pActivity;
		_adfuriID = pId;
		Log.v("scaleX", "adding=");
		
		DisplayMetrics m_displaymetrics = new DisplayMetrics();
		pActivity.getWindowManager().getDefaultDisplay().getMetrics(m_displaymetrics);
		// Ratio of the screen to a 640 by 960 layout; for example a 1080-pixel-wide screen gives
		// 1080 / 640 = 1.6875.
		float scalePosX = (float)m_displaymetrics.widthPixels / 640;
		float scalePosY = (float)m_displaymetrics.heightPixels / 960;
		
		Log.v("width", "width=" + m_displaymetrics.widthPixels);
		Log.v("width", "height=" + m_displaymetrics.heightPixels);
		
		Log.v("scaleX", "scaleX=" + scalePosX);
		Log.v("scaleX", "scaleY=" + scalePosY);
		
		// The SDK call is posted to the UI thread, so create may be called from any thread and
		// returns before the registration happens.
		pActivity.runOnUiThread(new Runnable() {
            public void run()
            {	
            	Log.v("scaleX", "AdfurikunIntersAd=");
            	AdfurikunIntersAd.addIntersAdSetting(_activity, _adfuriID, "", 1, 10000, "", "");
            	Log.v("scaleX", "addddddd=" + _adfuriID);
            }
		});
	}
	
	public void show()
	{
		_activity.runOnUiThread(new Runnable() {
            public void run()
            {	
            	AdfurikunIntersAd.addIntersAdSetting(_activity, _adfuriID, "", 1, 10000, "", "");
                AdfurikunIntersAd.showIntersAd(_activity, 1, new SampleAdListener());
            }
		});
	}	
	
	class SampleAdListener implements OnAdfurikunIntersAdFinishListener {

		/**
		 * ビデオまたは動画の再生終了/クローズ時
		 */
        public void onAdfurikunIntersAdClose(int arg0) 
        {
			Log.v(LOG_TAG, "Close: " + arg0);
		}
        
        public void onAdfurikunIntersAdCustomClose(int arg0) 
        {
			Log.v(LOG_TAG, "AdCustomClose: " + arg0);
		}
        
        /**
         * 広告読み込み失敗時
         */
		public void onAdfurikunIntersAdError(int arg0, int arg1) 
		{
			Log.v(LOG_TAG, "IntersAdError: " + arg0 + "   arg1: " + arg1);
		}

		public void onAdfurikunIntersAdMaxEnd(int arg0)
		{
			Log.v(LOG_TAG, "MaxEnd: " + arg0);
		}

		/**
		 * Besides logging, a skip finalizes every interstitial through the SDK; the other
		 * callbacks only log.
		 */
		public void onAdfurikunIntersAdSkip(int arg0)
		{
			Log.v(LOG_TAG, "Skip: " + arg0);
			AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
		}
	}	
	
	
}
