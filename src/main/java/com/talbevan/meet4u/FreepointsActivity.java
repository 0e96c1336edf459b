/*
 * Shows two ways to earn points, an invite-friends button and an offer-wall button, each with its
 * own description. The invite part is set once in onCreate from the session's invitation settings.
 * The offer-wall part is checked again on every onStart from the offer-wall manager's provider
 * flag.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevan.OneShotClickListener;
import com.talbevan.meet4u.server.InvitationSettings;
import com.talbevan.util.ViewFinder;

public class FreepointsActivity extends MeetActivity {
  private Button publishButton;
  private TextView publisherDescr;
  private Button inviteButton;

  public static void open(Context context) {
    start(context, FreepointsActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.freepoints_activity);
    TextView inviteDescr = ViewFinder.find(this, R.id.invite_descr);
    inviteButton = ViewFinder.find(this, R.id.invite_btn);
    inviteButton.setOnClickListener(new OneShotClickListener(clickGuard) {
      @Override
      public void onClicked(View view) {
        InviteFriendsActivity.start(FreepointsActivity.this);
      }
    });

    publisherDescr = ViewFinder.find(this, R.id.publisher_descr);

    publishButton = ViewFinder.find(this, R.id.publish_btn);
    publishButton.setOnClickListener(new OneShotClickListener(clickGuard) {
      @Override
      public void onClicked(View v) {
        UiUtils.showOfferWall(FreepointsActivity.this);
      }
    });

    InvitationSettings invitationSettings = userSession.getInvitationSettings();

    // The invite part shows only when settings exist and have SMS text. Its description is
    // formatted with the points given per invite, and otherwise both views are removed from the
    // layout.
    if (invitationSettings != null && invitationSettings.hasSmsText()) {
      Resources resources = getResources();

      String text = resources.getString(R.string.invite_descr, invitationSettings.getPointsPerInvite());
      inviteDescr.setText(text);
      inviteDescr.setVisibility(View.VISIBLE);
      inviteButton.setVisibility(View.VISIBLE);
    } else {
      inviteDescr.setVisibility(View.GONE);
      inviteButton.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    OfferWallManager manager = userSession.getOfferWallManager();

    // The check runs in onStart, so the publisher part follows the manager's current flag each
    // time the screen starts. A missing manager or a flag of 0 or less hides it.
    if (manager != null && manager.getProviderFlag() > 0) {
      publisherDescr.setVisibility(View.VISIBLE);
      publishButton.setVisibility(View.VISIBLE);
    } else {
      publisherDescr.setVisibility(View.GONE);
      publishButton.setVisibility(View.GONE);
    }
  }
}
