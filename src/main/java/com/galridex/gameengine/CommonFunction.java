/*
 * Static bridge from the game engine to Android services: sharing text and images through send
 * intents, package queries, the store page, an in-app web view, several web-view overlays and an
 * interstitial ad. Everything works through the one Context saved by init, and most calls cast it
 * to Activity, so init must receive an Activity before anything else. Share methods read the
 * fields set by setGameShareInfo and record a started share in myIsGameShared, which the caller
 * polls and resets. UI work is posted with runOnUiThread, so those calls return before the work
 * runs.
 */
package com.galridex.gameengine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class CommonFunction 
{
	private static int myTestInt = 0;
	public static int getTestInt()
	{
		// Post-increment, so successive calls return 0, then 1, 2 and so on across the whole
		// process.
		return myTestInt++;
	}
	
	/**
	 * Set only by init; every method dereferences it, so any call before init throws a
	 * NullPointerException.
	 */
	static Context myContext;
	/**
	 * True once a share activity has been started; cleared by initGameShare, resetGameShared and
	 * the store fallback of the app-specific shares.
	 */
	static boolean myIsGameShared;
	static String myGameShareTitle;
	static String myGameShareDesc;
	static String myGameShareUrl;
	static String myGameShareImage;
	
	public static void init(Context c)
	{
		myContext = c;
	}
	
	public static String getBundleIdentifier()
	{
		return myContext.getPackageName();
	}
	
	public static String getBundleVersion()
	{
		String packageVersion = "";
		try 
		{
			packageVersion = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionName;
		} 
		catch (Exception e) 
		{
			// A failed package lookup is swallowed, so the method returns the empty string instead
			// of throwing.
			e.getMessage();
		}
		return packageVersion;
	}
	
	public static boolean isAppInstalled(String appName)
	{
		boolean found = false;
		List<PackageInfo> packs = myContext.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) 
		{
		    PackageInfo p = packs.get(i);
		    // Exact match on the package name, unlike the substring test in findAppsClient; the
		    // loop stops at the first hit.
		    if (p.packageName.compareTo(appName) == 0)
		    {
		    	found = true;
		    	break;
		    }
		}
		
		return found;
	}
	
	public static void rateApp()
	{
		// Opens the store listing for this app's own package in whatever app handles the view
		// intent.
		myContext.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", myContext.getPackageName()))));
	}
	
	/////////////
	public static void initGameShare()
	{
		myIsGameShared = false;		
	}
	
	/////////////
	public static void setGameShareInfo(String title, String desc, String url, String image)
	{
		myGameShareTitle = title;
		myGameShareDesc = desc;
		myGameShareUrl = url;
		myGameShareImage = image;
	}
	
	/////////////
	public static void showGameShare()
	{
		try
		{
			Intent share = new Intent(Intent.ACTION_SEND); 
	        share.setType("text/plain"); 
	        // The text is the description, a space, then the URL; a null field appears as the word
	        // null.
	        share.putExtra(Intent.EXTRA_TEXT, myGameShareDesc + " " + myGameShareUrl);
	        if (myGameShareImage != null && !myGameShareImage.trim().equals(""))
	        {
	        	// Only in local storage
	        	File f = getImageFile(myGameShareImage);
		        // getImageFile returns null when the name is neither a decodable local file nor a
		        // readable asset, and that case treats the name as a web URL.
		        if (f != null)
		        {
		        	Uri uri = Uri.fromFile(f);
		        	share.putExtra(Intent.EXTRA_STREAM, uri);
		        }
		        // URL
		        else
		        {
		        	// The download runs on the calling thread; on the main thread the platform
		        	// throws, and the catch below then ends the share.
		        	URL imageUrl = new URL(myGameShareImage);
		        	HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();  
		            conn.setDoInput(true);
		            conn.connect();
		            
		            InputStream is = conn.getInputStream();
		            Bitmap immutableBpm = BitmapFactory.decodeStream(is);
		            is.close();
		            conn.disconnect();
		            // decodeStream yields null for a response that is not an image, so copy throws
		            // here and the share is skipped.
		            Bitmap mutableBitmap = immutableBpm.copy(Bitmap.Config.ARGB_8888, true);
		            View v = new View(myContext);
		            v.draw(new Canvas(mutableBitmap));
		        
		        
		            // Inserting into the media store yields a content URI that the receiving app
		            // can open.
		            String path = MediaStore.Images.Media.insertImage(myContext.getContentResolver(), mutableBitmap, "Nur", null);
		            Uri uri = Uri.parse(path);
		            share.putExtra(Intent.EXTRA_STREAM, uri);
		        	
		        }
	        }
			myContext.startActivity(Intent.createChooser(share, myGameShareTitle));
			// Set once the chooser has been started, not when the user picks a target or finishes
			// sharing.
			myIsGameShared = true;
		}catch (Exception e)  
		{
			// Any failure is only printed; myIsGameShared keeps its previous value.
			e.printStackTrace();
		}
	}
	
	/////////////
	public static void showGameShareMail()
	{
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType("image/*");
		PackageManager pm = myContext.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
		// Handlers of an image send intent are scanned for one whose activity class name contains
		// the substring; if none matches, nothing is launched and the flag is unchanged.
		for (final ResolveInfo app : activityList) 
		{
			if ((app.activityInfo.name).contains("android.gm")) 
			{
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				share.setComponent(name);
				share.addCategory(Intent.CATEGORY_LAUNCHER);
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);    		
				share.putExtra(Intent.EXTRA_TEXT, myGameShareDesc + " " + myGameShareUrl);
				
				// Only a local file or asset is attached; a name that resolves to neither sends
				// text alone.
				if (myGameShareImage != null && !myGameShareImage.trim().equals(""))
		        {
		        	// Only in local storage
		        	File f = getImageFile(myGameShareImage);
			        if (f != null)
			        {
			        	Uri uri = Uri.fromFile(f);
			        	share.putExtra(Intent.EXTRA_STREAM, uri);
			        }
		        }
				
				// Launched directly at the matched component, without a chooser.
				myContext.startActivity(share);
				myIsGameShared = true;
				break;
			}
		}
	}
	
	/////////////
	public static void showGameShareTwitter()
	{
		try
		{
			String[] strTwitterApps = 
				{"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"}; // Known twitter clients, in order of preference
	
				String shareType = "image/*";
				if (myGameShareImage == null || myGameShareImage.trim().equals(""))
					shareType = "text/plain";
				Intent share = findAppsClient(strTwitterApps, shareType);
				// No listed client is installed: open the market page of the first, preferred
				// package and record the share as not done.
				if (share == null)
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
		            i.setData(Uri.parse("market://details?id=" + strTwitterApps[0]));
					myContext.startActivity(i);
					myIsGameShared = false;
				}
				else
				{
	                share.addCategory(Intent.CATEGORY_LAUNCHER);
	                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);    		

					share.putExtra(Intent.EXTRA_TEXT, myGameShareDesc + " " + myGameShareUrl);
	        
					if (myGameShareImage != null && !myGameShareImage.trim().equals(""))
			        {
			        	// Only in local storage
			        	File f = getImageFile(myGameShareImage);
				        if (f != null)
				        {
				        	Log.i("Unity - CommonFunction", "share twitter noonononoooooooo");
				        	Uri uri = Uri.fromFile(f);
				        	share.putExtra(Intent.EXTRA_STREAM, uri);
				        }
				        // URL
				        else
				        {
				        	// Same download path as showGameShare, also run on the calling thread.
				        	Log.i("Unity - CommonFunction", "share twitter url to image");
				        	URL imageUrl = new URL(myGameShareImage);
				        	HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();  
				            conn.setDoInput(true);
				            conn.connect();
				            
				            InputStream is = conn.getInputStream();
				            Bitmap immutableBpm = BitmapFactory.decodeStream(is);
				            is.close();
				            conn.disconnect();
				            Bitmap mutableBitmap = immutableBpm.copy(Bitmap.Config.ARGB_8888, true);
				            View v = new View(myContext);
				            v.draw(new Canvas(mutableBitmap));
				            String path = MediaStore.Images.Media.insertImage(myContext.getContentResolver(), mutableBitmap, "Nur", null);
				            Uri uri = Uri.parse(path);
				            share.putExtra(Intent.EXTRA_STREAM, uri);
				        }
			        }
					myContext.startActivity(share);
					myIsGameShared = true;
				}
		} catch (Exception e)  
		{
			e.printStackTrace();
		}
	}
	 
	/////////////
	public static void showGameShareLine()
	{
		try
		{
			String[] strLineApps = {"jp.naver.line.android"};		
			String shareType = "image/*";
			if (myGameShareImage == null || myGameShareImage.trim().equals(""))
				shareType = "text/plain";
			Intent share = findAppsClient(strLineApps, shareType);
			if (share == null)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse("market://details?id=" + strLineApps[0]));
				myContext.startActivity(i);
				
				myIsGameShared = false;
			}
			else
			{
				// Restricts the intent to that package on top of the component set by
				// findAppsClient.
				share.setPackage(strLineApps[0]); 
				share.putExtra(Intent.EXTRA_TEXT, myGameShareDesc + " " + myGameShareUrl);
        
		        // Only a local file or asset is attached; unlike the other app share, a name that
		        // resolves to neither is not downloaded.
		        if (myGameShareImage != null && !myGameShareImage.trim().equals(""))
		        {
		        	// Only in local storage
		        	File f = CommonFunction.getImageFile(myGameShareImage);
		            if(f != null) 
		            {
		                Uri uri = Uri.fromFile(f);
		                share.putExtra(Intent.EXTRA_STREAM, uri);
		            }
		        }

				myContext.startActivity(Intent.createChooser(share, myGameShareTitle));
				myIsGameShared = true;
			}
			
		} catch (Exception e)  
		{
			e.printStackTrace();
		}		
	}
	 
	 /**
	  * The caller polls this after a share call and clears it with resetGameShared.
	  */
	 public static boolean isGameShared()
	 {
		 return myIsGameShared;
	 }
	 
	 public static void resetGameShared()
	 {
		 myIsGameShared = false;
	 }
	 
	 // Returns a SEND intent aimed at the first installed app from the list, or null
	 public static Intent findAppsClient(String[] strApps, String shareType)
	 {
	     // Priority comes from the outer loop over strApps. The match is a substring test on the
	     // package name.
	     Intent share = new Intent();
	     share.setAction(Intent.ACTION_SEND);
	     share.setType(shareType);
	     
	     // Throws ClassCastException if init received a context that is not an Activity.
	     Activity a = (Activity)myContext;
	     PackageManager pm = a.getPackageManager();
	     
	     List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
	     for (int i = 0; i <strApps.length; i++)
	     { 
	         for (final ResolveInfo app : activityList)
	         { 
	             // Because the test is a substring one, a list entry also matches any longer
	             // package name that contains it, and the first such activity in the query result
	             // is used.
	             if ((app.activityInfo.packageName).contains(strApps[i])) 
	             { 
	                 final ActivityInfo activity = app.activityInfo;
	                 final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
	                 share.setComponent(name);
	                 return share;
	             } 
	         } 
	     } 
	     
	     return null;
	 }	
	
	////////////
	public static File getImageFile(String imageName)
	{
		// Try the name as a local image path first, then as an asset
		
		Log.i("Commonfunction", imageName);
		
		// saveLocalImageToJPEG returns null when the name does not decode as an image file, which
		// sends the lookup on to the assets.
		File f = saveLocalImageToJPEG(imageName);
		
		if (f == null)		
			f = getImageFileFromAssets(imageName);
		
		return f;
	}
	
	public static File saveLocalImageToJPEG(String imageName)
	{
		// decodeFile returns null for a missing or undecodable path, so the method returns null
		// early.
		Bitmap bm = BitmapFactory.decodeFile(imageName);
		File file = null;
		if (bm == null)
			return file;
		
		// Rescales to 1024 density-independent pixels of height, keeping the aspect ratio, before
		// re-encoding as JPEG at quality 85.
		Bitmap bmResized = scaleDownBitmap(bm, 1024, myContext);
		// Copies go to a folder named after the package under external storage and keep only the
		// source's file name, so two sources with the same name overwrite each other.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ myContext.getPackageName();
	    String filename = new File(imageName).getName();
	    
		File dir = new File(path);
	    if(!dir.exists())
	        dir.mkdirs();
	  
	    file = new File(dir, filename);
	  
	    try 
	    {
	        FileOutputStream fOut = new FileOutputStream(file);
	        bmResized.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
	        fOut.flush();
	        fOut.close();
	    } 
	    catch (Exception e) 
	    {
	    	// On a write failure the File object is still returned.
	    	e.printStackTrace();
	    }		
	    
	    return file;
	}
	
	public static  Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context)
	{

	    // The target height is scaled by screen density and the width follows the photo's aspect
	    // ratio, so the result can be larger or smaller than the input.
	    final float densityMultiplier = context.getResources().getDisplayMetrics().density;        

	    int h= (int) (newHeight*densityMultiplier);
	    // Example: density 2.0 and newHeight 1024 give h = 2048; an 800 by 600 photo then gives w
	    // = (int)(2048 * 800 / 600.0) = 2730.
	    int w= (int) (h * photo.getWidth()/((double) photo.getHeight()));

	    photo=Bitmap.createScaledBitmap(photo, w, h, true);
	    
	    return photo;
	}	
	
	public static File getImageFileFromAssets(String imageName)
	{
		// Same folder as saveLocalImageToJPEG, but keyed by the whole asset path, so
		// subdirectories in the name become subfolders.
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ myContext.getPackageName();
		File assetCopy = new File(file_path, imageName);

		// An existing copy is returned as is without reading the asset again, so a changed asset
		// is not picked up while the old copy exists.
		boolean needToSave = !assetCopy.exists();
		// Not copied yet, get from assets
		try
		{
			if (needToSave)
			{
				assetCopy.getParentFile().mkdirs();
		        InputStream is = myContext.getAssets().open(imageName);
		        int size = is.available();

		        // Read the entire asset into a local byte buffer.
		        byte[] buffer = new byte[size];
		        is.read(buffer);
		        is.close();

		        FileOutputStream fos = new FileOutputStream(assetCopy);
		        fos.write(buffer);
		        fos.close();
			}
		} catch (Exception e)
		{
			// Any failure, including an asset that does not exist, makes the method return null.
			assetCopy = null;
		}
		
		return assetCopy;
	}
		
	//////////////
	// Web View //
	//////////////		
	public static void initWebView()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	// The constructor registers the new object as the MyWebView singleton; every other
            	// web-view method goes through getInstance, so this runnable must have run first.
            	MyWebView webView = new MyWebView(myContext);
            	webView.init(((Activity) myContext));
            }
		});
	}
	
	public static void hideWebView()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	MyWebView.getInstance().removeView();
            }
		});
	}
	
	public static boolean isWebViewVisible()
	{
		return MyWebView.getInstance().isVisible();
	}
	
	public static void openUrl(final String pUrl, boolean pInAppBrowser)
	{
		// true loads into the shared in-app web view; false hands the URL to whatever app views
		// it.
		if (pInAppBrowser)
		{
		    MyWebView.getInstance().openUrl(pUrl);
		}
		else  
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse(pUrl));
			myContext.startActivity(i);
		}
		
	}
	
	public static void preLoadUrl(final String pUrl)
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	               
                 // Posted to the UI thread here because MyWebView.preLoadUrl touches the web view
                 // directly, unlike openUrl, which posts its own work.
                 MyWebView.getInstance().preLoadUrl(pUrl);
            }
		});				
	}
	
	public static boolean isUrlPreLoaded()
	{		
		// Becomes true only after the posted preload has run, so a call right after preLoadUrl can
		// still return false.
		return MyWebView.getInstance().isUrlPreloaded();
	}
	
	public static void showPreLoadedUrl()
	{
		MyWebView.getInstance().showPreLoadedUrl();
	}
	
	public static boolean canWebViewGoBack()
	{
		return MyWebView.getInstance().canGoBack();
	}
	
	public static void setWebViewgoBack()
	{
		MyWebView.getInstance().goBack();
	}
	
	
	/////////////////////
	// Web View  Tube  //
	/////////////////////	
	public static void initWebViewTube(final String pUrl)
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	// init must come before setUrl, and both run on the UI thread after this method
            	// returns.
            	WebViewTube.getInstance().init(((Activity) myContext));
            	WebViewTube.getInstance().setUrl(pUrl);
            }
		});
	}
	
	public static void showWebViewTube(int pVid)
	{	
		WebViewTube.getInstance().loadWeb(pVid);
	}
	
	public static void hideWebViewTube()
	{			    		    
        WebViewTube.getInstance().hide();
	}
	
	public static boolean isWebViewTubeVisible()
	{
		return WebViewTube.getInstance().isVisible();
	}
	
	public static void showWebViewTubeClose()
	{		
        WebViewTube.getInstance().showCloseDialog();
	}	
	
	//////////////////////
	// Web View ICON    //
	//////////////////////	
	public static void initWebViewIcon()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	WebViewIcon webViewIcon = new WebViewIcon(myContext);
            	// Starts anchored to the bottom; setWebViewGravity can move it later.
            	webViewIcon.init(((Activity) myContext), Gravity.BOTTOM);
            }
		});
	}
	
	public static void showWebViewIcon()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	
		    	WebViewIcon.getInstance().show();
		    	
            }
		});
	}
	
	public static void hideWebViewIcon()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
              WebViewIcon.getInstance().hide();
            }
		});
	}
	
	public static void setWebViewGravity(final int g)
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run() 
            {	    		    
            	// 0 maps to bottom and 1 to top; any other value leaves the gravity unchanged.
            	if (g == 0) // Gravity.bottom
	            	WebViewIcon.getInstance().setGravity(Gravity.BOTTOM);
				else if (g == 1) // Gravity.top
					WebViewIcon.getInstance().setGravity(Gravity.TOP);
            }
		});
	}
	
	//////////////////////
	// Web View ICON -ADS
	//////////////////////
	public static void initWebViewIconAds(final String pUrl, final float pAdsWidth, final float pAdsHeight, final float pScreenWidth, final float pScreenHeight)
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run()
            {
            	
            	WebViewIconAds webViewIconAds = new WebViewIconAds(myContext);
            	webViewIconAds.init (((Activity) myContext), pUrl, pAdsWidth, pAdsHeight, pScreenWidth, pScreenHeight);
            }
		});
	}
	
	public static void showWebViewIconAds()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run()
            {	    		    
		    	WebViewIconAds.getInstance().show();
            }
		});
	}
	
	public static void hideWebViewIconAds()
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run()
            {	    		    
              WebViewIconAds.getInstance().hide();
            }
		});
	}
	
	public static void setWebViewIconAdsPosition(final float pX, final float pY)
	{
		((Activity) myContext).runOnUiThread(new Runnable() {
            public void run()
            {
			    WebViewIconAds.getInstance().setPosition(pX, pY);
            }
		});
	}	
	
	public static void initAdfurikunInterstitial(String pId)
	{
		// Casts the saved context, so init must have received an Activity; create then posts its
		// SDK registration to the UI thread.
		AdfurikunInterstitial.getInstance().create((Activity)myContext, pId);
	}
	
	
	public static void showAdfurikunInterstitial()
	{
		// Requires initAdfurikunInterstitial to have run, since show uses the activity and ID
		// stored by create.
		AdfurikunInterstitial.getInstance().show();
	}
	
}
