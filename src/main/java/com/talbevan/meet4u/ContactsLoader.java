/*
 * Reads the phone contacts on a worker thread and hands them back on the thread that called start.
 * start saves the resolver and creates a Handler on the calling thread's looper. It also creates a
 * new list, then starts a thread whose run fills that list and sends an empty message.
 * handleMessage then passes the finished list to the activity's onContactsLoaded. A contact gets
 * one InviteContact for each non-empty phone number.
 */
package com.talbevan.meet4u;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

class ContactsLoader implements Handler.Callback, Runnable {

    private InviteFriendsActivity activity;
    private ContentResolver resolver;
    private Handler handler;
    private List<InviteContact> contacts;

    public ContactsLoader(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    private void loadContacts(ContentResolver resolver, List<InviteContact> contacts) {
        Cursor contactCursor = resolver.query(Contacts.CONTENT_URI, null, null, null, null);
        // If the query returns no rows, no column indexes are looked up, but the cursor is still
        // closed below.
        if(contactCursor.getCount() > 0) {
            int idCol = contactCursor.getColumnIndex(Contacts._ID);
            int nameCol = contactCursor.getColumnIndex(Contacts.DISPLAY_NAME);
            // HAS_PHONE_NUMBER is read as an int, and only a positive value leads to the
            // per-contact phone query.
            int phoneCol = contactCursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
            while (contactCursor.moveToNext()) {
                String id = contactCursor.getString(idCol);
                String name = contactCursor.getString(nameCol);
                int phones = contactCursor.getInt(phoneCol);
                if (phones > 0) {
                    loadPhones(resolver, contacts, id, name);
                }
            }
        }
        contactCursor.close();
    }

    private void loadPhones(ContentResolver resolver, List<InviteContact> contacts, String id, String name) {
        // Runs one query for each contact, with the contact id passed as a bound selection
        // argument rather than placed in the string.
        final String where = Phone.CONTACT_ID + " = ?";
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, null, where, new String[] {id}, null);
        int col = phoneCursor.getColumnIndex(Phone.NUMBER);
        while (phoneCursor.moveToNext()) {
            String number = phoneCursor.getString(col);
            // Null and empty numbers are skipped. A contact with three numbers adds three entries,
            // all with the same name.
            if (number != null && number.length() > 0) {
                contacts.add(new InviteContact(name, number));
            }
        }
        phoneCursor.close();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the thread that called start, and receives the same list object that the worker
        // thread filled.
        activity.onContactsLoaded(contacts);
        return true;
    }

    public void start(ContentResolver resolver) {
        this.resolver = resolver;
        // The Handler has to be created here, on the calling thread, so that handleMessage runs on
        // that thread and not on the loader thread.
        handler = new Handler(this);
        contacts = new ArrayList<InviteContact>();
        new Thread(this, getClass().getSimpleName()).start();
    }

    @Override
    public void run() {
        loadContacts(resolver, contacts);
        // The message is sent only after loadContacts returns, so the list is complete before the
        // activity gets it.
        handler.sendEmptyMessage(0);
    }
}
