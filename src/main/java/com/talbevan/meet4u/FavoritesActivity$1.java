package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the list of who favourited the user. The shared flag is passed to OneShotClickListener.
 */
class FavoritesActivity$1 extends OneShotClickListener
{
    FavoritesActivity$1(FavoritesActivity activity, AtomicBoolean clicked)
    {
      super(clicked);
      this.activity = activity;
    }

    final FavoritesActivity activity;

    @Override
    public void onClicked(View view)
    {
      WhoFavoriteMeActivity.start(this.activity);
    }
}
