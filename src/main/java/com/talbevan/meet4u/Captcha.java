/*
 * Shows a captcha image whose URL comes from the launching intent and sends the typed answer to
 * the server. start stores the URL in the intent, and onCreate reads it back, binds the views and
 * loads the image after dropping any cached copy. The send button and the keyboard's send action
 * both build one ApiTask per non-empty answer. Its callback reloads the image when the captcha
 * changed or the server reports wrong parameters, and closes the screen when the latest submission
 * succeeds.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.StringExtra;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ErrorCode;

public class Captcha extends MeetActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * start writes the URL under this key and onCreate reads it back, so both must use this same
     * extra.
     */
    private static final StringExtra captchaUrlExtra = new StringExtra("captchaUrl");

    ImageView captchaImage;
    private EditText captchaInput;
    private Button sendButton;

    String captchaUrl;

    public static void start(Context context, String captchaUrl) {
        Intent intent = new Intent(context, Captcha.class);
        captchaUrlExtra.put(intent, captchaUrl);
        context.startActivity(intent);
    }

    /**
     * Holds the most recent submission; the captcha-required and response handlers act only when
     * the reporting task is this one.
     */
    ApiTask submitRequest;

    @Override
    public void onClick(View view) {
        if (view == sendButton) {
            String text = captchaInput.getText().toString();
            // An empty answer sends nothing.
            if (text.length() > 0) {
                submitRequest = new ApiTask(new ServerCallback(this){

                    @Override
                    protected void onCaptchaRequired(ApiTask request, ApiResponse response) {
                        if (request == submitRequest) {
                            // A changed captcha means the cached image is stale for this URL, so the
                            // new one is loaded from it.
                            if (response.isCaptchaChanged()) {
                                MeetApp.getImageCache().remove(captchaUrl);
                                UiUtils.loadImage(captchaImage, captchaUrl);
                            } else {
                                // When a captcha is still required but has not changed, the
                                // session state is marked stale instead of reloading the image.
                                sessionState.setStale(true);
                            }
                        }
                    }

                    @Override
                    protected void onError(ApiTask request, ApiResponse response) {
                        ErrorCode errorCode = ErrorCode.fromCode(response.getCode());
                        // A wrong-parameters error blanks the image and fetches it again past the
                        // cache; every other error falls to the default handling.
                        if (errorCode == ErrorCode.WRONG_PARAMS) {
                            captchaImage.setImageDrawable(null);
                            MeetApp.getImageCache().remove(captchaUrl);
                            UiUtils.loadImage(captchaImage, captchaUrl);
                        } else {
                            super.onError(request, response);
                        }
                    }

                    @Override
                    protected void onResponse(ApiTask request, ApiResponse response) {
                        // On success the lists are marked stale before the screen closes.
                        if (request == submitRequest) {
                            sessionState.setStale(true);
                            finish();
                        } else {
                            super.onResponse(request, response);
                        }
                    }

                }, new ApiResponse());

                submitRequest.addParam("text", text);
                submitRequest.execute(MeetApp.getHttpSession(), ApiUrl.SUBMIT_CAPTCHA_URL.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        captchaUrl = captchaUrlExtra.get(intent);

        setContentView(R.layout.captcha);

        captchaImage = (ImageView) ViewFinder.find(this, R.id.captcha);
        captchaInput = (EditText) ViewFinder.find(this, R.id.text);
        captchaInput.setOnEditorActionListener(this);
        sendButton = (Button) ViewFinder.find(this, R.id.send_btn);
        sendButton.setOnClickListener(this);

        // Removing the cache entry first makes the image come from the URL rather than from a
        // cached copy.
        MeetApp.getImageCache().remove(captchaUrl);
        UiUtils.loadImage(captchaImage, captchaUrl);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean result = false;
        switch (actionId) {
        case EditorInfo.IME_ACTION_SEND:
            // The keyboard's send action goes through the button's click path, including its
            // empty-text check. Returning true consumes the action, while other actions return
            // false.
            sendButton.performClick();
            result = true;
            break;
        default:
            break;
        }
        return result;
    }
}
