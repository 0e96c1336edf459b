/*
 * Pages through a profile's photos. Each page inflates a photo item and starts loading its image.
 * The Image object, not the view, is the page key. instantiateItem stores the layout under its
 * Image. isViewFromObject matches through the same map, and destroyItem removes and recycles the
 * layout. recycleAll releases the images of every page still alive but removes no pages.
 */
package com.talbevan.meet4u;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WantDatePhotoAdapter extends PagerAdapter {

	private final Profile profile;
	private List<Image> images;
	/**
	 * Holds only the pages that currently exist. Image defines no equals of its own, so each Image
	 * instance is a separate key.
	 */
	private Map<Image, View> viewsByImage = new HashMap<Image, View>(2);
	private final LayoutInflater inflater;

	public WantDatePhotoAdapter(Profile profile, LayoutInflater inflater) {
		this.profile = profile;
		// getCount and instantiateItem both read this list, so pager positions are indexes into
		// it.
		images = profile.getPhotos();
		this.inflater = inflater;
	}

    private void bindImage(View itemLayout, Image item, int position) {
        final ImageView imageView = (ImageView) ViewFinder.find(itemLayout, R.id.photo);
        // The gender's small picture goes in first, so the page shows it until the photo loads, or
        // for good when there is no url.
        profile.getGender().setSmallImage(imageView);
        final String photoUrl = item.getUrl();
        // An empty or null url shows the wait view and starts no load.
        if (photoUrl == null || photoUrl.length() == 0) {
            itemLayout.findViewById(R.id.wait).setVisibility(View.VISIBLE);
        } else {
            UiUtils.loadWithProgress(imageView, itemLayout, photoUrl);
        }
    }

    private void recycleView(ViewGroup itemLayout) {
        final ImageView imageView = (ImageView) ViewFinder.find(itemLayout, R.id.photo);
		final Drawable drawable = imageView.getDrawable();
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setBitmapCallback(null);
		}
        // The view lets go of its drawable, and a RecyclingBitmapDrawable loses its bitmap
        // callback, before the layout's children are removed.
        imageView.setImageDrawable(null);
        itemLayout.removeAllViews();
    }

    /**
     * The layouts are recycled but stay in viewsByImage and in their container.
     */
    public void recycleAll() {
        for (View itemLayout : viewsByImage.values()) {
            recycleView((ViewGroup) itemLayout);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent and added to the container by hand below.
        final View itemLayout = inflater.inflate(R.layout.want_date_photo_item, null);
        final Image item = images.get(position);
        viewsByImage.put(item, itemLayout);
        bindImage(itemLayout, item, position);
        container.addView(itemLayout);
        // The Image is returned as the key that destroyItem and isViewFromObject look up in
        // viewsByImage.
        return item;
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing first means a second destroy of the same key finds null and does nothing.
        ViewGroup itemLayout = (ViewGroup) viewsByImage.remove(object);
        if (itemLayout != null) {
            recycleView(itemLayout);
            container.removeView(itemLayout);
		}
	}

	@Override
    public boolean isViewFromObject(View view, Object object) {
        return view == viewsByImage.get(object);
	}

	@Override
	public int getCount() {
		return images.size();
	}
}
