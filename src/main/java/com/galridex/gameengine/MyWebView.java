/*
 * Holds a hidden, JavaScript-enabled WebView that is laid over the activity's content and shown or
 * hidden by visibility instead of being removed. Construction registers the object as the static
 * instance, and init must run on the UI thread before any other method, because they all use the
 * view it creates. preLoadUrl, addView and the getters run on the caller's thread; the other
 * methods post their work to the UI thread.
 */
package com.galridex.gameengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class MyWebView 
{
	private static MyWebView _instance = null;
	/**
	 * Null until a MyWebView has been constructed; each later construction replaces it.
	 */
	public static MyWebView getInstance() { return _instance; }
	
	private Activity myMainActivity;
	public WebView myWebView;	
	/**
	 * Cached from the WebView at each page start and finish, so canGoBack can answer from any
	 * thread without touching the view.
	 */
	private boolean myCanGoBackFlag = false;
	private boolean _preLoaded;

	public MyWebView(Context context)
	{
		_instance = this;
	}



	public void init(Activity activity)
	{
		myMainActivity = activity;
		myWebView = new WebView(activity);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setVisibility(View.INVISIBLE);
		
		myWebView.setWebViewClient(new WebViewClient() {
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        	boolean retValue = false;
	        	// Store links are handed to an external app and not loaded here; every other URL
	        	// loads in place.
	        	if (url.contains("play.google.com/store"))
    			{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					myMainActivity.startActivity(i);
					
					retValue = true;
    			}
	            return retValue;
	        }
	        
	        public void onPageStarted(WebView view, String url, Bitmap favicon)
	        {              
	        	myCanGoBackFlag = myWebView.canGoBack();
	        }  
	        
	        public void onPageFinished(WebView view, String url)
	        {                 
	        	myCanGoBackFlag = myWebView.canGoBack();
	        }  	        
		});
		
		_preLoaded = false;
	}
	
	public void addView(View v)
	{
		// A view that already has a parent cannot be added again, so repeated openUrl or
		// preLoadUrl calls add it only once.
		if (v.getParent() == null)
			myMainActivity.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	public void removeView()
	{
		myMainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {	               
                 // Hides without detaching, so the loaded page and its history stay for
                 // showPreLoadedUrl or a later openUrl.
                 myWebView.setVisibility(View.INVISIBLE);
            }
		});
	}
	
	public void openUrl(final String url)
	{
		// Cleared at once on the caller's thread, before the posted load runs.
		_preLoaded = false;
		myMainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	try
            	{
            		addView(myWebView);
 					
 					myWebView.requestLayout();
 					myWebView.loadUrl(url);			
 					myWebView.setVisibility(View.VISIBLE);
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
		});
	}
	
	public void preLoadUrl(String pUrl)
	{
		myWebView.requestLayout();
		myWebView.loadUrl(pUrl);
		addView(myWebView);
		// Set as soon as loading starts, not when the page finishes; the view stays invisible
		// until showPreLoadedUrl.
		_preLoaded = true;
	}
	
	public boolean isUrlPreloaded()
	{
		return _preLoaded;
	}
	
	public void showPreLoadedUrl()
	{		
		myMainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	try
            	{
            		myWebView.requestLayout();			
                    myWebView.setVisibility(View.VISIBLE);
                    myWebView.requestFocus();
                    // Raises the view above any content views added after it.
                    myWebView.bringToFront();
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
		});
	}

	public boolean isVisible()
	{
		return (myWebView.getVisibility() == View.VISIBLE);
	}
	
	public boolean canGoBack()
	{
		return myCanGoBackFlag;
	}
	
	public void goBack()
	{
		myMainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	try
            	{
            		myWebView.goBack();
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
		});	
	}

}
