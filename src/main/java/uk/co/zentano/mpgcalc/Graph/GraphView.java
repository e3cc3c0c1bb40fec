/*
 * Renders a Graph onto the canvas. onDraw builds the world-to-view x and y functions from the
 * view's current size, then draws the axes, the y ticks with rounded values, the x labels and each
 * line graph as segments between consecutive points. setGraph stores the graph and requests a
 * redraw; with no graph, or before the view has a size, nothing is drawn. One Paint is shared by
 * every step, so each step sets its colour, stroke width or text alignment before drawing.
 */
package uk.co.zentano.mpgcalc.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

/**
 * Draws a Graph: its world rectangle fills the view, with the axes, the y ticks and their
 * values, the x labels and each line graph in its colour.
 */
public class GraphView extends View {

    /**
     * Tick length in pixels; it also sets how far the y values and the x labels sit from the axes.
     */
    private static final float TICK_LENGTH = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Graph graph;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10sp converted to pixels for this display, so the label text follows the user's font
        // scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public Graph getGraph() {
        return graph;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width and height are zero and there is no area to map the world onto.
        if (graph == null || getWidth() == 0 || getHeight() == 0)
            return;

        Function viewX = graph.worldToViewX(getWidth());
        Function viewY = graph.worldToViewY(getHeight());
        // Where the axes cross, in view pixels; the ticks and labels below are placed from these
        // two values.
        float axisX = (float) viewX.apply(graph.axisX);
        float axisY = (float) viewY.apply(graph.axisY);

        /* axes */
        paint.setColor(graph.axesColor);
        paint.setStrokeWidth(2f);
        canvas.drawLine(0, axisY, getWidth(), axisY, paint);
        canvas.drawLine(axisX, 0, axisX, getHeight(), paint);

        /* y ticks with their values, left of the y axis */
        paint.setTextAlign(Paint.Align.RIGHT);
        for (double tick : graph.yTicks) {
            float y = (float) viewY.apply(tick);
            canvas.drawLine(axisX - TICK_LENGTH, y, axisX, y, paint);
            // Tick values are rounded to whole numbers; adding a third of the text size to the
            // baseline roughly centres the digits on the tick.
            canvas.drawText(String.valueOf(Math.round(tick)), axisX - TICK_LENGTH * 1.5f,
                    y + paint.getTextSize() / 3, paint);
        }

        /* x labels under the x axis */
        paint.setTextAlign(Paint.Align.CENTER);
        for (Label label : graph.xLabels) {
            float x = (float) viewX.apply(label.x);
            canvas.drawLine(x, axisY, x, axisY + TICK_LENGTH, paint);
            canvas.drawText(label.text, x, axisY + TICK_LENGTH + paint.getTextSize(), paint);
        }

        /* each line graph through its points */
        paint.setStrokeWidth(3f);
        for (Graph.LineGraph lineGraph : graph.lineGraphs) {
            paint.setColor(lineGraph.color);
            List<Point> points = lineGraph.points;
            // Starting at 1 joins each point to the one before it, so a line with fewer than two
            // points draws nothing.
            for (int i = 1; i < points.size(); i++) {
                canvas.drawLine((float) viewX.apply(points.get(i - 1).x), (float) viewY.apply(points.get(i - 1).y),
                        (float) viewX.apply(points.get(i).x), (float) viewY.apply(points.get(i).y), paint);
            }
        }
    }
}
