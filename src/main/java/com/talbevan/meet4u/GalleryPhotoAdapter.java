/*
 * Shows the given photo list in a grid, one PhotoGridItem per image, all tied to the same profile.
 * Cells are inflated once and reused through convertView, and each getView call rebinds the cell
 * to its photo and position.
 */
package com.talbevan.meet4u;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;

import java.util.List;

/**
 * Grid adapter over a fixed photo list. Item ids are positions, so they are not stable if the list
 * changes.
 */
public class GalleryPhotoAdapter extends BaseAdapter {

    private final Profile profile;
    private final LayoutInflater inflater;
    private List<Image> photos;

    public GalleryPhotoAdapter(Profile profile, List<Image> photos, LayoutInflater inflater) {
        this.profile = profile;
        // Kept by reference, not copied, so the caller's later edits to the list show up when the
        // grid next reads it.
        this.photos = photos;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Image photo = photos.get(position);
        PhotoGridItem item;
        // Any non-null convertView is assumed to be a PhotoGridItem from this adapter. The contact
        // is set only on inflate, because it is the same for every cell.
        if (convertView == null) {
            item = (PhotoGridItem) inflater.inflate(R.layout.photo_grid_item, parent, false);
            // init runs once per inflated cell, before its first bind.
            item.init();
            item.setContact(profile);
        } else {
            item = (PhotoGridItem) convertView;
        }
        // Runs on every call, so a recycled cell shows the new photo and position.
        item.bind(photo, position);

        return item;
    }
}
