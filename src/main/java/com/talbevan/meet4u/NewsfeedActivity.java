/*
 * Shows a paged feed of buzz notifications filtered by the user's search preferences, with an ad
 * banner that follows the activity lifecycle. The list layout drives paging through load, which
 * asks the server for the next 20 grouped items, starting after the ones already held. The
 * response callback hands each page to feedController, which also drives the TimeView attached to
 * it. Tapping an item opens its in-app link, or otherwise the author's profile. Opening the screen
 * resets the session's notification count to zero.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.google.android.gms.ads.AdView;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.Gender;
import com.talbevan.meet4u.server.BuzzNotification;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.BuzzListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.widget.TimeView;

import java.util.ArrayList;

public class NewsfeedActivity extends MeetActivity implements AdapterView.OnItemClickListener, LoadingAdapterLoader<BuzzNotification> {
    public static void start(Context from) {
        start(from, NewsfeedActivity.class);
    }
    private LoadingListLayout listLayout;
    private TimeView timeView;
    /**
     * Holds the list's items and paging state: load reads its count for the offset, and the
     * callback reports each page back to it.
     */
    BuzzTimeScroller feedController;
    private AdBannerHolder adBanner;

    @Override
    public void load(final LoadingListAdapter<BuzzNotification> adapter, int count) {
        suppressDialog();

        ServerCallback callback = new ServerCallback(this) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse result) {
                BuzzListResponse response = (BuzzListResponse) result;
                // The reported total is what is already held plus the new page, and 20 more when
                // the server says more exist, so the list keeps asking for another page. Example:
                // 40 held and 20 received with hasMore gives 80; without hasMore it gives 60 and
                // paging stops.
                int total = feedController.getCount() + response.getItems().size();
                if (response.hasMore()) total += 20;
                feedController.onPageLoaded(total, response.getItems());
            }
        };
        ApiTask task = new ApiTask(callback, new BuzzListResponse());
        SearchPreferences searchPrefs = userSession.getSearchPreferences();
        Gender gender = searchPrefs.getGender();
        // Gender BOTH sends no gender parameter, so results are not filtered by gender.
        if (gender != Gender.BOTH) {
            task.addParam("gender", gender.getValue());
        }
        task.addParam("ageFrom", searchPrefs.getAgeFrom());
        task.addParam("ageTo", searchPrefs.getAgeTo());
        // The offset is the number of items already loaded, so each request continues where the
        // last page ended; the page size of 20 matches the padding added in the callback.
        task.addParam("offset", count);
        task.addParam("count", 20);
        task.addParam("group", true);
        task.addParam("groupSize", 3);
        task.executeWithAcceptType(MeetApp.getHttpSession(), ApiUrl.FLIRTBUZZ_URL.toString(), "application/xml");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsfeed_activity);
        listLayout = (LoadingListLayout) ViewFinder.find(this, R.id.list_group);
        timeView = (TimeView) ViewFinder.find(this,R.id.when);
        feedController = new BuzzTimeScroller(this);
        feedController.setup(listLayout, null, new ArrayList<BuzzNotification>());
        feedController.setOnItemClickListener(this);
        feedController.attach(timeView);
        userSession.setNotificationCount(0);
        adBanner = new AdBannerHolder((AdView) ViewFinder.find(this, R.id.ad_banner));
        adBanner.load();
    }

    @Override
    protected void onDestroy() {
        feedController.clear();
        adBanner.destroy();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent's adapter is a HeaderViewListAdapter, so the item is read from the adapter it
        // wraps; any item that is not a BuzzNotification is ignored.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();
        Object o = adapter.getWrappedAdapter().getItem(position);
        if (o instanceof BuzzNotification) {
            BuzzNotification buzzNotification = (BuzzNotification) o;
            String link = buzzNotification.getLink();
            Profile profile = buzzNotification.getProfile();
            // Only links that LinkUtils accepts as app links are opened; a null or other link
            // falls back to the author's profile.
            if (link != null && LinkUtils.isAppLink(link)) {
                LinkUtils.open(this, link, profile);
            }else{
                UiUtils.openProfile(this, profile);
            }
        }
    }

    @Override
    protected void onPause() {
        adBanner.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adBanner.resume();
    }
}
