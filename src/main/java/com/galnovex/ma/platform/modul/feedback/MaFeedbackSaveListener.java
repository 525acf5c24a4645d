package com.galnovex.ma.platform.modul.feedback;

/** Answer to MaFeedbackAgent.saveFeedback, called on the UI thread. */
public interface MaFeedbackSaveListener {
	void onSuccess(String fbid);

	void onFailure(int statusCode, String content, Throwable error);
}
