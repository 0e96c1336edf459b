package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shown when that view is closed: offers the VIEW_FAV_ME service dialog instead.
 */
class FavoritesActivity$2 extends OneShotClickListener
{
    FavoritesActivity$2(FavoritesActivity activity, AtomicBoolean clicked)
    {
      super(clicked);
      this.activity = activity;
    }
  final FavoritesActivity activity;

    @Override
    public void onClicked(View view)
    {
      ServiceDialogFragment.open(this.activity, ServiceType.VIEW_FAV_ME);
    }
}
