package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.OneShotClickListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The empty-list button leads to the flirts screen, passing false to FlirtsActivity.start.
 */
class FavoritesActivity$3 extends OneShotClickListener
{
    FavoritesActivity$3(FavoritesActivity activity, AtomicBoolean clicked)
    {
      super(clicked);
      this.activity = activity;
    }
  final FavoritesActivity activity;

    @Override
    public void onClicked(View view)
    {
      FlirtsActivity.open(this.activity, false);
    }
}
