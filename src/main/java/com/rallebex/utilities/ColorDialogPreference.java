/*
 * Keeps one ARGB color as a persisted int preference. The row shows the color in a square swatch,
 * and the dialog builds a preview and four 0–255 seek bars from the stored color. Each bar move
 * recomputes the color from all four bars for the preview only. The color is stored and shown
 * through setColor only when the dialog closes positively and the change listener accepts it.
 */
package com.rallebex.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference whose row shows the color; its dialog sets alpha, red, green and blue from 0 to 255
 * and OK stores the ARGB int.
 */
public class ColorDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Last stored color; the dialog's bars start from it and onBindView paints the swatch with it.
     */
    private int color;

    /**
     * Labels of the alpha, red, green and blue bars
     */
    private final String[] labels = new String[4];

    private final SeekBar[] bars = new SeekBar[4];

    private ColorView preview;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indexes 5 to 8 of the shared attribute set hold the four bar labels; a label that is not
        // set comes back null.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrIds);
        for (int i = 0; i < labels.length; ++i)
            labels[i] = a.getString(5 + i);
        a.recycle();
    }

    /**
     * Swatch side, preview height and twice the dialog padding, all from 32 dp: at density 2 this
     * is 64 px.
     */
    private int size() {
        return (int) (32 * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View row = super.onCreateView(parent);
        // The swatch goes into the standard widget frame, which is made visible so the swatch
        // shows.
        ViewGroup frame = (ViewGroup) row.findViewById(android.R.id.widget_frame);
        frame.addView(new ColorView(getContext()), new LinearLayout.LayoutParams(size(), size()));
        frame.setVisibility(View.VISIBLE);
        return row;
    }

    /**
     * Relies on onCreateView having added the swatch as the frame's first child.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((ColorView) ((ViewGroup) view.findViewById(android.R.id.widget_frame)).getChildAt(0)).setColor(color);
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(size() / 2, size() / 2, size() / 2, 0);

        preview = new ColorView(context);
        preview.setColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size()));

        // Bar order is alpha, red, green, blue, the same order the labels and barColor use.
        int[] channels = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < bars.length; ++i) {
            TextView label = new TextView(context);
            label.setText(labels[i]);
            layout.addView(label);

            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(channels[i]);
            bars[i].setOnSeekBarChangeListener(this);
            layout.addView(bars[i]);
        }

        return layout;
    }

    /**
     * Reads the bars back in the same order: bars at 255, 255, 0, 0 give opaque red, 0xFFFF0000.
     */
    private int barColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the preview follows the bars; nothing is stored until the dialog closes.
        preview.setColor(barColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The change listener can reject the new color, and then the stored color stays as it was.
        if (positiveResult && callChangeListener(barColor()))
            setColor(barColor());
    }

    /**
     * Stores and shows a color.
     */
    public void setColor(int color) {
        // notifyChanged has the row bound again, so onBindView repaints the swatch with the new
        // color.
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Without a given default the color is 0, which is fully transparent black.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A restore falls back to the current field when nothing is persisted; a default is stored
        // through setColor.
        if (restorePersistedValue)
            color = getPersistedInt(color);
        else
            setColor((Integer) defaultValue);
    }
}
