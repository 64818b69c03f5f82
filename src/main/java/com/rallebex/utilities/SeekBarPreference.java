/*
 * Keeps one int preference between a minimum and a maximum read from attributes, in a row it
 * builds itself: a title, a seek bar running 0 to max minus min, and the value with its unit
 * strings. onBindView remembers the row and registers a pre-draw listener given this preference. A
 * user move snaps to the interval and, if the change listener agrees, setValue stores the value
 * and updates the row. The value also survives instance-state saves through SavedState.
 */
package com.rallebex.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference whose row shows a SeekBar and the value; moving the bar stores the int.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Current value
     */
    int value;

    /**
     * The bound row
     */
    View view;

    private int minValue;
    private int maxValue;
    private int interval;
    private String unitsLeft;
    private String unitsRight;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrIds);
        // Indexes 0 to 4 of the shared attribute set: minimum (default 0), maximum (100), interval
        // (1), and left and right units (empty when not set).
        minValue = a.getInt(0, 0);
        maxValue = a.getInt(1, 100);
        // Kept at 1 or more so the snapping in onProgressChanged never divides by zero.
        interval = Math.max(1, a.getInt(2, 1));
        unitsLeft = a.hasValue(3) ? a.getString(3) : "";
        unitsRight = a.hasValue(4) ? a.getString(4) : "";
        a.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        // 16 dp side padding, with half of it above and below.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding / 2, padding, padding / 2);

        TextView title = new TextView(context);
        // The standard ids let super.onBindView fill the title and let onBindView and applyValue
        // find the bar and the value text.
        title.setId(android.R.id.title);
        title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        row.addView(title);

        LinearLayout line = new LinearLayout(context);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setId(android.R.id.progress);
        // Zero width with weight 1 gives the bar all the width the value text leaves.
        line.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueText = new TextView(context);
        valueText.setId(android.R.id.text1);
        line.addView(valueText);
        row.addView(line);

        return row;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Kept so setValue and applyValue can reach this row; it stays null until the row is first
        // bound.
        this.view = view;

        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // Progress counts from the minimum: with min 10 and max 50 the bar runs from 0 to 40.
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        view.getViewTreeObserver().addOnPreDrawListener(new SeekBarPreDrawListener(this));
    }

    /**
     * Shows the value in the bound row.
     */
    void applyValue(int value) {
        ((SeekBar) view.findViewById(android.R.id.progress)).setProgress(value - minValue);
        ((TextView) view.findViewById(android.R.id.text1)).setText(unitsLeft + value + unitsRight);
    }

    /**
     * Stores and shows a value.
     */
    public void setValue(int value) {
        // The value is persisted even when no row is bound; the row is updated only once one is.
        this.value = value;
        persistInt(value);
        if (view != null)
            applyValue(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves count, so setProgress from applyValue does not come back here as a new
        // value.
        if (fromUser) {
            // Snaps to the nearest interval step above the minimum: with min 10, interval 5 and
            // progress 12, 12/5 = 2.4 rounds to 2, giving 10 + 2 × 5 = 20.
            int newValue = minValue + Math.round((float) progress / interval) * interval;
            if (callChangeListener(newValue))
                setValue(newValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Without a given default the value starts at the minimum.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A restore falls back to the current field when nothing is persisted; a default is stored
        // through setValue.
        if (restorePersistedValue)
            value = getPersistedInt(value);
        else
            setValue((Integer) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The value travels alongside the superclass's own state.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.value = value;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not made by onSaveInstanceState goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        super.onRestoreInstanceState(((SavedState) state).getSuperState());
        value = ((SavedState) state).value;
        // Asks for the row to be bound again so the restored value can show.
        notifyChanged();
    }
}
