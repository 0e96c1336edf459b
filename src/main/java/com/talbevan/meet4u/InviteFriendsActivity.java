/*
 * Lets the user pick phone contacts and send each selected one an SMS invitation. load, from the
 * LoadingAdapterLoader interface, starts ContactsLoader, and the whole result is handed to
 * onContactsLoaded as one page; the buttons only act after that. Send asks for confirmation,
 * showing the number of invites and their points. Confirming sends the messages and reports the
 * sent count to the server.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talbevan.list.LoadingAdapterLoader;
import com.talbevan.list.LoadingListAdapter;
import com.talbevan.list.LoadingListLayout;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.InvitationSettings;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, LoadingAdapterLoader<InviteContact> {

    private boolean loaded;
    private InvitationSettings inviteMessage;
    private Button sendButton;
    private Button selectAllButton;
    private Button unselectAllButton;
    private LoadingListAdapter<InviteContact> contactList;

    public static void start(final Context context) {
        start(context, InviteFriendsActivity.class);
    }

    /**
     * Every item's flag is changed first, then a single notifyDataSetChanged redraws the rows.
     */
    private void setAllSelected(boolean selected) {

        for (int i = 0,
             size = contactList.getCount(); i < size; ++i) {
            contactList.getItem(i).setSelected(selected);
        }
        contactList.notifyDataSetChanged();
    }

    /**
     * The count is taken from the adapter at call time, so it reflects every toggle made so far.
     */
    private int countSelected() {
        int selectedCount = 0;

        for (int i = 0,
             size = contactList.getCount(); i < size; ++i) {
            selectedCount += contactList.getItem(i).isSelected() ? 1 : 0;
        }
        return selectedCount;
    }

    private void sendInvitations() {
        final String message = inviteMessage.getSmsText();
        final SmsManager smsManager = SmsManager.getDefault();
        // Without an SmsManager or a configured SMS text nothing is sent, and a toast reports that
        // sending is not possible.
        if (smsManager != null && message != null) {
            int count = 0;
            for (int i = 0,
                 size = contactList.getCount(); i < size; ++i) {
                final InviteContact item = contactList.getItem(i);
                if (item.isSelected()) {
                    // One text message goes to each selected contact. The selection is read again
                    // here rather than taken from the count shown in the dialog.
                    smsManager.sendTextMessage(item.getPhone(), null, message, null, null);
                    ++count;
                }
            }
            suppressDialog();
            // The posted count is the number of messages handed to SmsManager. No sent or delivery
            // intents are passed, so it does not confirm delivery.
            final ApiTask task = new ApiTask(new ServerCallback(this), new ApiResponse());
            task.addParam("count", count);
            task.execute(MeetApp.getHttpSession(), ApiUrl.SMS_CONFIRM_URL.toString());
        } else {
            Toast.makeText(this, R.string.unable_send_sms, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void load(LoadingListAdapter<InviteContact> adapter, int count) {
        // The requested count and the adapter argument are not used, and contacts are always
        // loaded in full.
        new ContactsLoader(this).start(getContentResolver());
    }

    protected void onContactsLoaded(List<InviteContact> items) {
        // The list size serves as the total, so after this single page the adapter has every item
        // loaded.
        contactList.onPageLoaded(items.size(), items);
        loaded = true;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        sendInvitations();
    }

    @Override
    public void onClick(final View v) {
        // Clicks that come before onContactsLoaded has run are ignored.
        if (loaded) {
            if (v == sendButton) {
                int selectedCount = countSelected();
                final int cost = inviteMessage.getPointsPerInvite();
                if (selectedCount > 0) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    final Resources resources = getResources();
                    // The dialog shows the selected count and its total cost: 3 contacts at 5
                    // points each show 3 and 15. With no contact selected, no dialog appears.
                    final String message = resources.getString(R.string.invite_friends_alert, selectedCount,
                            selectedCount * cost);
                    alert.setMessage(message);
                    // The positive button uses this activity as its DialogInterface listener,
                    // whose onClick runs sendInvitations.
                    alert.setPositiveButton(R.string.yes, this);
                    alert.setNegativeButton(R.string.no, null);
                    alert.show();
                }
            } else if (v == selectAllButton) {
                setAllSelected(true);
            } else if (v == unselectAllButton) {
                setAllSelected(false);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends_activity);
        sendButton = (Button) ViewFinder.find(this, R.id.send_btn);
        sendButton.setOnClickListener(this);
        selectAllButton = (Button) ViewFinder.find(this, R.id.select_btn);
        selectAllButton.setOnClickListener(this);
        unselectAllButton = (Button) ViewFinder.find(this, R.id.unselect_btn);
        unselectAllButton.setOnClickListener(this);

        final LoadingListLayout listLayout = (LoadingListLayout) ViewFinder.find(this, R.id.list_group);
        contactList = new InviteFriendsAdapter(this);
        contactList.setup(listLayout, null, new ArrayList<InviteContact>());
        contactList.setOnItemClickListener(this);

        // The invitation settings are read once here; both the cost in the dialog and the SMS text
        // come from this reference.
        inviteMessage = userSession.getInvitationSettings();
    }

    @Override
    protected void onDestroy() {
        // The adapter is cleared before the activity's own teardown runs.
        contactList.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The list's adapter is a HeaderViewListAdapter wrapping the contact adapter, so it is
        // unwrapped to reach the InviteContact items.
        final HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
        final ListAdapter listAdapter = headerViewListAdapter.getWrappedAdapter();
        final InviteContact item = (InviteContact) listAdapter.getItem(position);
        item.toggleSelected();
        contactList.notifyDataSetChanged();
    }
}
