package com.talbevan.meet4u;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Message input that reports to the fragment. setShowHideListener must be called before any touch
 * or key event, because fragment is null until then.
 */
public class ChatFragment$SKNotifyEditText extends EditText
{

    private ChatFragment fragment;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyevent)
    {
        // Key code 4 closes the chooser before the IME handles the key. The event still goes on to
        // the default handling.
        if (keyCode == 4)
        {
            fragment.closeChooser();
        }
        return super.onKeyPreIme(keyCode, keyevent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        // When login returns 0, the chooser is marked open. The touch is still handled normally.
        if (MotionEventCompat.getActionMasked(motionevent) == 0)
        {
            fragment.openChooser();
        }
        return super.onTouchEvent(motionevent);
    }

    public void setShowHideListener(ChatFragment chatfragment)
    {
        fragment = chatfragment;
    }

    public ChatFragment$SKNotifyEditText(Context context)
    {
        super(context);
    }

    public ChatFragment$SKNotifyEditText(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    public ChatFragment$SKNotifyEditText(Context context, AttributeSet attributeset, int defStyle)
    {
        super(context, attributeset, defStyle);
    }
}
