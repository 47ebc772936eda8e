/*
 * Exercises CommonFunction's in-app browser, video view, house-ad icon strip and sized icon-ads
 * view against a Robolectric Activity. Calls that create, show or hide views take effect only
 * after the main looper runs, so nearly every call is followed by idle(). Tests reach the
 * singletons' WebViews, read their WebViewClient through the shadow and call its callbacks by hand
 * to play page loads and link taps. Dialogs are read from the latest AlertDialog and answered with
 * click, which also idles.
 */
package com.galridex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The in-app browser, the video view, the house-ad icons and the icon-ads view, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionWebViewTest
{
	/**
	 * Width, height and video id fill the three %d slots in that order; on the w360dp-h640dp
	 * screen, id 7 gives VIDEO.
	 */
	private static final String TUBE = "https://video.example/player?w=%d&h=%d&vid=%d";
	private static final String VIDEO = "https://video.example/player?w=360&h=640&vid=7";

	private Activity game;

	@Before
	public void initWithTheGame()
	{
		game = Robolectric.buildActivity(Activity.class).setup().get();
		CommonFunction.init(game);
	}

	@Test
	public void inAppBrowserShowsThePage()
	{
		CommonFunction.initWebView();
		idle();
		// With true the page opens in the in-app view; with false, further down, the link leaves
		// the app as an ACTION_VIEW intent.
		CommonFunction.openUrl("https://example.com/news", true);
		idle();
		assertEquals("https://example.com/news", loaded(MyWebView.getInstance().myWebView));
		assertTrue(CommonFunction.isWebViewVisible());

		CommonFunction.hideWebView();
		idle();
		assertFalse(CommonFunction.isWebViewVisible());

		CommonFunction.openUrl("https://example.com/out", false);
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/out", view.getDataString());
	}

	@Test
	public void inAppBrowserLinksAndBackState()
	{
		CommonFunction.initWebView();
		idle();
		WebView view = MyWebView.getInstance().myWebView;
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Ordinary links return false so the WebView loads them itself and nothing starts; a store
		// link returns true and goes to an external activity instead.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.example.other"));
		assertEquals("https://play.google.com/store/apps/details?id=com.example.other", shadowOf(game).getNextStartedActivity().getDataString());

		// canWebViewGoBack does not ask the view: it stays false after setCanGoBack(true) until
		// onPageStarted fires, and onPageFinished refreshes it again.
		shadowOf(view).setCanGoBack(true);
		assertFalse(CommonFunction.canWebViewGoBack());
		client.onPageStarted(view, "https://example.com/next", null);
		assertTrue(CommonFunction.canWebViewGoBack());
		// The go-back runs on the main looper, so the invocation count reads 1 only after idle.
		CommonFunction.setWebViewgoBack();
		idle();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		shadowOf(view).setCanGoBack(false);
		client.onPageFinished(view, "https://example.com/next");
		assertFalse(CommonFunction.canWebViewGoBack());
	}

	@Test
	public void preloadedPageShowsLater()
	{
		CommonFunction.initWebView();
		idle();
		// Preloading loads the page into the hidden view; it stays hidden until showPreLoadedUrl.
		CommonFunction.preLoadUrl("https://example.com/event");
		idle();
		assertTrue(CommonFunction.isUrlPreLoaded());
		assertEquals("https://example.com/event", loaded(MyWebView.getInstance().myWebView));
		assertFalse(CommonFunction.isWebViewVisible());

		CommonFunction.showPreLoadedUrl();
		idle();
		assertTrue(CommonFunction.isWebViewVisible());

		CommonFunction.openUrl("https://example.com/news", true);
		// openUrl clears the preloaded flag at once, before any idle.
		assertFalse(CommonFunction.isUrlPreLoaded());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void videoViewPlaysAndCloses()
	{
		showVideo();
		assertEquals(VIDEO, loaded(WebViewTube.getInstance().myWebView));
		assertTrue(CommonFunction.isWebViewTubeVisible());

		CommonFunction.showWebViewTubeClose();
		idle();
		assertEquals("Back to game?", message());
		// Confirming the close dialog hides the view and loads about:blank in place of the video.
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(CommonFunction.isWebViewTubeVisible());
		assertEquals("about:blank", loaded(WebViewTube.getInstance().myWebView));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void videoViewOfflineOffersRetry()
	{
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI; with both down, showing
		// the video raises an error dialog and the view stays hidden.
		shadowOf(cm).setNetworkInfo(0, network(0, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(1, network(1, NetworkInfo.State.DISCONNECTED));
		showVideo();
		assertEquals("Connection error", title());
		assertFalse(CommonFunction.isWebViewTubeVisible());

		// After Wi-Fi reconnects, the positive button retries the same video.
		shadowOf(cm).setNetworkInfo(1, network(1, NetworkInfo.State.CONNECTED));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(VIDEO, loaded(WebViewTube.getInstance().myWebView));
		assertTrue(CommonFunction.isWebViewTubeVisible());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void videoPlayerCallbacksAskWhatNext()
	{
		showVideo();
		WebView view = WebViewTube.getInstance().myWebView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The player page itself loads in place (false); any other URL is intercepted (true).
		assertFalse(client.shouldOverrideUrlLoading(view, VIDEO));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/elsewhere"));

		// callback: URLs are taken as player events; ended asks about replay, where negative
		// closes like the close dialog and positive reloads VIDEO.
		assertTrue(client.shouldOverrideUrlLoading(view, "callback:playerended"));
		idle();
		assertEquals("Do you want to watch again?", message());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(CommonFunction.isWebViewTubeVisible());
		assertEquals("about:blank", loaded(view));

		client.shouldOverrideUrlLoading(view, "callback:playerended");
		idle();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(VIDEO, loaded(view));
		assertTrue(CommonFunction.isWebViewTubeVisible());

		client.shouldOverrideUrlLoading(view, "callback:playererror");
		idle();
		// An error event raises a dialog identified by its title rather than its message.
		assertEquals("Video failed to load", title());
	}

	@Test
	public void iconStripLoadsTheHouseAds()
	{
		CommonFunction.initWebViewIcon();
		idle();
		WebViewIcon icon = WebViewIcon.getInstance();
		// The strip's URL carries the package name as pn and the locale's language as l; it is
		// loaded but kept INVISIBLE until showWebViewIcon.
		assertEquals("https://ads.example/ad/android/house_top/?pn=com.example.game&l=en", loaded(icon));
		assertEquals(View.INVISIBLE, icon.getVisibility());

		CommonFunction.showWebViewIcon();
		idle();
		assertEquals(View.VISIBLE, icon.getVisibility());
		CommonFunction.hideWebViewIcon();
		idle();
		assertEquals(View.INVISIBLE, icon.getVisibility());
	}

	@Test
	public void iconStripGravityAndLinks()
	{
		CommonFunction.initWebViewIcon();
		idle();
		WebViewIcon icon = WebViewIcon.getInstance();
		// Bottom is the default; 1 and 2 both give top, and 0 returns to bottom.
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity(icon));
		CommonFunction.setWebViewGravity(1);
		idle();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, gravity(icon));
		CommonFunction.setWebViewGravity(2);
		idle();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, gravity(icon));
		CommonFunction.setWebViewGravity(0);
		idle();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity(icon));

		// Strip links are intercepted and opened as browsable intents through the main looper,
		// hence the idle before checking.
		assertTrue(shadowOf(icon).getWebViewClient().shouldOverrideUrlLoading(icon, "https://example.com/app"));
		idle();
		Intent link = shadowOf(game).getNextStartedActivity();
		assertEquals("https://example.com/app", link.getDataString());
		assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

		// The ad page itself stays; a link that no app handles starts nothing and does not crash.
		WebViewClient client = shadowOf(icon).getWebViewClient();
		client.onPageStarted(icon, loaded(icon), null);
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves; the test expects the link to be swallowed, with nothing started.
		shadowOf(game.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(icon, "market://details?id=com.example.other"));
		client.onPageStarted(icon, "market://details?id=com.example.other", null);
		idle();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseLocaleGivesJapanese()
	{
		CommonFunction.initWebViewIcon();
		idle();
		// The ja qualifier switches both the l parameter and the video dialog's text.
		assertTrue(loaded(WebViewIcon.getInstance()).endsWith("&l=ja"));

		CommonFunction.initWebViewTube(TUBE);
		idle();
		CommonFunction.showWebViewTubeClose();
		idle();
		assertEquals("アプリに戻る？", message());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void iconAdsSizedFromTheReferenceScreen()
	{
		// Arguments are the URL, the view's width and height in reference pixels, then the
		// reference screen's width and height.
		CommonFunction.initWebViewIconAds("https://example.com/icons", 100, 50, 640, 960);
		idle();
		WebViewIconAds ads = WebViewIconAds.getInstance();
		assertEquals("https://example.com/icons", loaded(ads));
		assertEquals(View.INVISIBLE, ads.getVisibility());
		assertBottomCentred(ads);

		CommonFunction.showWebViewIconAds();
		idle();
		assertEquals(View.VISIBLE, ads.getVisibility());
		CommonFunction.hideWebViewIconAds();
		idle();
		assertEquals(View.INVISIBLE, ads.getVisibility());

		// Moving the view is expected to leave its size and bottom-centre gravity unchanged.
		CommonFunction.setWebViewIconAdsPosition(10, 20);
		idle();
		assertBottomCentred(ads);
	}

	private static void assertBottomCentred(View ads)
	{
		// 100 of a 320-wide half reference on 360 pixels, 50 of a 480-high half on 640
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ads.getLayoutParams();
		// 100 × 360 / 320 = 112.5 and 50 × 640 / 480 ≈ 66.7; the expected 112 and 66 show the
		// fraction is dropped.
		assertEquals(112, params.width);
		assertEquals(66, params.height);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
	}

	private void showVideo()
	{
		CommonFunction.initWebViewTube(TUBE);
		idle();
		CommonFunction.showWebViewTube(7);
		idle();
	}

	private static NetworkInfo network(int type, NetworkInfo.State state)
	{
		// No type name, subtype 0, available; type and state are the parts the tests vary.
		return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
	}

	private static void click(int button)
	{
		// Clicks the newest dialog's button, then idles so any work the click queued runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static String title()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int gravity(View view)
	{
		// The view is expected to sit in a FrameLayout; other LayoutParams would throw
		// ClassCastException.
		return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
	}

	private static String loaded(WebView view)
	{
		// The shadow records the last URL passed to loadUrl on this view.
		return shadowOf(view).getLastLoadedUrl();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
