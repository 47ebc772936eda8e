/*
 * Plays a video page full-screen in a single WebView laid over the activity, reached through a
 * lazily created shared instance. init must run first: it records the screen size in
 * density-independent units, builds the hidden WebView and installs a client that blocks every URL
 * outside a short allow list and turns two callback URLs into dialogs. setUrl supplies a format
 * string, and loadWeb fills it with the screen size and a video id. The view is then shown when a
 * mobile or Wi-Fi network is connected, and an error dialog appears otherwise. The dialogs either
 * reload the same id or hide the view and blank its page.
 */
package com.galridex.gameengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewTube
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static WebViewTube	_instance = null;
	private Activity myMainActivity;
	/**
	 * Null until init runs, and isVisible and hide read it directly.
	 */
	public WebView myWebView;
	
	
	private int _screenWidth;
	private int _screenHeight;
	
	/**
	 * Format string applied to width, height and id in that order. For example, w=%d&h=%d&v=%d
	 * with a 360 x 640 screen and id 7 becomes w=360&h=640&v=7. setUrl must be called before
	 * loadWeb, because String.format throws on a null format.
	 */
	String _url;
	private int _vid;
	
	protected WebViewTube() {
	}
	
	public static WebViewTube getInstance() {
		if(_instance == null) {
			_instance = new WebViewTube();
		}
		return _instance;
	}
	
	public void init(Activity pActivity) {
		myMainActivity = pActivity;
		
		DisplayMetrics m_displaymetrics = new DisplayMetrics();
		myMainActivity.getWindowManager().getDefaultDisplay().getMetrics(m_displaymetrics);
		// Pixels divided by density give dp, so 1080 pixels at density 3.0 give 360.
		_screenWidth = (int)(m_displaymetrics.widthPixels / m_displaymetrics.density);
		_screenHeight = (int)(m_displaymetrics.heightPixels / m_displaymetrics.density);
		
		myWebView = new WebView(pActivity);
		myWebView.setWebChromeClient(new WebChromeClient(){
		});
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setLoadsImagesAutomatically(true);
		
		// The setter exists only from API 17, so older versions keep the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// allow media playback without a user gesture
			myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false); 
	    }
		
		// Stays hidden until loadPhp shows it.
		myWebView.setVisibility(View.INVISIBLE);
		myWebView.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// A URL matching none of these five substrings is stopped and consumed below, so
				// the view never navigates away from the player pages.
				if( url.contains("youtube.com/embed") || url.contains("video.example") || url.contains("about:blank") ||
						url.contains("callback:playererror") || url.contains("callback:playerended") )
				{
					// The two callback URLs are never loaded: each opens its dialog and returns
					// true.
					if( url.contains("callback:playererror") ) {
						showFailDialog();
					    view.stopLoading();
					    return true;
					}
					else if ( url.contains("callback:playerended") ) {
						Log.i("Unity", "WebViewTube callback:playerended");
						showEndedDialog();
					    view.stopLoading();
					    return true;
					}
				}
				else {
					view.stopLoading();
					return true;
				}
			    // Other allowed URLs, such as embed pages or about:blank, return false so the
			    // WebView loads them itself.
			    return false;
			}
		});
	}
	
	/**
	 * Attaches v over the activity only while it has no parent. Repeated loadPhp calls therefore
	 * reuse the attached WebView instead of adding it twice, which Android rejects with
	 * IllegalStateException.
	 */
	public void addView(View v) {
		if( v.getParent() == null ) {
			myMainActivity.addContentView(v, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	public void hide() {
		myMainActivity.runOnUiThread(new Runnable(){
			public void run() {
				myWebView.setVisibility(View.INVISIBLE);
				// Replaces the video page with an empty one, so it is not left loaded behind the
				// hidden view.
				myWebView.loadUrl("about:blank");
			}
		});
	}
	
	public void setUrl( String pUrl ) {
	    _url = pUrl;
	}
	
	public void loadWeb(int pVid) {
		// The id is kept so that the retry and replay buttons reload the same video.
		_vid = pVid;
		loadPhp();
	}
	
	
	private void loadPhp() {
		// The network check and the formatting run on the caller's thread, and only the view
		// changes are posted to the UI thread.
		if(isNetworkOnline()) {

			final String url = String.format( _url, _screenWidth, _screenHeight, _vid );
			myMainActivity.runOnUiThread(new Runnable(){
				public void run() {
					try {
						// Attaches the WebView on the first load only, because later calls find it
						// already parented.
						addView(myWebView);
						myWebView.requestLayout();
						myWebView.loadUrl(url);
						myWebView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			showErrorDialog();
		}
	}
	
	public boolean isVisible() {
		return myWebView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Both buttons close the dialog. Retry calls loadPhp again, which rechecks the network and can
	 * reopen this dialog if the device is still offline.
	 */
	private void showErrorDialog(){
		myMainActivity.runOnUiThread(new Runnable(){
	        public void run() {
				// Get local language
	        	boolean isJpLocale = Resources.getSystem().getConfiguration().locale.toString().contains("ja" );
				
				String title = "Connection error";
				String message = "Please check the internet connection and retry.";
				String yes = "Retry";
				String no = "Cancel";
				
				// Matches any system locale string containing ja, such as ja_JP.
				if( isJpLocale ) {
					title = "インターネット接続エラー";
					message = "インターネット接続を確認して下さい";
					yes = "リトライ";
					no = "キャンセル";
				}
				
	            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(myMainActivity);
	            alertBuilder.setTitle(title);
	            alertBuilder.setMessage(message);
	            
	            alertBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int which){
	                	loadPhp();
	                }
	            });
	
	            alertBuilder.setNegativeButton(no, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                    dialog.cancel();
	                }
	            });
	
	            AlertDialog alert = alertBuilder.create();
	            alert.show();
	        }
		});
	}
	
	/**
	 * Shown for the playererror callback. Retry reloads the same formatted URL with the stored id,
	 * while Cancel leaves the view as it is.
	 */
	private void showFailDialog(){
		myMainActivity.runOnUiThread(new Runnable(){
	        public void run() {

				// Get local language
	        	boolean isJpLocale = Resources.getSystem().getConfiguration().locale.toString().contains("ja" );
				
				String title = "Video failed to load";
				String message = "Please check the internet connection and retry later.";
				String yes = "Retry";
				String no = "Cancel";
				
				if( isJpLocale ) {
					title = "動画の取得に失敗しました。";
					message = "通信環境をご確認の上、時間を置いて再度お試し下さい。";
					yes = "リトライ";
					no = "キャンセル";
				}
				
	            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(myMainActivity);
	            alertBuilder.setTitle(title);
	            alertBuilder.setMessage(message);
	            
	            alertBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int which){
	                	loadPhp();
	                }
	            });
	
	            alertBuilder.setNegativeButton(no, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                    dialog.cancel();
	                }
	            });
	
	            AlertDialog alert = alertBuilder.create();
	            alert.show();
	        }
		});
	}
	
	/**
	 * Shown for the playerended callback and not cancelable, so the user must choose. Replay
	 * reloads the same id, and Back to game hides the view and blanks its page.
	 */
	private void showEndedDialog(){
		myMainActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	// Get local language
	        	boolean isJpLocale = Resources.getSystem().getConfiguration().locale.toString().contains("ja" );
	        	
	        	String message = "Do you want to watch again?";
	        	String yes = "Replay";
	        	String no = "Back to game";
	        	
	        	if( isJpLocale ) {
	        		message = "もう一度見ますか？";
	        		yes = "はい";
	        		no = "アプリに戻る";
	        	}
	        	
	            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(myMainActivity);
	            alertBuilder.setTitle("");
	            alertBuilder.setMessage(message);
	            alertBuilder.setCancelable(false);
	            
	            alertBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int which){
	                	loadPhp();
	                	dialog.dismiss();
	                }
	            });
	
	            alertBuilder.setNegativeButton(no, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                	hide();
	                	dialog.cancel();
	                }
	            });
	
	            AlertDialog alert = alertBuilder.create();
	            alert.show();
	        }
		});
	}
	
	/**
	 * Not cancelable. Yes hides the player and blanks its page, while No only closes the dialog
	 * and leaves the video showing.
	 */
	public void showCloseDialog(){
		myMainActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	// Get local language
	        	boolean isJpLocale = Resources.getSystem().getConfiguration().locale.toString().contains("ja" );
	        	
	        	String message = "Back to game?";
	        	String yes = "Yes";
	        	String no = "No";
	        	
	        	if( isJpLocale ) {
	        		message = "アプリに戻る？";
	        		yes = "はい";
	        		no = "いいえ";
	        	}
	        	
	            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(myMainActivity);
	            alertBuilder.setTitle("");
	            alertBuilder.setMessage(message);
	            alertBuilder.setCancelable(false);
	            
	            alertBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int which){
	                	hide();
	                	dialog.cancel();
	                }
	            });
	
	            alertBuilder.setNegativeButton(no, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                	dialog.dismiss();
	                }
	            });
	
	            AlertDialog alert = alertBuilder.create();
	            alert.show();
	        }
		});
	}

	/**
	 * Checks mobile first, then Wi-Fi, and counts only the CONNECTED state, so a connecting
	 * network or any other network type gives false. Any exception, including a null activity
	 * before init, also gives false.
	 */
	public boolean isNetworkOnline() {
	    boolean status=false;
	    try{
	        ConnectivityManager cm = (ConnectivityManager) myMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        
	        if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
	            status= true;
	        } else {
	            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
	                status= true;
	        }
	    }catch(Exception e){
	        e.printStackTrace();  
	        return false;
	    }
	    return status;

	}
}
