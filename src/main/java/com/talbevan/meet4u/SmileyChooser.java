/*
 * Wires every panel cell that carries a String tag to one listener, which edits the shared input
 * and redraws it with pictures.
 */
package com.talbevan.meet4u;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Binds the smiley panel to a message input. Each cell of the panel carries its smiley code as
 * its tag; a tap puts that code into the input in place of the selection, and the input's text is
 * shown again through SmileyParser so the code appears as its picture.
 */
public class SmileyChooser implements View.OnClickListener {

	private final EditText input;

	public SmileyChooser(EditText input) {
		this.input = input;
	}

	/**
	 * Every cell's click listener is replaced by this chooser, so binding again does not stack
	 * listeners.
	 */
	public void bind(View panel) {
		// Only the panel's direct children are scanned, and the panel must be a ViewGroup or this
		// cast throws ClassCastException.
		ViewGroup cells = (ViewGroup) panel;
		for (int i = 0; i < cells.getChildCount(); i++) {
			View cell = cells.getChildAt(i);
			// Cells without a String tag keep their own listener, which lets onClick cast the tag
			// without checking it.
			if (cell.getTag() instanceof String) {
				cell.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View cell) {
		String code = (String) cell.getTag();
		Editable text = input.getText();
		// With no cursor the selection values are -1, so both are clamped to 0 and the code goes
		// at the start.
		int start = Math.max(input.getSelectionStart(), 0);
		int end = Math.max(input.getSelectionEnd(), 0);
		// The bounds are ordered because a selection dragged backward has its start after its end,
		// e.g. start 7, end 3 replaces characters 3 to 7.
		text.replace(Math.min(start, end), Math.max(start, end), code);
		int cursor = Math.min(start, end) + code.length();
		// setText replaces the whole content and loses the cursor, so the position after the code
		// was computed beforehand and is restored: a two-character code inserted at 3 leaves the
		// cursor at 5.
		input.setText(SmileyParser.parse(text.toString(), input.getContext()));
		input.setSelection(cursor);
	}
}
