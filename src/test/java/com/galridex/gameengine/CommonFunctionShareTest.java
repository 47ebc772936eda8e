/*
 * Drives CommonFunction's share functions against a Robolectric Activity and checks the intents
 * they start, the image they attach and the shared flag. Each test sets text, link and image
 * through setGameShareInfo, calls one show method, then pops the started intent from the
 * Activity's shadow. Fake share clients are added to the package manager with addClient, and
 * remote images come from a local HttpServer that stopServer shuts down after the test.
 * isGameShared is expected to be true after a share intent starts, and false when nothing starts
 * or a store page opens instead.
 */
package com.galridex.gameengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shares: system chooser, mail, Twitter clients and LINE, as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionShareTest
{
	private Activity game;
	private HttpServer server;

	/**
	 * CommonFunction is used through static calls, so each test re-inits it with a new Activity
	 * and runs initGameShare before any share call.
	 */
	@Before
	public void initWithTheGame()
	{
		game = Robolectric.buildActivity(Activity.class).setup().get();
		CommonFunction.init(game);
		CommonFunction.initGameShare();
	}

	@After
	public void stopServer()
	{
		// server is only set when a test calls serve; stop(0) closes it without waiting for open
		// exchanges.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void shareSendsTextAndTheGamesAssetImage() throws Exception
	{
		CommonFunction.setGameShareInfo("Title", "desc", "https://example.com/game", "logo.png");
		CommonFunction.showGameShare();

		Intent send = chosen("Title");
		// The shared text is the description, one space, then the link.
		assertEquals("desc https://example.com/game", send.getStringExtra(Intent.EXTRA_TEXT));
		// An asset image is expected to be copied into a folder named after the package on
		// external storage, byte for byte, so asset images are not re-encoded.
		File copy = new File(Environment.getExternalStorageDirectory(), "com.example.game/logo.png");
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(readAsset("logo.png"), Files.readAllBytes(copy.toPath()));
		assertTrue(CommonFunction.isGameShared());

		// resetGameShared clears the flag so the next share can be detected on its own.
		CommonFunction.resetGameShared();
		assertFalse(CommonFunction.isGameShared());
	}

	@Test
	public void shareImageBranches() throws Exception
	{
		// A local file is copied as JPEG beside the game's other share images.
		File local = new File(game.getCacheDir(), "score.png");
		writePng(local);
		CommonFunction.setGameShareInfo("Title", "desc", "url", local.getAbsolutePath());
		CommonFunction.showGameShare();
		// The copy keeps the .png name although its bytes are JPEG; FF D8 is the JPEG
		// start-of-image marker.
		File copy = new File(Environment.getExternalStorageDirectory(), "com.example.game/score.png");
		assertEquals(Uri.fromFile(copy), chosen("Title").getParcelableExtra(Intent.EXTRA_STREAM));
		byte[] jpeg = Files.readAllBytes(copy.toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		// A URL is downloaded and attached through MediaStore.
		String imageUrl = serve(readAsset("logo.png"));
		CommonFunction.setGameShareInfo("Title", "desc", "url", imageUrl);
		CommonFunction.showGameShare();
		Uri stream = chosen("Title").getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("media", stream.getAuthority());

		// A blank name shares text only.
		CommonFunction.setGameShareInfo("Title", "desc", "url", " ");
		CommonFunction.showGameShare();
		// A blank name still opens the chooser with the same title, only without EXTRA_STREAM.
		assertNull(chosen("Title").getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareOfAnUndecodableUrlStartsNothing() throws Exception
	{
		// The server answers with plain text, so decoding fails; no chooser is started and the
		// flag stays false.
		CommonFunction.setGameShareInfo("Title", "desc", "url", serve("not an image".getBytes("UTF-8")));
		CommonFunction.showGameShare();

		assertNull(shadowOf(game).getNextStartedActivity());
		assertFalse(CommonFunction.isGameShared());
	}

	@Test
	public void mailGoesToTheGmailActivityWithTheImage()
	{
		addClient("image/*", "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		CommonFunction.setGameShareInfo("Title", "desc", "url", "logo.png");
		CommonFunction.showGameShareMail();

		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), mail.getComponent());
		assertEquals("image/*", mail.getType());
		assertEquals("desc url", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "com.example.game/logo.png")),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(CommonFunction.isGameShared());
	}

	@Test
	public void mailWithoutGmailStartsNothing()
	{
		addClient("image/*", "com.example.mail", "com.example.mail.Compose");
		CommonFunction.setGameShareInfo("Title", "desc", "url", "logo.png");
		CommonFunction.showGameShareMail();

		assertNull(shadowOf(game).getNextStartedActivity());
		assertFalse(CommonFunction.isGameShared());
	}

	@Test
	public void twitterShareGoesToTheFirstListedClient()
	{
		// tweetcaster is registered first, yet the expected target is com.twidroid, so the pick
		// does not follow the order the resolver was given.
		addClient("text/plain", "com.handmark.tweetcaster", "com.handmark.tweetcaster.ShareActivity");
		addClient("text/plain", "com.twidroid", "com.twidroid.SendTweet");
		CommonFunction.setGameShareInfo("Title", "desc", "url", "");
		CommonFunction.showGameShareTwitter();

		Intent share = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(new ComponentName("com.twidroid", "com.twidroid.SendTweet"), share.getComponent());
		assertEquals("desc url", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(CommonFunction.isGameShared());
	}

	@Test
	public void twitterWithoutClientOpensTheMarket()
	{
		// Preset to true so the test shows that opening the store page resets the flag, not merely
		// leaves it unset.
		CommonFunction.myIsGameShared = true;
		CommonFunction.setGameShareInfo("Title", "desc", "url", "");
		CommonFunction.showGameShareTwitter();

		assertEquals("market://details?id=com.twitter.android", shadowOf(game).getNextStartedActivity().getDataString());
		assertFalse(CommonFunction.isGameShared());
	}

	@Test
	public void lineShareIsPinnedToLine()
	{
		CommonFunction.setGameShareInfo("Title", "desc", "url", "");
		CommonFunction.showGameShareLine();
		// With no LINE client installed, the store page for its package opens and the flag stays
		// false.
		assertEquals("market://details?id=jp.naver.line.android", shadowOf(game).getNextStartedActivity().getDataString());
		assertFalse(CommonFunction.isGameShared());

		// Once the LINE package answers SEND, the share goes through a chooser whose inner intent
		// is pinned to that package.
		addClient("text/plain", "jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
		CommonFunction.showGameShareLine();
		Intent send = chosen("Title");
		assertEquals("jp.naver.line.android", send.getPackage());
		assertEquals("desc url", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(CommonFunction.isGameShared());
	}

	/** The SEND intent inside the chooser that the game started last, checked for its title. */
	private Intent chosen(String title)
	{
		// getNextStartedActivity removes what it returns, so consecutive calls see consecutive
		// started intents.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private void addClient(String type, String packageName, String activityName)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = activityName;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
	}

	private String serve(final byte[] body) throws Exception
	{
		// Port 0 lets the OS pick a free loopback port, read back after start for the returned
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same body with a fixed Content-Length, so the path in the returned
		// URL selects nothing.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/shot.png";
	}

	private byte[] readAsset(String name) throws Exception
	{
		try (InputStream in = game.getAssets().open(name))
		{
			// Reads the whole asset from the game's own AssetManager for byte comparison.
			return in.readAllBytes();
		}
	}

	private static void writePng(File file) throws Exception
	{
		// A 40 by 20 solid red bitmap; the quality argument is ignored for the lossless PNG
		// format.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
