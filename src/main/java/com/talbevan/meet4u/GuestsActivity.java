/*
 * Shows the guest list in pages of 20 through a LoadingListFragment declared in the layout.
 * onPostCreate wires up the fragment, turns its empty state into a link to flirts, and calls
 * setup, which triggers the first onLoadMore. Each server response adds a page to the fragment,
 * and tapping a guest opens that user's profile.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.ErrorCode;
import com.talbevan.meet4u.server.response.Guest;
import com.talbevan.meet4u.server.response.GuestListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;

public class GuestsActivity extends MeetActivity implements AdapterView.OnItemClickListener, LoadMoreListener<Guest> {

    LoadingListFragment<Guest> loadingFragment;

    public static void start(final Context context) {
        start(context, GuestsActivity.class);
    }

    @Override
    public void onLoadMore(final LoadingListFragment<Guest> fragment, final int count) {
        suppressDialog();
        // The page number comes from how many items are already loaded. A count of 0 gives page 1
        // and 20 gives page 2; a partial count such as 35 also gives page 2, because of integer
        // division.
        serverApi.getGuests(count / 20 + 1, 20,
                new ServerCallback(this) {
                    @Override
                    protected void onError(final ApiTask apiTask, final ApiResponse response) {
                        // An unpaid service shows the empty state instead of an error
                        if (ErrorCode.fromCode(response.getCode()) == ErrorCode.SERVICE_NOT_PAID) {
                            // A total of 0 makes the fragment show its empty view, and the null
                            // list is not read on that path.
                            loadingFragment.setItems(0, null);
                        } else {
                            super.onError(apiTask, response);
                        }
                    }

                    @Override
                    public void onResponse(final ApiTask apiTask, final ApiResponse response) {
                        final GuestListResponse listResponse = (GuestListResponse) response;
                        // The server's total lets the fragment drop its loading footer once the
                        // loaded count reaches it.
                        fragment.setItems(listResponse.getTotal(), listResponse.getItems());
                    }
                });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guests_activity);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object item = parent.getAdapter().getItem(position);
        // Rows whose item is not a Guest are ignored, such as a footer row, whose item is null.
        if (item instanceof Guest) {
            UiUtils.openProfile(this, ((Guest) item).getUser());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment is declared in the layout, so by onPostCreate it exists and its view can be
        // searched for the empty-state widgets.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        if (fragment instanceof LoadingListFragment) {
            loadingFragment = (LoadingListFragment<Guest>) fragment;
            loadingFragment.setItemClickListener(this);
            ((TextView) ViewFinder.find(loadingFragment.getView(), R.id.empty_text)).setText(R.string.empty_visitors);
            final Button emptyBtn = (Button) ViewFinder.find(loadingFragment.getView(), R.id.empty_btn);
            // The flirts drawable goes to the right of the button text, since the third argument
            // is the right-hand drawable.
            emptyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ng_empty_flirts, 0);
            emptyBtn.setText(R.string.flirts);
            emptyBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
                @Override
                public void onClicked(final View v) {
                    FlirtsActivity.open(GuestsActivity.this, false);
                }
            });
            // setup calls onLoadMore at once, and onError uses loadingFragment, so the field
            // must be assigned before this call.
            loadingFragment.setup(this, new ArrayList<Guest>(), R.layout.guest_list_item, R.layout.loading);
        }
    }
}
