/*
 * A checkbox preference whose four constructors only pass their arguments to the parent, and whose
 * binding turns off single-line mode on the row's title TextView.
 */
package com.calrovel;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binds the created View to the preference
     *
     * @param holder The ViewHolder that provides references to the widgets
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        final TextView rTextView;

        // The parent binding runs first so the standard row is filled before its title view is
        // changed here.
        super.onBindViewHolder(holder);

        rTextView= (TextView) holder.findViewById(android.R.id.title);
        // The lookup yields null when the row layout has no view with the title id, and then
        // nothing is changed.
        if (rTextView != null) {
            // Let the title wrap over several lines
            rTextView.setSingleLine(false);
        }
    }
}
