// Stand-in for the MPAndroidChart library (not served here): a line chart view that keeps the data
// and axis settings it is given and draws the grid background, the grid lines, each data set's line
// and fill inside the axis ranges, and the labels that the axes' value formatters return.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws the grid background, the grid and axis lines, the axis labels and each set's line and
 * optional fill inside the axis ranges; unlike the library, it draws no legend, description, point
 * circles or value labels and has no dragging, zooming or highlighting.
 */
public class LineChart extends View {
    private LineData data;
    private boolean drawGridBackground;
    private int gridBackgroundColor = 0xFFF0F0F0;
    private boolean touchEnabled = true;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        // The library recalculates the axis ranges from the new data here, but this stub leaves
        // them as the axis setters left them, 0 to 1 by default.
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** A null description shows none. */
    public void setDescription(Description description) {
        // The description is only kept: this stub never draws it, while the library draws the text
        // of an enabled description.
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** The chart reads its data afresh on each draw, so a change only needs a new draw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    private float px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private void textPaint(AxisBase axis) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(px(axis.getTextSize()));
        paint.setTypeface(axis.getTypeface());
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    /** The width of the axis's widest label, 0 when it shows none. */
    private float widestLabel(AxisBase axis) {
        if (!showsLabels(axis)) {
            return 0f;
        }
        textPaint(axis);
        float width = 0f;
        for (float value : axis.getLabelPositions()) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(value)));
        }
        return width;
    }

    private float labelWidth(YAxis axis) {
        return showsLabels(axis) ? widestLabel(axis) + px(4f) : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint(xAxis);
        float xLabelHeight = showsLabels(xAxis) ? paint.getFontSpacing() + px(2f) : 0f;
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        // The first and last X labels are centred on the ends of the axis, so half of one must fit.
        float xLabelHalf = widestLabel(xAxis) / 2f;
        float left = px(4f) + Math.max(labelWidth(axisLeft), xLabelHalf);
        float right = getWidth() - px(4f) - Math.max(labelWidth(axisRight), xLabelHalf);
        float top = px(8f) + (xAtBottom ? 0f : xLabelHeight);
        float bottom = getHeight() - px(4f) - (xAtBottom ? xLabelHeight : 0f);
        if (right <= left || bottom <= top) {
            return;
        }
        if (drawGridBackground) {
            paint.reset();
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawXAxis(canvas, left, top, right, bottom, xAtBottom);
        drawYAxis(canvas, axisLeft, left, top, right, bottom, left - px(2f), Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, left, top, right, bottom, right + px(2f), Paint.Align.LEFT);
        // With no data, this stub still draws the grid and axes and adds nothing more, while the
        // library shows its no-data text in place of the chart.
        if (data == null) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, (LineDataSet) set, left, top, right, bottom);
        }
        canvas.restore();
    }

    private float xPos(float x, float left, float right) {
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return left + (range == 0f ? 0f : (x - xAxis.getAxisMinimum()) / range * (right - left));
    }

    private float yPos(YAxis axis, float y, float top, float bottom) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        return bottom - (range == 0f ? 0f : (y - axis.getAxisMinimum()) / range * (bottom - top));
    }

    private void gridPaint(AxisBase axis) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getGridColor());
        paint.setStrokeWidth(px(1f));
        paint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void axisLinePaint(AxisBase axis) {
        paint.reset();
        paint.setColor(axis.getAxisLineColor());
        paint.setStrokeWidth(px(1f));
    }

    private void drawXAxis(Canvas canvas, float left, float top, float right, float bottom, boolean atBottom) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float[] positions = xAxis.getLabelPositions();
        if (xAxis.isDrawGridLinesEnabled()) {
            gridPaint(xAxis);
            for (float value : positions) {
                float x = xPos(value, left, right);
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            axisLinePaint(xAxis);
            float y = atBottom ? bottom : top;
            canvas.drawLine(left, y, right, y, paint);
        }
        if (xAxis.isDrawLabelsEnabled()) {
            textPaint(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            float y = atBottom ? bottom + px(2f) - paint.ascent() : top - px(2f) - paint.descent();
            for (float value : positions) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value), xPos(value, left, right), y, paint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float left, float top, float right, float bottom, float labelX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] positions = axis.getLabelPositions();
        if (axis.isDrawGridLinesEnabled()) {
            gridPaint(axis);
            for (float value : positions) {
                float y = yPos(axis, value, top, bottom);
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            axisLinePaint(axis);
            float x = axis.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            canvas.drawLine(x, top, x, bottom, paint);
        }
        if (axis.isDrawLabelsEnabled()) {
            textPaint(axis);
            paint.setTextAlign(align);
            float centre = (paint.ascent() + paint.descent()) / 2f;
            for (float value : positions) {
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value), labelX, yPos(axis, value, top, bottom) - centre, paint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float left, float top, float right, float bottom) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty()) {
            return;
        }
        YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            float x = xPos(entries.get(i).getX(), left, right);
            float y = yPos(axis, entries.get(i).getY(), top, bottom);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            float base = yPos(axis, axis.getAxisMinimum(), top, bottom);
            fill.lineTo(xPos(entries.get(entries.size() - 1).getX(), left, right), base);
            fill.lineTo(xPos(entries.get(0).getX(), left, right), base);
            fill.close();
            paint.reset();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(px(set.getLineWidth()));
        canvas.drawPath(line, paint);
    }
}
