/*
 * Shows the likers list in pages of 20 through a LoadingListFragment declared in the layout.
 * onPostCreate configures the fragment's empty state and calls setup, which requests the first
 * page. Later pages arrive through onLoadMore, and a tap opens the tapped profile.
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
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.LikerListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;

public class LikersActivity extends MeetActivity implements AdapterView.OnItemClickListener, LoadMoreListener<Profile> {

    LoadingListFragment<Profile> loadingFragment;

    public static void start(final Context context) {
        start(context, LikersActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.likers_activity);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The fragment is set up with a Profile list and the user_list_item layout, so its items
        // are Profile objects.
        final Profile profile = (Profile) parent.getAdapter().getItem(position);
        UiUtils.openProfile(this, profile);
    }

    @Override
    public void onLoadMore(final LoadingListFragment<Profile> fragment, final int count) {
        suppressDialog();
        // Page numbers come from the loaded count: 0 gives page 1, 40 gives page 3, and 45 still
        // gives page 3.
        serverApi.getLikers(count / 20 + 1, 20,
                new ServerCallback(this) {
                    @Override
                    protected void onError(final ApiTask apiTask, final ApiResponse response) {
                        // An unpaid service shows the empty state instead of an error
                        if (ErrorCode.fromCode(response.getCode()) == ErrorCode.SERVICE_NOT_PAID) {
                            // A total of 0 switches the fragment to its empty view, which offers
                            // the flirts button instead of an error.
                            loadingFragment.setItems(0, null);
                        } else {
                            super.onError(apiTask, response);
                        }
                    }

                    @Override
                    public void onResponse(final ApiTask apiTask, final ApiResponse response) {
                        final LikerListResponse listResponse = (LikerListResponse) response;
                        // The page and the server total go to the fragment held in the field,
                        // which onPostCreate assigns before setup.
                        loadingFragment.setItems(listResponse.getTotal(), listResponse.getItems());
                    }
                });
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        if (fragment instanceof LoadingListFragment) {
            // The field is assigned before setup, because setup fires the first onLoadMore, whose
            // callbacks use it.
            loadingFragment = (LoadingListFragment<Profile>) fragment;
            loadingFragment.setItemClickListener(this);
            ((TextView) ViewFinder.find(loadingFragment.getView(), R.id.empty_text)).setText(R.string.empty_likers);
            final Button emptyBtn = (Button) ViewFinder.find(loadingFragment.getView(), R.id.empty_btn);
            emptyBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ng_empty_flirts, 0);
            emptyBtn.setText(R.string.flirts);
            emptyBtn.setOnClickListener(new OneShotClickListener(clickGuard) {
                @Override
                public void onClicked(final View v) {
                    FlirtsActivity.open(LikersActivity.this, false);
                }
            });
            // Rows use user_list_item, and the loading layout becomes the fragment's footer while
            // more pages remain.
            loadingFragment.setup(this, new ArrayList<Profile>(), R.layout.user_list_item, R.layout.loading);
        }
    }
}
