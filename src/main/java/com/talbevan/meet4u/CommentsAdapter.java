/*
 * Feeds a paged comment list with PhotoCommentItem rows and keeps the base adapter's items list
 * and loadedCount in step when a comment is added or removed locally. A tap on a row's remove
 * button only asks the CommentsActivity set through setListener to confirm; the comment leaves the
 * list only when removeComment is called.
 */
package com.talbevan.meet4u;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.meet4u.server.Comment;
import com.talbevan.meet4u.server.Profile;

public class CommentsAdapter extends LoadingListAdapter<Comment> implements View.OnClickListener {

    private final Profile photoOwner;
    private CommentsActivity listener;

    public CommentsAdapter(LoadingAdapterLoader<Comment> loader, Profile photoOwner) {
        super(loader);
        this.photoOwner = photoOwner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment item = getItem(position);
        PhotoCommentItem ci;
        if (convertView instanceof PhotoCommentItem) {
            ci = (PhotoCommentItem) convertView;
        } else {
            // Only a newly inflated row gets init, the viewer's profile and the photo owner; a
            // recycled PhotoCommentItem keeps those from its first setup and is just rebound.
            ci = (PhotoCommentItem) inflater.inflate(R.layout.photo_comment_item, parent, false);
            ci.init();
            ci.setUser(MeetApp.getInstance().getUserSession().getProfile());
            ci.setPhotoOwner(photoOwner);
        }
        ci.bind(item, position);
        
        Button remove = ci.getRemoveButton();
        // The tag is reset on every bind because a recycled row's button would otherwise still
        // carry the comment it showed before.
        remove.setTag(item);
        remove.setOnClickListener(this);
        
        return ci;
    }

    public void setListener(CommentsActivity listener) {
        this.listener = listener;
    }

    public void addComment(Comment comment) {
        // Inserting at index 0 and then reporting loadedCount + 1 keeps the loaded count equal to
        // the item count; setSelection(0) then scrolls to the new comment.
        items.add(0, comment);
        onPageLoaded(loadedCount + 1);
        getListView().setSelection(0);
    }

    @Override
    public void onClick(View v) {
        Comment comment = (Comment) v.getTag();
        listener.confirmRemoveComment(comment);
    }

    public void removeComment(Comment comment) {
        items.remove(comment);
        loadedCount--;
        notifyDataSetChanged();
    }
}
