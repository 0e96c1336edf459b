/*
 * Tracks a single-choice profile field across its radio buttons. bind records the option that
 * starts checked. onCheckedChanged moves selected to whichever option becomes checked. hasChanges
 * compares that with the starting option, and appendTo sends the newly selected option's id.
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

class RadioFieldTracker implements CompoundButton.OnCheckedChangeListener, FieldChangeTracker {

    private final ProfileField field;
    private final Map<CompoundButton, FieldOption> optionByButton = new HashMap<CompoundButton, FieldOption>();
    /**
     * Option checked when bound; stays null if none started checked.
     */
    private FieldOption initialSelected;
    private FieldOption selected;

    RadioFieldTracker(ProfileField field) {
        this.field = field;
    }

    public void bind(CompoundButton button, FieldOption option) {
        button.setOnCheckedChangeListener(this);

        optionByButton.put(button, option);

        if (option.isChecked()) {
            initialSelected = option;
            selected = option;
        }
    }

    @Override
    public void appendTo(JSONArray fields) {
        JSONObject f = new JSONObject();
        try {
            f.put("name", field.getId());
            // Sends only the option id; unlike check box fields there is no "on" flag.
            f.put("state", selected.getId());
            fields.put(f);
        } catch (JSONException x) {
            Log.e(MeetApp.TAG, x.getMessage(), x);
        }
    }

    @Override
    public boolean hasChanges() {
        // Compares option references, not ids. Choosing another option and then the original again
        // counts as unchanged.
        return initialSelected != selected;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        FieldOption option = optionByButton.get(button);
        option.setChecked(checked);
        // Unchecking is ignored here because the group's newly checked button reports its own
        // event.
        if (checked) {
            selected = option;
        }
    }
}
