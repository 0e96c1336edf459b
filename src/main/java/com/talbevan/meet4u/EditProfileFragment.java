/*
 * Profile editing screen. It first fills its inputs from the session's cached profile, then
 * fetches the profile from the server, replaces the cached one and builds one collapsible panel
 * per extended field. Each panel gets a FieldChangeTracker. In onPause each basic value is
 * compared with the profile: unchanged values go to saveProfile as null, changed ones are also
 * written into the profile. Changed extended fields are packed into one JSON string. profile,
 * birthDate and changeTrackers are the state shared between loading, editing and saving.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talbevan.ThrottledClickListener;
import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.FieldOption;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ProfileField;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.meet4u.server.response.UserResponse;
import com.talbevan.net.ApiTask;
import com.talbevan.util.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment {

    /**
     * Format for the birth date display, e.g. 1995-03-07.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private EditText nameEdit;
    private EditText statusEdit;
    private EditText heightEdit;
    private Button addPhotoButton;
    private TextView locationView;

    private LinearLayout detailsTable;
    /**
     * Rebuilt by each buildDetailViews call; stays null until the server profile arrives, and
     * onPause then sends no extended data.
     */
    private List<FieldChangeTracker> changeTrackers;

    /**
     * The panel last opened through a header click; used to keep at most one panel expanded at a
     * time.
     */
    ExpandableDetailView currentDetailView;

    View loadingView;
    View infoGroup;

    Profile profile;

    TextView dateView;
    /**
     * Date being edited; starts as the profile's birthday and is replaced by the picker.
     */
    Date birthDate;

    /**
     * Accordion behaviour: tapping the open panel's header toggles it, and tapping another header
     * collapses the previous panel and expands the new one. The header's tag must be its
     * ExpandableDetailView.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag instanceof ExpandableDetailView) {
                if (tag == currentDetailView) {
                    if (currentDetailView.isExpanded()) {
                        currentDetailView.collapse();
                    } else {
                        currentDetailView.expand();
                    }
                } else {
                    if (currentDetailView != null) {
                        currentDetailView.collapse();
                    }

                    currentDetailView = (ExpandableDetailView) tag;
                    currentDetailView.expand();
                }
            }
        }
    };

    /**
     * Runs from the server callback and returns early if the fragment is detached. Fields with no
     * options, or of an unrecognised type, get no panel and no tracker.
     */
    final void buildDetailViews() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        List<ProfileField> fields = profile.getExtendedFields();
        changeTrackers = new ArrayList<FieldChangeTracker>();

        if (fields != null) {
            for (ProfileField field: fields) {
                List<FieldOption> options = field.getOptions();
                if (options == null || options.size() == 0) {
                    continue;
                }

                FieldChangeTracker changeTracker = null;
                View valueView = null;
                // For text and number fields this decides whether the first option's value is put
                // into the box.
                boolean hasValue = field.isChecked();

                ExpandableDetailView dv = (ExpandableDetailView) layoutInflater.inflate(R.layout.detail, detailsTable, false);
                dv.findViews();
                dv.setCaption(field.getCaption());

                if (field.isCheckType()) {
                    LinearLayout panel = new LinearLayout(getActivity());
                    panel.setOrientation(LinearLayout.VERTICAL);
                    CheckBoxFieldTracker tracker = new CheckBoxFieldTracker(field);

                    for (FieldOption option: options) {
                        CheckBox cb = (CheckBox) layoutInflater.inflate(R.layout.detail_check, panel, false);
                        cb.setText(option.getValue());
                        // The checked state is set before tracker.bind attaches the listener, so
                        // this setup is not counted as a user change.
                        cb.setChecked(option.isChecked());
                        panel.addView(cb);

                        tracker.bind(cb, option);
                    }

                    valueView = panel;
                    changeTracker = tracker;
                } else if (field.isComboType()) {
                    RadioGroup panel = new RadioGroup(getActivity());
                    panel.setOrientation(RadioGroup.VERTICAL);
                    RadioFieldTracker tracker = new RadioFieldTracker(field);

                    for (FieldOption option: options) {
                        RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.detail_combo, panel, false);
                        // The button is added to the RadioGroup before being checked, so the group
                        // can keep only one selected.
                        panel.addView(rb);
                        rb.setText(option.getValue());
                        rb.setChecked(option.isChecked());

                        tracker.bind(rb, option);
                    }

                    valueView = panel;
                    changeTracker = tracker;
                } else if (field.isTextType()) {
                    ProfileFieldWatcher tracker = new ProfileFieldWatcher(field);
                    EditText editText = (EditText) layoutInflater.inflate(R.layout.detail_edit, dv, false);
                    if (hasValue) {
                        // Text and number fields keep their value in the first option only.
                        editText.setText(options.get(0).getValue());
                    }
                    tracker.bind(editText, options.get(0));

                    valueView = editText;
                    changeTracker = tracker;
                } else if (field.isNumberType()) {
                    ProfileFieldWatcher tracker = new ProfileFieldWatcher(field);
                    EditText editText = (EditText) layoutInflater.inflate(R.layout.detail_number, dv, false);
                    if (hasValue) {
                        editText.setText(options.get(0).getValue());
                    }
                    tracker.bind(editText, options.get(0));
                    valueView = editText;
                    changeTracker = tracker;
                }

                if (valueView != null) {
                    // Trackers are kept only for fields that got a panel, so onPause never sees a
                    // tracker without a view.
                    changeTrackers.add(changeTracker);

                    dv.setValueView(valueView);
                    dv.setHeaderTag(dv);
                    dv.setHeaderClickListener(headerClickListener);

                    detailsTable.addView(dv);
                }
            }
        }
    }

    /**
     * Copies basic profile values into the inputs. A height of 0 or less, or an empty status,
     * leaves the input as it is.
     */
    final void fillFields() {
        if (getActivity() == null) {
            return;
        }

        String s = profile.getUserName();
        nameEdit.setText(s);

        birthDate = profile.getBirthday();
        // birthDate is the value later compared in onPause.
        dateView.setText(DATE_FORMAT.format(birthDate));

        int h = profile.getHeight();
        if (h > 0) {
            heightEdit.setText(Integer.toString(h));
        }

        String statusMessage = profile.getStatusText();
        if (!TextUtils.isEmpty(statusMessage)) {
            statusEdit.setText(statusMessage);
        }
    }

    private void loadProfile() {
        loadingView.setVisibility(View.VISIBLE);
        infoGroup.setVisibility(View.GONE);

        ServerApi api = MeetApp.getServerApi();
        MeetActivity activity = (MeetActivity) getActivity();
        // The ServerCallback handles the response; on success the cached profile is replaced and
        // the screen rebuilt.
        activity.suppressDialog();
        api.getOwnProfile(new ServerCallback(activity) {
            @Override
            protected void onResponse(ApiTask task, ApiResponse response) {
                // The previous profile supplies the four view flags that the loaded profile
                // inherits.
                Profile oldProfile = profile;

                // the loaded profile keeps the view flags of the cached one
                profile = ((UserResponse)response).getUser();
                profile.setViewGuests(oldProfile.isViewGuests());
                profile.setViewWhoFavMe(oldProfile.isViewWhoFavMe());
                profile.setViewWhoLikesMe(oldProfile.isViewWhoLikesMe());
                profile.setViewLikers(oldProfile.isViewLikers());

                // Stores the fresh profile in the session, so a later onCreateView starts from it.
                MeetApp.getInstance().getUserSession().setProfile(profile);

                fillFields();
                loadingView.setVisibility(View.GONE);
                infoGroup.setVisibility(View.VISIBLE);

                buildDetailViews();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.edit_fragment, container, false);

        // The cached session profile lets the screen show something before loadProfile returns.
        profile = MeetApp.getInstance().getUserSession().getProfile();

        locationView = (TextView) ViewFinder.find(root, R.id.location);
        locationView.setText(profile.getLocation());

        nameEdit = (EditText) ViewFinder.find(root, R.id.name_edit);
        statusEdit = (EditText) ViewFinder.find(root, R.id.status_edit);

        dateView = (TextView) ViewFinder.find(root, R.id.date_edit);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BirthDatePickerFragment picker = new BirthDatePickerFragment();
                picker.setListener(new DateSelectionListener() {
                    @Override
                    public void onDateSelected(Date date) {
                        birthDate = date;
                        dateView.setText(DATE_FORMAT.format(birthDate));
                    }
                });
                picker.setSelectedDate(birthDate);
                picker.show(getFragmentManager(), "datePicker");
            }
        });

        heightEdit = (EditText) ViewFinder.find(root, R.id.height_edit);

        addPhotoButton = (Button) ViewFinder.find(root, R.id.add_photo_btn);
        addPhotoButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AddPhotoDialog.show(getActivity());
            }
        });

        loadingView = ViewFinder.find(root, R.id.loading);
        infoGroup = ViewFinder.find(root, R.id.info_group);

        detailsTable = (LinearLayout) ViewFinder.find(root, R.id.details_table);

        // Fills from the cached profile now, then refills once the server copy arrives.
        fillFields();

        loadProfile();

        return root;
    }

    /**
     * Saves on every pause. Each basic value becomes null when it matches the profile; otherwise
     * the profile is updated in place, so a later pause sees no change.
     */
    @Override
    public void onPause() {
        String name = nameEdit.getText().toString();

        if (name.equals(profile.getUserName())) {
            name = null;
        } else {
            profile.setUserName(name);
        }

        Date date = birthDate;
        if (birthDate.equals(profile.getBirthday())) {
            date = null;
        } else {
            profile.setBirthday(date);
        }

        Integer height;
        try {
            // An empty or non-numeric height becomes 0. With a stored height of 180, clearing the
            // box sends 0.
            height = Integer.valueOf(heightEdit.getText().toString());
        } catch (NumberFormatException ex) {
            height = 0;
        }

        // Integer.equals with an autoboxed int compares values, so 180 against 180 counts as
        // unchanged.
        if (height.equals(profile.getHeight())) {
            height = null;
        } else {
            profile.setHeight(height);
        }

        String status;
        status = statusEdit.getText().toString();
        if (status.equals(profile.getStatusText())) {
            status = null;
        } else {
            profile.setStatusText(status);
        }

        String extProfile = null;
        if (changeTrackers != null) {
            boolean hasChanges = false;
            JSONArray fields = new JSONArray();
            // Only trackers reporting changes append entries. The whole block is skipped if none
            // did.
            for (FieldChangeTracker t: changeTrackers) {
                if (t.hasChanges()) {
                    hasChanges = true;
                    t.appendTo(fields);
                }
            }

            if (hasChanges) {
                JSONObject o = new JSONObject();
                try {
                    // The payload is {"version": profile's extended version, "fields": [changed
                    // entries]}.
                    o.put("version", profile.getExtendedProfileVersion());
                    o.put("fields", fields);
                    extProfile = o.toString();
                } catch (JSONException x) {
                    Log.e(MeetApp.TAG, x.getMessage(), x);
                }
            }
        }

        MeetActivity activity = (MeetActivity) getActivity();
        activity.suppressDialog();
        // Called even when every argument is null.
        activity.serverApi.saveProfile(name, date, height, status, extProfile, new ServerCallback(activity));

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed.set(false);
    }

    private AtomicBoolean resumed = new AtomicBoolean(false);
}
