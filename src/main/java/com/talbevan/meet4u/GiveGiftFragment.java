/*
 * Shows a paged grid of gifts and sends a chosen one to a recipient profile after the user
 * confirms. newInstance registers the profile in session state and stores only its id in the
 * arguments; onCreateView later resolves the profile from session state by that id. The adapter is
 * built on first resume and calls back into load for each page of 30 gifts. A click opens a
 * confirmation dialog, checks the point balance, and orders the gift. On success it bumps the
 * recipient's gift count. The adapter is released in onDestroy.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.talbevan.list.BaseLoadingAdapter;
import com.talbevan.list.GridAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.GiftItem;
import com.talbevan.meet4u.server.response.GiftItemListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.extras.LongExtra;

import java.util.ArrayList;

public class GiveGiftFragment extends Fragment
    implements AdapterView.OnItemClickListener, PagedAdapterLoader<GiftItem> {

    /**
     * Argument key holding the recipient's profile id; setProfile writes it and onCreateView reads
     * it back.
     */
    private static final LongExtra contactIdExtra = new LongExtra("contactId");
	
	/**
	 * Resolved from session state in onCreateView rather than kept from newInstance, so it stays
	 * null until the view is created.
	 */
	Profile profile;
    GridAdapter<GiftItem> adapter;

    /**
     * Gives the fragment an empty arguments bundle up front, so setProfile can write into
     * getArguments() straight away.
     */
    public GiveGiftFragment() {
        setArguments(new Bundle());
    }

    /**
     * The profile is added to session state first because onCreateView can only find it there by
     * id.
     */
    public static GiveGiftFragment newInstance(Profile profile) {
        MeetApp.getInstance().getSessionState().addProfile(profile);
        GiveGiftFragment fragment = new GiveGiftFragment();
        fragment.setProfile(profile);
        return fragment;
    }

    @Override
    public void load(final BaseLoadingAdapter<GiftItem> adapter, final int offset) {
        final MeetActivity a = (MeetActivity) getActivity();
        a.suppressDialog();
        a.serverApi.getGifts(offset, 30, new ServerCallback(a) {
            @Override
            protected void onResponse(ApiTask t, ApiResponse response) {
                GiftItemListResponse r = (GiftItemListResponse) response;
                GiveGiftFragment.this.adapter.onPageLoaded(r.getTotal(), r.getItems());
            }
        });
    }

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.give_gift_fragment, container, false);
        long contactId = contactIdExtra.get(getArguments());
        profile = MeetApp.getInstance().getSessionState().getProfileById(contactId);
		return view;
	}

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid's adapter is a HeaderViewListAdapter wrapping the gift adapter, so the item is
        // read from the wrapped adapter at the given position.
        final GiftItem item = (GiftItem) ((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter().getItem(position);

        final MeetActivity activity = (MeetActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.gift_icon);
        builder.setTitle(R.string.send_gift);
        builder.setMessage(getResources().getString(R.string.give_gift_question, profile.getUserName()));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int price = item.getCostInPoints();
                // checkPoints returns true when the balance is too low and then shows its own
                // top-up dialog, so the order is sent only on false.
                if (!UiUtils.checkPoints(activity, price)) {
                    activity.suppressDialog();
                    activity.serverApi.orderGift(profile.getProfileId(),
                            item.getId(), new ServerCallback(activity) {
                        @Override
                        protected void onResponse(ApiTask t, ApiResponse response) {
                            // increment gifts count
                            profile.incrementGiftsCount();
                            String message = getResources().getString(R.string.gift_sent_format, profile.getUserName());
                            // inherited from MeetActivity
                            activity.showMessage(null, message);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once, on first resume, because setup needs getView; later resumes reuse it.
        if (adapter == null) {
            adapter = new GiveGiftAdapter(this);
            adapter.setup(getView(), null, R.string.no_results, new ArrayList<GiftItem>());
            adapter.setOnItemClickListener(this);
        }
    }

    /**
     * Stores only the id; the profile must also be in session state for onCreateView to resolve
     * it, which newInstance ensures.
     */
    public void setProfile(Profile profile) {
        contactIdExtra.put(getArguments(), profile.getProfileId());
    }

}
