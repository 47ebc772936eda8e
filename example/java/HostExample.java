/*
 * Runs under Robolectric the way a host engine would: it builds a game Activity, hands it to
 * CommonFunction, then calls the share, in-app browser, video view, icon strip and interstitial
 * entry points in turn and prints what each reports. Calls that change views are followed by
 * idle(), because their effects only show once the main looper has run its queued tasks. Every
 * step uses the one Activity given to init, so init comes first and each feature's init call comes
 * before its show call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galridex.gameengine.CommonFunction;
import com.galridex.gameengine.MyWebView;
import com.galridex.gameengine.WebViewIcon;
import com.galridex.gameengine.WebViewTube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game engine's part. The engine's player builds the game's Activity and its
 * scripts call CommonFunction's static methods; this prints what each call gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void playTheEngine()
	{
		// setup() drives the Activity through create, start and resume, so it is live before any
		// view is added to it.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		CommonFunction.init(game);
		print("bundle: " + CommonFunction.getBundleIdentifier() + " version " + CommonFunction.getBundleVersion());

		CommonFunction.initGameShare();
		CommonFunction.setGameShareInfo("My game", "I scored 100!", "https://example.com/game", "logo.png");
		CommonFunction.showGameShare();
		// Pops the oldest started intent; null means showGameShare started nothing.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		if (chooser == null)
			print("share: nothing started");
		else
		{
			// The chooser carries the ACTION_SEND intent as its EXTRA_INTENT, so text and image
			// are read from that inner intent.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			print("share: chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" text \"" + send.getStringExtra(Intent.EXTRA_TEXT)
					+ "\" image " + send.getParcelableExtra(Intent.EXTRA_STREAM) + ", shared " + CommonFunction.isGameShared());
		}

		CommonFunction.initWebView();
		idle();
		CommonFunction.openUrl("https://example.com/news", true);
		idle();
		print("web view: " + loaded(MyWebView.getInstance().myWebView) + ", visible " + CommonFunction.isWebViewVisible());

		// The three %d slots take width, height and video id in that order, so the id 42 given
		// below fills the vid slot.
		CommonFunction.initWebViewTube("https://video.example/player?w=%d&h=%d&vid=%d");
		idle();
		CommonFunction.showWebViewTube(42);
		idle();
		print("video view: " + loaded(WebViewTube.getInstance().myWebView) + ", visible " + CommonFunction.isWebViewTubeVisible());
		CommonFunction.showWebViewTubeClose();
		idle();
		print("video close dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		CommonFunction.initWebViewIcon();
		idle();
		CommonFunction.showWebViewIcon();
		idle();
		// 0 is View.VISIBLE.
		print("house-ad icons: " + loaded(WebViewIcon.getInstance()) + ", visible " + (WebViewIcon.getInstance().getVisibility() == 0));

		CommonFunction.initAdfurikunInterstitial("example-app-id");
		CommonFunction.showAdfurikunInterstitial();
		idle();
		// The interstitial listener's lines are captured by ShadowLog under this tag and read back
		// here in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdfurikunPopView"))
			print("interstitial listener: " + item.msg);
	}

	private static void idle()
	{
		// Runs every task queued on the paused main looper, including the view work queued by the
		// calls above.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loaded(WebView view)
	{
		return "loaded " + shadowOf(view).getLastLoadedUrl();
	}

	private static void print(String line)
	{
		System.out.println(line);
	}
}
