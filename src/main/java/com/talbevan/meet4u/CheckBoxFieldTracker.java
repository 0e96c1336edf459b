/*
 * Records which check box options of one multi-choice profile field the user toggled. bind
 * attaches the listener and remembers each option's starting state. onCheckedChanged copies every
 * toggle into its FieldOption. hasChanges and appendTo compare each option's current state with
 * its starting state, so only options that end up different are sent.
 */
package com.talbevan.meet4u;

import android.util.Log;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

import com.talbevan.meet4u.server.FieldOption;
import com.talbevan.meet4u.server.ProfileField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CheckBoxFieldTracker implements CompoundButton.OnCheckedChangeListener, FieldChangeTracker {

    private final ProfileField field;
    private final Map<CompoundButton, FieldOption> optionByButton = new HashMap<CompoundButton, FieldOption>();
    /**
     * Starting state per button, captured at bind time; it is the baseline for every later
     * comparison.
     */
    private final Map<CompoundButton, Boolean> initialStates = new HashMap<CompoundButton, Boolean>();

    CheckBoxFieldTracker(ProfileField field) {
        this.field = field;
    }

    /**
     * Call after setting the box's initial checked state. Otherwise a later setChecked would fire
     * this listener before the baseline exists.
     */
    public void bind(CompoundButton button, FieldOption option) {
        button.setOnCheckedChangeListener(this);

        initialStates.put(button, option.isChecked());
        optionByButton.put(button, option);
    }

    @Override
    public void appendTo(JSONArray fields) {
        // Emits one {"name", "state", "on"} object per option whose state differs from its start.
        // An option checked then unchecked again produces nothing. Order follows HashMap
        // iteration.
        for (Map.Entry<CompoundButton, Boolean> e: initialStates.entrySet()) {
            CompoundButton button = e.getKey();
            boolean initial = e.getValue();

            FieldOption option = optionByButton.get(button);
            boolean selected = option.isChecked();
            if (selected != initial) {
                JSONObject f = new JSONObject();
                try {
                    f.put("name", field.getId());
                    f.put("state", option.getId());
                    f.put("on", selected);
                    fields.put(f);
                } catch (JSONException x) {
                    Log.e(MeetApp.TAG, x.getMessage(), x);
                }
            }
        }
    }

    @Override
    public boolean hasChanges() {
        for (Map.Entry<CompoundButton, Boolean> e: initialStates.entrySet()) {
            CompoundButton button = e.getKey();
            boolean initial = e.getValue();

            FieldOption option = optionByButton.get(button);
            boolean selected = option.isChecked();
            if (selected != initial) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        FieldOption option = optionByButton.get(button);
        // The FieldOption is the live value that hasChanges and appendTo read.
        option.setChecked(checked);
    }
}
