/*
 * Shows the comments on one photo of a contact, lets the user post new comments and remove
 * existing ones, and pages comments in through load. start records the contact in session state
 * and passes only its id and the photo through the intent, and onCreate looks the profile up again
 * by that id. Posts and removals update the adapter and the photo's comment count locally before
 * the server call. A BillingManager is created in onCreate and disposed in onDestroy; it gets
 * first claim on activity results and is used to show the promo that can block posting.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Comment;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.response.CommentListResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.LongExtra;
import com.talbevan.util.extras.SerializableExtra;

import java.util.ArrayList;
import java.util.Collections;

public class CommentsActivity extends MeetActivity
    implements AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        LoadingAdapterLoader<Comment> {

  private static final LongExtra contactIdKey = new LongExtra("contactId");
  private static final SerializableExtra<Image> photoKey = new SerializableExtra<Image>("photo");

  EditText commentInput;
  CommentsAdapter commentsAdapter;
  BillingManager resultHandler;
  Profile contact;
  Image photo;

  private Button sendButton;

  public static void start(Context context, Profile contact, Image photo) {
    // The profile goes into session state because only its id is put in the intent; onCreate looks
    // it up there by that id.
    MeetApp.getInstance().getSessionState().addProfile(contact);
    Intent intent = new Intent(context, CommentsActivity.class);
    contactIdKey.put(intent, contact.getProfileId());
    photoKey.put(intent, photo);
    context.startActivity(intent);
  }

  private void removeComment(long commentId) {
    suppressDialog();
    serverApi.removePhotoComment(contact.getProfileId(), photo.getId(), commentId, new ServerCallback(this));
  }

  /**
   * The caller has already added the comment to the adapter, so the server response only refreshes
   * the list.
   */
  private void postComment(Comment comment) {
    suppressDialog();
    serverApi.addPhotoComment(
        contact.getProfileId(),
        photo.getId(),
        comment,
        new ServerCallback(this) {
          @Override
          protected void onResponse(ApiTask task, ApiResponse response) {
            commentsAdapter.notifyDataSetChanged();
          }
        });
  }

  public void confirmRemoveComment(final Comment comment) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.remove_comment);
    builder.setPositiveButton(
        R.string.yes,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The comment is removed and the photo's count decremented locally before the server
            // request is sent.
            commentsAdapter.removeComment(comment);
            photo.changeCommentCount(-1);
            removeComment(comment.getId());
          }
        });
    builder.setNegativeButton(R.string.no, null);
    builder.show();
  }

  @Override
  protected void onMenuOpened() {
    InputMethodManager imm =
        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Hides the soft keyboard for the comment field whenever the menu opens.
    imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The BillingManager gets the first chance at every result; only results it does not handle go
    // to the default handling.
    if (!resultHandler.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.comments_activity);

    long contactId = contactIdKey.get(getIntent());
    // Depends on start having placed this profile in session state under the same id.
    contact = sessionState.getProfileById(contactId);
    photo = photoKey.get(getIntent());

    commentInput = (EditText) ViewFinder.find(this, R.id.comment);
    commentInput.setOnEditorActionListener(this);

    sendButton = (Button) ViewFinder.find(this, R.id.send_btn);
    sendButton.setOnClickListener(
        new OneShotClickListener(clickGuard) {
          @Override
          public void onClicked(View v) {
            // While a promo is pending, nothing is posted and the typed text stays in the field;
            // only the keyboard is hidden before the promo shows.
            if (isPromoPending()) {
              InputMethodManager imm =
                  (InputMethodManager) CommentsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
              showPromo(resultHandler, contact);
            } else {
              String message = commentInput.getText().toString().trim();
              // Input that is empty after trimming sends nothing, but the field is still cleared
              // below.
              if (message.length() > 0) {
                Comment comment = new Comment(userSession.getProfile(), message);
                postComment(comment);
                // The comment is added to the list at once, without waiting for the server's
                // reply.
                commentsAdapter.addComment(comment);
                photo.changeCommentCount(1);
              }

              commentInput.setText("");
              reset();
            }
          }
        });

    LoadingListLayout layout = (LoadingListLayout) ViewFinder.find(this, R.id.list_group);

    commentsAdapter = new CommentsAdapter(this, contact);
    commentsAdapter.setup(layout, null, new ArrayList<Comment>());
    commentsAdapter.setOnItemClickListener(this);
    commentsAdapter.setListener(this);

    resultHandler = new BillingManager(this);
    // Existing purchases are queried as soon as the screen opens.
    resultHandler.queryPurchases();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Profile user = userSession.getProfile();

    // Compares object identity, so the photo menu appears only when the contact is the same
    // Profile instance as the session user.
    if (user != null && user == contact) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.photo_menu, menu);
      return true;
    } else {
      return super.onCreateOptionsMenu(menu);
    }
  }

  @Override
  protected void onDestroy() {
    commentsAdapter.clear();
    resultHandler.dispose();
    super.onDestroy();
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEND) {
      // IME Send goes through the button, so it follows the same promo check and one-shot click
      // guard as a tap.
      sendButton.performClick();
      return true;
    }
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The list hands back a HeaderViewListAdapter, so positions include header and footer rows;
    // the null check skips rows that have no Comment.
    Comment comment = (Comment) ((HeaderViewListAdapter) parent.getAdapter()).getItem(position);
    if (comment != null) {
      UiUtils.openProfile(this, comment.getUser());
    }
  }

  @Override
  public void load(LoadingListAdapter<Comment> adapter, int offset) {
    // When the photo has no comments, no request is made and the adapter gets a total of 0 with an
    // empty page. Unlike the chat list, the offset goes to the server unchanged.
    if (photo.hasNoComments()) {
      commentsAdapter.onPageLoaded(0, Collections.<Comment>emptyList());
    } else {
      suppressDialog();
      serverApi.getPhotoComments(
          contact.getProfileId(),
          photo.getId(),
          offset,
          new ServerCallback(this) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse response) {
              CommentListResponse commentsResponse = (CommentListResponse) response;
              commentsAdapter.onPageLoaded(
                  commentsResponse.getTotal(),
                  commentsResponse.getItems());
            }
          });
    }
  }
}
