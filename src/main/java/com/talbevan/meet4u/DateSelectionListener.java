/*
 * Callback receiving the Date chosen in BirthDatePickerFragment.
 */
package com.talbevan.meet4u;

import java.util.Date;

public interface DateSelectionListener {

    void onDateSelected(Date date);

}
