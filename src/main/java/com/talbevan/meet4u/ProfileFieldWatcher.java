/*
 * Keeps one text input in sync with a profile field option and reports whether it was edited. bind
 * must run first, since the input, option and original value stay null until then.
 */
package com.talbevan.meet4u;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.talbevan.meet4u.server.FieldOption;
import com.talbevan.meet4u.server.ProfileField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProfileFieldWatcher implements TextWatcher, FieldChangeTracker {

	private final ProfileField field;

	private EditText input;

	private FieldOption option;

	private String originalValue;

	ProfileFieldWatcher(ProfileField field) {
		this.field = field;
	}

	@Override
	public void afterTextChanged(Editable text) {
		// Copies each edit straight into the bound option, so the option follows the input's text.
		option.setValue(text.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void bind(EditText input, FieldOption option) {
		this.input = input;
		this.option = option;
		originalValue = option.getValue();
		input.addTextChangedListener(this);
	}

	@Override
	public void appendTo(JSONArray root) {
		JSONObject obj = new JSONObject();

		// A JSONException is logged and the entry is left out of the array.
		try {
			obj.put("name", field.getId());
			obj.put("state", option.getId());
			obj.put("value", input.getText().toString());
			root.put(obj);

		} catch (JSONException ex) {
			Log.e(MeetApp.TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean hasChanges() {
		// A null originalValue makes any text count as a change.
		return !input.getText().toString().equals(originalValue);
	}
}
