/*
 * Turns text emoticons into inline images. A static map ties each emoticon string to a drawable.
 * parse copies the text into a SpannableStringBuilder and covers every occurrence of every key
 * with an ImageSpan of that drawable. The text itself is left unchanged.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class SmileyParser {
	
	/**
	 * Several spellings share one drawable, for example ":)", ":-)", "=)" and "=-)". HashMap gives
	 * no fixed order for scanning the keys.
	 */
	private static final Map<String, Integer> smileys = new HashMap<String, Integer>();
	
	static {
		smileys.put(":)", R.drawable.ng_smile_1);
		smileys.put(":-)", R.drawable.ng_smile_1);
		smileys.put("=)", R.drawable.ng_smile_1);
		smileys.put("=-)", R.drawable.ng_smile_1);

		smileys.put(":D", R.drawable.ng_smile_3);
		smileys.put(":-D", R.drawable.ng_smile_3);

		smileys.put(":(", R.drawable.ng_smile_2);
		smileys.put(":-(", R.drawable.ng_smile_2);

		smileys.put(";)", R.drawable.ng_smile_5);
		smileys.put(";-)", R.drawable.ng_smile_5);

		smileys.put(":'(",  R.drawable.ng_smile_6);

		smileys.put(":*",  R.drawable.ng_smile_7);
		smileys.put(":-*",  R.drawable.ng_smile_7);

		smileys.put(":P",  R.drawable.ng_smile_10);
		smileys.put(":p",  R.drawable.ng_smile_10);
		smileys.put(":-P",  R.drawable.ng_smile_10);
		smileys.put(":-p",  R.drawable.ng_smile_10);

		smileys.put(":O",  R.drawable.ng_smile_4);
		smileys.put(":-o",  R.drawable.ng_smile_4);
		smileys.put(":-O",  R.drawable.ng_smile_4);
		smileys.put(":-0",  R.drawable.ng_smile_4);

		smileys.put("]:->",  R.drawable.ng_smile_13);
		smileys.put(":$",  R.drawable.ng_smile_9);
		smileys.put("<3",  R.drawable.ng_smile_14);
		
		smileys.put(":]",  R.drawable.ng_smile_8);
		smileys.put(":-]",  R.drawable.ng_smile_8);
		smileys.put("(inlove)",  R.drawable.ng_smile_8);

		smileys.put(":&",  R.drawable.ng_smile_11);
		smileys.put("(puke)",  R.drawable.ng_smile_11);

		smileys.put(":x",  R.drawable.ng_smile_12);
		smileys.put("(facepalm)",  R.drawable.ng_smile_15);
	}
	
	private static final BitmapFactory.Options options;
	static {
		options = new BitmapFactory.Options();
		// A sample size of 2 makes BitmapFactory decode each smiley at half its width and height.
		options.inSampleSize = 2;		
	}
	
	public static Spannable parse(final String text, Context context) {
		// The builder holds the same characters as text, so indexes found in text are valid span
		// positions.
		SpannableStringBuilder result = new SpannableStringBuilder(text);
		for (Entry<String, Integer> entry : smileys.entrySet()) {
			final String smile = entry.getKey();
			Integer resId = entry.getValue();
			int index = text.indexOf(smile);
			while (index > -1) {
				// A new bitmap is decoded for each occurrence found, not once per key.
				final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
				int end = index + smile.length();
				final ImageSpan span = new ImageSpan(context, bitmap, DynamicDrawableSpan.ALIGN_BOTTOM);
				result.setSpan(span, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// The search resumes at the end of the match. For "hi :) :)", the first match is
				// at 3 (end 5), the next search from 5 finds 6 (end 8), and the search after that
				// returns -1.
				index = text.indexOf(smile, end);				
			}
		}
		return result;
	}
}
