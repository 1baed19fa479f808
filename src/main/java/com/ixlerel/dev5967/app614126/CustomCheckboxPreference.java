/*
 * Works like a standard checkbox preference, except that each time its row is bound the title is
 * allowed to wrap onto several lines instead of being cut to one.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The only purpose of creating a custom version of CheckBoxPreference is to allow multi-line
 * preference titles.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Declared final, so subclasses cannot skip the title change after the base binding.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up by the platform title id; if the row layout has no such view, the lookup
        // returns null and the row is left unchanged.
        TextView titleText = (TextView) holder.findViewById(android.R.id.title);
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
