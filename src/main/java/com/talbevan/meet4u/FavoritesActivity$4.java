package com.talbevan.meet4u;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.response.FavouritesListResponse;
import com.talbevan.net.ApiTask;

/**
 * Fills the list with one fetched page plus the total count. A response of any other type fails
 * the cast with a ClassCastException.
 */
class FavoritesActivity$4 extends ServerCallback
{
    FavoritesActivity$4(FavoritesActivity activity, MeetActivity object)
    {
      super(object);
      this.activity = activity;
    }

    final FavoritesActivity activity;

    @Override
    public void onResponse(ApiTask apiTask, ApiResponse response)
    {
      FavouritesListResponse listResponse = (FavouritesListResponse)response;
      this.activity.listFragment.setItems(listResponse.getTotal(), listResponse.getItems());
    }
}
