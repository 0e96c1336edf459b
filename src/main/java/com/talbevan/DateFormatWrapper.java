/*
 * Forwards formatting and parsing to one SimpleDateFormat built from the given pattern with the
 * default locale. Only the single-argument parse is synchronized on the wrapper; format and parse
 * with a ParsePosition call the shared formatter without that lock.
 */
package com.talbevan;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatWrapper extends DateFormat {
    private final SimpleDateFormat formatter;

    public DateFormatWrapper(String format) {
        formatter = new SimpleDateFormat(format);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        return formatter.format(date, stringBuffer, fieldPosition);
    }

    @Override
    public synchronized Date parse(String s) throws ParseException {
        return formatter.parse(s);
    }

    @Override
    public Date parse(String s, ParsePosition position) {
        return formatter.parse(s, position);
    }
}
