// Stand-in for the ad SDK's interstitial entry point (no registry serves the SDK; the game brings
// the real one, and the jar leaves this class out). It keeps the settings it is given and shows
// nothing on screen: a show with a setting kept answers as if the user closed the ad, a show with
// none answers with an error.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdfurikunIntersAd
{
	private static final int ERROR_NO_SETTING = 1;
	private static final List<String> mAppIds = new ArrayList<String>();

	public static void addIntersAdSetting(Activity activity, String appId, String buttonName, int frequency, int max, String closeName, String message)
	{
		mAppIds.add(appId);
	}

	public static void showIntersAd(Activity activity, int index, OnAdfurikunIntersAdFinishListener listener)
	{
		if (mAppIds.isEmpty())
			listener.onAdfurikunIntersAdError(index, ERROR_NO_SETTING);
		else
			listener.onAdfurikunIntersAdClose(index);
	}

	public static void adfurikunIntersAdFinalizeAll()
	{
		mAppIds.clear();
	}
}
