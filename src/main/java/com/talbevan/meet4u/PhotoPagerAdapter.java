/*
 * Pages through a profile's photos with one PhotoFragment per position. The photo list is read
 * once in the constructor, and getCount and getItem both use that list object; the state pager
 * adapter creates page fragments through getItem as it needs them.
 */
package com.talbevan.meet4u;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;

import java.util.List;

public class PhotoPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    private List<Image> photos;
    private final Profile profile;

    public PhotoPagerAdapter(FragmentManager fragmentManager, Profile profile) {
        super(fragmentManager);
        this.profile = profile;
        this.photos = profile.getPhotos();
    }

    @Override
    public Fragment getItem(int i) {
        return PhotoFragment.newInstance(profile, photos.get(i));
    }

    @Override
    public int getCount() {
        return photos.size();
    }
}
