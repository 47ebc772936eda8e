// Stand-in for the ad SDK's listener (no registry serves the SDK; the game brings the real one).
// It declares the five callbacks that AdfurikunInterstitial.SampleAdListener implements.
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener
{
	void onAdfurikunIntersAdClose(int index);

	void onAdfurikunIntersAdCustomClose(int index);

	void onAdfurikunIntersAdError(int index, int errorCode);

	void onAdfurikunIntersAdMaxEnd(int index);

	void onAdfurikunIntersAdSkip(int index);
}
