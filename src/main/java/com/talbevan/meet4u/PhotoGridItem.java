/*
 * Grid cell for one profile photo. bind applies the contact's gender image and then loads the
 * photo URL into the cell, so setContact must be called before bind.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.adapter.ItemView;

public class PhotoGridItem extends FrameLayout implements ItemView<Image> {
    public PhotoGridItem(Context context) {
        super(context);
    }

    public PhotoGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private ImageButton editButton;
    private ImageView photo;
    private Profile contact;
    @Override
    public void init() {
        photo = (ImageView) ViewFinder.find(this, R.id.photo);
        editButton = (ImageButton) ViewFinder.find(this, R.id.edit_btn);
    }

    @Override
    public void bind(Image image, int position) {
        contact.getGender().setSmallImage(photo);
        photo.setTag(R.id.position_tag, position);
        UiUtils.loadImage(photo, image.getUrl(), false);
        // The button carries its Image as a tag, so one shared click listener can tell which photo
        // it was pressed for.
        editButton.setTag(image);
    }

    public void setContact(Profile contact) {
        this.contact = contact;
    }

    public void setOnEditClickListener(View.OnClickListener onCLickListener) {
        // Setting a listener also makes the edit button visible; cells that never get one keep the
        // visibility given by the layout.
        editButton.setOnClickListener(onCLickListener);
        editButton.setVisibility(VISIBLE);
    }
}
