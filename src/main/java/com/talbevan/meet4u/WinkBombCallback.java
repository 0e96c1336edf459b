/*
 * Handles the server's answer to a wink bomb order by showing the sent count in a long toast and
 * closing the dialog.
 */
package com.talbevan.meet4u;

import android.widget.Toast;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.WinkBombResponse;
import com.talbevan.net.ApiTask;

class WinkBombCallback extends ServerCallback {
    final WinkBombDialog owner;

    WinkBombCallback(WinkBombDialog owner, MeetActivity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    protected void onResponse(ApiTask task, ApiResponse response) {
        // The response is cast without a check, so this callback must only get wink bomb replies.
        final int sentCount = ((WinkBombResponse) response).getCount();
        final String format = owner.getResources().getString(
                R.string.result_wink_bomb, sentCount);
        Toast.makeText(owner.getActivity(), format, Toast.LENGTH_LONG).show();
        owner.dismiss();
    }
}
