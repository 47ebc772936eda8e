/*
 * Checks CommonFunction's app-info getters, installed-app lookup, store rating link and
 * interstitial flow against a Robolectric Activity. Each test first passes a fresh Activity to
 * CommonFunction.init, and the results follow whichever context was given there last, as the
 * swapped context in appInfoIsTheGames shows.
 */
package com.galridex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** App info, installed apps, rating and the interstitial, called as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionTest
{
	private Activity game;

	@Before
	public void initWithTheGame()
	{
		game = Robolectric.buildActivity(Activity.class).setup().get();
		CommonFunction.init(game);
	}

	@Test
	public void appInfoIsTheGames()
	{
		// Package name and version name are those the test build gives the app; getTestInt is
		// expected to count up by one per call from 0.
		assertEquals("com.example.game", CommonFunction.getBundleIdentifier());
		assertEquals("1.2.0", CommonFunction.getBundleVersion());
		assertEquals(0, CommonFunction.getTestInt());
		assertEquals(1, CommonFunction.getTestInt());
		assertEquals(2, CommonFunction.getTestInt());

		// A context whose package is not installed makes the version lookup fail; the expected
		// result is an empty string, not an exception.
		CommonFunction.init(new ContextWrapper(game)
		{
			@Override
			public String getPackageName()
			{
				return "com.example.notinstalled";
			}
		});
		assertEquals("", CommonFunction.getBundleVersion());
	}

	@Test
	public void isAppInstalledMatchesTheExactName()
	{
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(game.getPackageManager()).installPackage(other);

		// Only an exact, case-sensitive name matches: a prefix of an installed name and a case
		// variant both give false.
		assertTrue(CommonFunction.isAppInstalled("com.example.other"));
		assertFalse(CommonFunction.isAppInstalled("com.example"));
		assertFalse(CommonFunction.isAppInstalled("com.example.Other"));
	}

	@Test
	public void rateAppOpensTheGamesStorePage()
	{
		CommonFunction.rateApp();

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The store page URL is the HTTPS details page with the game's package name as id.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game", started.getDataString());
	}

	@Test
	public void interstitialShowReachesTheListener()
	{
		// With a setting registered, a show answers as a close for index 1; the listener's log
		// line appears only after the main looper runs.
		CommonFunction.initAdfurikunInterstitial("game-ad-id");
		CommonFunction.showAdfurikunInterstitial();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Close: 1]", adLog().toString());

		// A skip finalizes all settings; the next show registers the setting again first.
		AdfurikunInterstitial.getInstance()._listener.onAdfurikunIntersAdSkip(1);
		CommonFunction.showAdfurikunInterstitial();
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowLog keeps every line from this test, so the earlier Close stays at the front.
		assertEquals("[Close: 1, Skip: 1, Close: 1]", adLog().toString());
	}

	private static List<String> adLog()
	{
		// Messages are collected in the order they were logged.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdfurikunPopView"))
			messages.add(item.msg);
		return messages;
	}
}
