/*
 * Robolectric tests of the free points hub, which hub reaches by signing up, logging in and going
 * through the money screens. The invite test registers AddressBook as the contacts provider so the
 * invite screen reads a fixed address book. It then checks the selection rules, the SMS sent and
 * the points credited. The offer-wall test checks the app's own wall and that choosing another
 * provider starts no screen.
 */
package com.talbevan.meet4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.talbevan.meet4u.server.AppConfig;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Free points: the hub, inviting phone contacts by SMS, the offer walls. */
public class FreePointsTest extends AppTestCase {
  /** The address book: Anna (two numbers), Boris (one), Carl (none). */
  public static class AddressBook extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Answers two kinds of query: the contacts URI returns all three contacts, and any other URI
     * is treated as a phone lookup filtered by args[0] as the contact id, so args must be
     * non-null.
     */
    @Override public Cursor query(Uri uri, String[] p, String where, String[] args, String order) {
      if (uri.equals(Contacts.CONTENT_URI)) {
        MatrixCursor c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
        c.addRow(new Object[] {1, "Anna", 1});
        c.addRow(new Object[] {2, "Boris", 1});
        c.addRow(new Object[] {3, "Carl", 0});
        return c;
      }
      MatrixCursor c = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER});
      String[][] phones = {{"1", "+79160000001"}, {"1", "+79160000002"}, {"2", "+79160000003"}};
      for (String[] row : phones) {
        // E.g. args {"1"} yields Anna's two rows, {"2"} Boris's one, and {"3"} an empty cursor, in
        // line with Carl's HAS_PHONE_NUMBER of 0.
        if (row[0].equals(args[0])) {
          c.addRow(row);
        }
      }
      return c;
    }
    /**
     * Type lookups and writes do nothing and return null or 0.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String w, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
  }

  private static FreepointsActivity hub(String email) throws Exception {
    signUp(email, "secret1", "Fedor", true);
    FlirtsActivity main = logIn(email, "secret1");
    main.findViewById(R.id.money_btn).performClick();
    MoneyUSSRActivity methods = next(main, MoneyUSSRActivity.class);
    methods.findViewById(R.id.free_points_btn).performClick();
    return next(methods, FreepointsActivity.class);
  }

  @Test
  public void invitesTheChosenContactsBySmsAndIsCredited() throws Exception {
    // Registered before the invite screen starts, so the screen's contact queries reach
    // AddressBook.
    Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    FreepointsActivity hub = hub("inviter@x.org");
    assertEquals(hub.getString(R.string.invite_descr, 10), ((TextView) hub.findViewById(R.id.invite_descr)).getText().toString());
    hub.findViewById(R.id.invite_btn).performClick();
    InviteFriendsActivity invite = next(hub, InviteFriendsActivity.class);
    ListView list = (ListView) invite.findViewById(R.id.list_group).findViewById(android.R.id.list);
    waitFor("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
    screenshot(invite, "invite_friends");
    Dialog before = ShadowDialog.getLatestDialog();
    invite.findViewById(R.id.unselect_btn).performClick();
    invite.findViewById(R.id.send_btn).performClick();
    // With everything unselected, send opens no dialog: the latest dialog is still the one from
    // before the tap.
    assertSame(before, ShadowDialog.getLatestDialog());
    invite.findViewById(R.id.select_btn).performClick();
    // select_btn selects every row, and tapping row 1 deselects it, leaving two.
    list.performItemClick(list.getChildAt(1), 1, 1);
    invite.findViewById(R.id.send_btn).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    // The confirm alert names 2 invitations worth 20 points, 10 each as invite_descr stated.
    assertEquals(invite.getString(R.string.invite_friends_alert, 2, 20),
        ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The looper run lets the sends go out; the last SMS goes to Boris's number.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("+79160000003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    // Two invitations at 10 points each raise the balance from 100 to 120.
    waitFor("the invitations credited", () -> asUser("inviter@x.org", "/app/rest/money/getBalance")
        .getJSONObject("balance").getInt("@points") == 120);
  }

  @Test
  public void ownOfferWallListsOffersAndOtherWallsShowNone() throws Exception {
    FreepointsActivity hub = hub("offers@x.org");
    // The app's own offer wall is reached through publish_btn, which must be visible.
    assertEquals(View.VISIBLE, hub.findViewById(R.id.publish_btn).getVisibility());
    hub.findViewById(R.id.publish_btn).performClick();
    MeetOfferWall wall = next(hub, MeetOfferWall.class);
    waitFor("the offers", () -> wall.adapter.getCount() == 3);
    ListView list = wall.adapter.getListView();
    // Running the looper lets the list lay out its children before getChildAt reads them.
    shadowOf(Looper.getMainLooper()).idle();
    screenshot(wall, "offer_wall");
    // The offer checked is the one drawn at child 1, with a 20-point reward.
    View first = list.getChildAt(1);
    assertEquals("Photo editor", ((TextView) first.findViewById(R.id.title)).getText().toString());
    assertEquals(wall.getString(R.string.offer_points_format, 20), ((TextView) first.findViewById(R.id.reward)).getText().toString());

    AppConfig tapjoy = new AppConfig();
    tapjoy.parse(new JSONObject().put("@offerProviders", "Tapjoy"));
    // Selecting a config that names Tapjoy switches the offer wall manager; showOfferWall then
    // starts no screen, so peekNextStartedActivity stays null.
    app().getUserSession().getOfferWallManager().selectProvider(tapjoy);
    UiUtils.showOfferWall(hub);
    assertNull(shadowOf(hub).peekNextStartedActivity());
  }
}
