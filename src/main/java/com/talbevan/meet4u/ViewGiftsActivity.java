/*
 * Shows the gifts of one contact. start() stores the profile in session state and puts only its id
 * in the intent; onCreate looks the profile up by that id and hands it to the gifts fragment
 * declared in the layout.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.extras.LongExtra;

public class ViewGiftsActivity extends MeetActivity {
  private static final LongExtra contactIdKey = new LongExtra("contactId");

  public static void start(Context context, Profile contact) {
    // The profile is registered here so that onCreate can find it from the id alone.
    MeetApp.getInstance().getSessionState().addProfile(contact);
    Intent viewGiftsIntent = new Intent(context, ViewGiftsActivity.class);
    contactIdKey.put(viewGiftsIntent, contact.getProfileId());
    context.startActivity(viewGiftsIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_gifts_activity);

    long contactId = contactIdKey.get(getIntent());
    Profile contact = sessionState.getProfileById(contactId);
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_gifts_fragment);
    // The hand-off happens only if the layout's fragment is a ViewGiftsFragment.
    if (fragment instanceof ViewGiftsFragment) {
      ((ViewGiftsFragment) fragment).setContact(contact);
    }
  }
}
