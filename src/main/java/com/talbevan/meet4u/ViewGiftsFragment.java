/*
 * Lists the gifts a contact has received, page by page, and opens the sender's profile when a row
 * is tapped. setContact keeps the contact id in the fragment arguments. The list adapter is
 * created on the first resume and calls load with an item offset, which becomes a 1-based page
 * number for the server. The response's total and items are then fed back to the adapter.
 */
package com.talbevan.meet4u;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.talbevan.list.InflatingListAdapter;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Gift;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.GiftListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.extras.LongExtra;

import java.util.ArrayList;

public class ViewGiftsFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoadingAdapterLoader<Gift> {
  private static final LongExtra contactIdKey = new LongExtra("contactId");

  /**
   * Created once in onResume, after onCreateView has inflated listLayout, and kept across later
   * resumes.
   */
  InflatingListAdapter<Gift> adapter;
  private LoadingListLayout listLayout;

  public static ViewGiftsFragment newInstance(Profile contact) {
    ViewGiftsFragment fragment = new ViewGiftsFragment();
    fragment.setContact(contact);
    return fragment;
  }

  /**
   * An empty bundle set up front lets setContact(contact) write into the arguments, even when the
   * fragment comes from a layout.
   */
  public ViewGiftsFragment() {
    setArguments(new Bundle());
  }

  @Override
  public void load(final LoadingListAdapter<Gift> source, int offset) {
    MeetActivity activity = (MeetActivity) getActivity();
    activity.suppressDialog();
    long contactId = contactIdKey.get(getArguments());
    // Offsets map to 1-based pages of 20: offset 0 is page 1 and offset 40 is page 3.
    int pageSize = 20;
    activity.serverApi.getUserGifts(contactId, offset / pageSize + 1,
            pageSize, new ServerCallback(activity){
      @Override
      protected void onResponse(ApiTask task, ApiResponse response) {
        GiftListResponse giftsResponse = (GiftListResponse) response;
        // The server-reported total tells the adapter how many rows exist in all, which sets how
        // far it keeps loading.
        adapter.onPageLoaded(giftsResponse.getTotal(), giftsResponse.getItems());
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    listLayout = (LoadingListLayout) inflater.inflate(R.layout.view_gifts_fragment, container, false);
    return listLayout;
  }

  @Override
  public void onDestroy() {
    // The adapter is null if the fragment never reached onResume.
    if (adapter != null) {
      adapter.clear();
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Adapter adapter = parent.getAdapter();
    Gift gift = (Gift) adapter.getItem(position);
    UiUtils.openProfile(getActivity(), gift.getProfile());
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adapter == null) {
      adapter = new InflatingListAdapter<Gift>(this, R.layout.gift_item);
      adapter.setup(listLayout, null, new ArrayList<Gift>());
      adapter.setOnItemClickListener(this);
    }
  }

  /**
   * Only the profile id is stored, so the arguments bundle holds the contact without the profile
   * object.
   */
  public void setContact(Profile contact) {
    Bundle args = getArguments();
    contactIdKey.put(args, contact.getProfileId());
  }
}
