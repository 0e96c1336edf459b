/*
 * Builds one list row for each InviteContact held by the loading adapter. The row shows the name,
 * the phone number and a check box that follows the contact's selection flag. A given convertView
 * is reused, and only the layout is inflated when none is passed in.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.util.ViewFinder;

public class InviteFriendsAdapter extends LoadingListAdapter<InviteContact> {

    public InviteFriendsAdapter(LoadingAdapterLoader<InviteContact> loader) {
        super(loader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteContact item = getItem(position);
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.invite_friends_item, parent, false);
        }
        // Even positions get the darker tint and odd positions the lighter one. The color is set
        // on every bind because a recycled view still carries the color of its previous row.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(0xFFE0E8EB);
        } else {
            convertView.setBackgroundColor(0xFFF8F8F8);
        }
        ViewFinder.<TextView>find(convertView, R.id.name).setText(item.getName());
        ViewFinder.<TextView>find(convertView, R.id.phone_number).setText(item.getPhone());
        ViewFinder.<CheckBox>find(convertView, R.id.check_box).setChecked(item.isSelected());
        return convertView;
    }
}
