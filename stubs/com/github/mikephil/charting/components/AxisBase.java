// Stand-in for the MPAndroidChart library (not served here): an axis's range, labels and lines.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true, drawAxisLine = true, drawLabels = true, forceLabels;
    private boolean drawLimitLinesBehindData;
    private int labelCount = 6;
    /**
     * Unless the setters are called, the range stays 0 to 1, whereas the library fits it to the
     * data.
     */
    private float axisMinimum, axisMaximum = 1f;
    private int gridColor = Color.GRAY, axisLineColor = Color.GRAY;
    private DashPathEffect gridDashEffect;
    private ValueFormatter valueFormatter = new ValueFormatter();

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** With force, the labels stand at count even steps from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    /** The values at which the labels and grid lines stand. */
    public float[] getLabelPositions() {
        // The library keeps the count between 2 and 25 and picks rounded steps when the count is
        // not forced; here only an unforced count is raised to 2, and the steps are always even.
        int count = forceLabels ? labelCount : Math.max(2, labelCount);
        float[] positions = new float[count];
        float step = (axisMaximum - axisMinimum) / (count - 1);
        for (int i = 0; i < count; i++) {
            positions[i] = axisMinimum + i * step;
        }
        return positions;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashEffect;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** No limit lines can be added in this stand-in, so there are none to remove. */
    public void removeAllLimitLines() {
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }
}
