/*
 * Paged list of profiles together with a panel showing the user's own bids. setProfile builds a
 * LookAtMeAdapter that calls back into load() for each page. load requests 15 items from the given
 * offset, raises the stored bid count when the server reports more, refreshes the bid panel, hands
 * the page to the adapter and saves the first item's rating in SessionState. onResume rebuilds the
 * adapter when the session marks the list stale. Both bet buttons share one AtomicBoolean click
 * guard, which reset() and onResume clear.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.talbevan.list.BaseLoadingAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.meet4u.server.response.LookAtMeListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.OneShotClickListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LookAtMeFragment extends Fragment implements AdapterView.OnItemClickListener, PagedAdapterLoader<Profile> {
    /**
     * Replaced on every setProfile call, which releases the old adapter first. onDestroy releases
     * the current one.
     */
    BaseLoadingAdapter<Profile> adapter;
    private boolean threeAcross;
    private AtomicBoolean clickGuard = new AtomicBoolean(false);

    private Button betButton;
    private TextView betText;
    private Button addBetButton;
    private ViewGroup betPanel;


    /**
     * Needs the views from onCreateView. For example, 3 bids fills the points text, shows the
     * panel and hides the bet button. A count of 0 or less shows only the bet button.
     */
    final void updatePoints(Profile profile) {
        if (profile.getLookAtMeBids() > 0) {
            betText.setText(getResources().getString(R.string.points, profile.getLookAtMeBids()));
            betPanel.setVisibility(View.VISIBLE);
            betButton.setVisibility(View.GONE);
        } else {
            betPanel.setVisibility(View.GONE);
            betButton.setVisibility(View.VISIBLE);
        }
    }

    public LookAtMeFragment() {}

    public void reset() {
        clickGuard.set(false);
    }

    @Override
    public void load(BaseLoadingAdapter<Profile> pagedAdapter, int offset) {
        MeetActivity activity = (MeetActivity) getActivity();
        ServerApi api = MeetApp.getServerApi();

        activity.suppressDialog();
        api.getLookAtMe(offset, 15, new ServerCallback(activity) {
            @Override public void onResponse(ApiTask task, ApiResponse r) {
                LookAtMeListResponse response = (LookAtMeListResponse) r;
                int count = response.getMyBidsSum();
                Profile profile = MeetApp.getInstance().getUserSession().getProfile();
                // The local count only ever rises here. With a local count of 2 and a server count
                // of 5 it becomes 5. With a local count of 5 and a server count of 2 it stays 5.
                if (count > profile.getLookAtMeBids())
                    profile.setLookAtMeBids(count);
                updatePoints(profile);
                adapter.onPageLoaded(response.getTotal(), response.getItems());
                // This runs on every page, but getItem(0) is always the list's first row. When the
                // server total is 0, the stored rating is 0 and no item is read.
                int rating = response.getTotal() > 0 ? ((Profile) adapter.getItem(0)).getRating() : 0;
                MeetApp.getInstance().getSessionState().setLookAtMeTopRating(rating);
            }
        });
    }

    /**
     * Needs the views from onCreateView, because updatePoints writes to them and setup receives
     * getView().
     */
    public void setProfile(Profile profile) {
        updatePoints(profile);
        if (adapter != null)
            adapter.release();

        adapter = new LookAtMeAdapter(this, profile, threeAcross);
        // Setup starts from an empty list, with R.string.no_results passed for the empty state.
        // Rows arrive later through load().
        adapter.setup(getView(), null, R.string.no_results, new ArrayList<Profile>());
        adapter.setOnItemClickListener(this);
    }

    public void setThreeAcross(boolean threeAcross) {
        this.threeAcross = threeAcross;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.look_at_me_fragment, container, false);

        betButton = (Button) ViewFinder.find(view, R.id.bet_btn);
        betButton.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override public void onClicked(View v) {
                ServiceDialogFragment.open(getActivity(), ServiceType.LOOK_AT_ME);
            }
        });

        betPanel = (ViewGroup) ViewFinder.find(view, R.id.bet_panel);
        addBetButton = (Button) ViewFinder.find(betPanel, R.id.add_bet_btn);
        addBetButton.setOnClickListener(new OneShotClickListener(clickGuard) {
            @Override public void onClicked(View v) {
                ServiceDialogFragment.open(getActivity(), ServiceType.LOOK_AT_ME);
            }
        });
        betText = (TextView) ViewFinder.find(betPanel, R.id.bet);

        return view;
    }

    @Override public void onDestroy() {
        if(adapter != null)
            adapter.release();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
        // The clicked profile is read from the adapter wrapped inside the list's
        // HeaderViewListAdapter, using the click position as given.
        Profile profile = (Profile) headerViewListAdapter.getWrappedAdapter().getItem(position);
        UiUtils.openProfile(getActivity(), profile);
    }

    @Override public void onResume() {
        super.onResume();
        // Each return to the foreground clears the guard, so the bet buttons respond again.
        clickGuard.set(false);

        SessionState sessionState = MeetApp.getInstance().getSessionState();
        UserSession userSession = MeetApp.getInstance().getUserSession();

        // Rebuilds only while visible, and only when isLookAtMeStale is set or no adapter exists yet.
        // Afterwards it clears the flag.
        if (isVisible() && (sessionState.isLookAtMeStale() || adapter == null)) {
            setProfile(userSession.getProfile());
            sessionState.setLookAtMeStale(false);
        }
    }
}
