/*
 * Callbacks through which an ApiTask reports a request: start, progress, errors given as a code
 * plus text or a message code, a parsed success response, and completion.
 */
package com.talbevan.net;

import com.talbevan.meet4u.server.ApiResponse;

public interface ApiListener {
	public void onStart(ApiTask task);

	public void onProgress(ApiTask task, int current, int total);

	public void onError(ApiTask task, int code, String message);

	public void onError(ApiTask task, int code, int messageCode);

	public void onSuccess(ApiTask task, ApiResponse response);

	public void onFinished(ApiTask task);
}
