package com.galnovex.ma.platform.modul.feedback;

/** Answer to MaFeedbackAgent.uploadImage, called on the UI thread. */
public interface MaFeedbackUploadListener {
	void onSuccess(String filekey);

	void onFailure(int statusCode, String content, Throwable error);
}
