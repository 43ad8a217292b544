/*
 * An int preference for the framework PreferenceFragment, shown as a bar of choices under its
 * title. android:entries gives the labels and android:entryValues their int values (as strings;
 * without them a choice's value is its index). Picking a choice stores its value with putInt, so
 * the listeners of the default SharedPreferences see the change. With no summary set, the summary
 * is the current choice's label. Disabling the preference disables the bar.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ChoiceBarPreference extends Preference {

    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.entryValues};

    private CharSequence[] mEntries;
    private int[] mValues;
    private int mValue;

    public ChoiceBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mEntries = a.getTextArray(0);
        CharSequence[] values = a.getTextArray(1);
        a.recycle();
        if (mEntries == null)
            mEntries = new CharSequence[0];
        mValues = new int[mEntries.length];
        for (int i = 0; i < mValues.length; i++)
            mValues[i] = values != null ? Integer.parseInt(values[i].toString()) : i;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        boolean changed = value != mValue;
        mValue = value;
        persistInt(value);
        if (changed)
            notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary != null)
            return summary;
        int index = indexOf(mValue);
        return index >= 0 ? mEntries[index] : null;
    }

    private int indexOf(int value) {
        for (int i = 0; i < mValues.length; i++)
            if (mValues[i] == value)
                return i;
        return -1;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue || defaultValue == null)
            mValue = getPersistedInt(mValue);
        else
            setValue((Integer) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(layout));
        RadioGroup bar = new RadioGroup(getContext());
        bar.setOrientation(RadioGroup.HORIZONTAL);
        bar.setId(android.R.id.checkbox);
        layout.addView(bar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        RadioGroup bar = view.findViewById(android.R.id.checkbox);
        bar.setOnCheckedChangeListener(null);
        bar.clearCheck(); // check() below does nothing for the id the bar still holds from before
        bar.removeAllViews();
        for (int i = 0; i < mEntries.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(mEntries[i]);
            button.setEnabled(isEnabled());
            bar.addView(button);
        }
        int index = indexOf(mValue);
        if (index >= 0)
            bar.check(index + 1);
        bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int value = mValues[checkedId - 1];
                if (value != mValue && callChangeListener(value))
                    setValue(value);
            }
        });
    }
}
