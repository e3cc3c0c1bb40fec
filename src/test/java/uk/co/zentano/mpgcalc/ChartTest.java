/*
 * Stores fill-ups, starts the main screen and reads the Graph objects behind its GraphViews to
 * check which points each chart plots and in which colour. It also checks that one fill-up hides
 * the charts behind a message, and tests the linear world-to-view mapping on a Graph built by
 * hand.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uk.co.zentano.mpgcalc.Graph.Function;
import uk.co.zentano.mpgcalc.Graph.Graph;
import uk.co.zentano.mpgcalc.Graph.GraphView;
import uk.co.zentano.mpgcalc.Graph.Point;

/** Job 7: the chart tab, and the world-to-view mapping its charts are drawn with. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest extends Fixtures {

    /**
     * The point count must match exactly; x may differ by half a millisecond and y by 0.01.
     */
    private static void assertLine(List<Point> points, double[][] expected) {
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).x, 0.5);
            assertEquals(expected[i][1], points.get(i).y, 0.01);
        }
    }

    /**
     * Fails unless the chart is visible and holds exactly one line graph, which it returns.
     */
    private Graph.LineGraph onlyLine(MPGCalc activity, int graphViewId) {
        GraphView view = activity.findViewById(graphViewId);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, view.getGraph().lineGraphs.size());
        return view.getGraph().lineGraphs.get(0);
    }

    @Test
    public void chartsRunThroughTheFillUps() {
        long d1 = day(2024, 1, 1), d2 = day(2024, 1, 11), d3 = day(2024, 1, 21);
        addRecord(40f, 140f, d1, 10000f, 0, false);
        addRecord(40f, 150f, d2, 10400f, 0, false);
        addRecord(38f, 146f, d3, 10800f, 0, false);
        MPGCalc activity = startMain();

        assertEquals(View.GONE, activity.findViewById(R.id.txt_charts_not_enough_data).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charts).getVisibility());

        Graph.LineGraph price = onlyLine(activity, R.id.graph_view_fuel_price_over_time);
        // The price chart is red and plots each fill-up's ppl against its date.
        assertEquals(Color.RED, price.color);
        assertLine(price.points, new double[][]{{d1, 140}, {d2, 150}, {d3, 146}});
        // the first fill-up has no previous reading, so mpg starts at the second
        assertLine(onlyLine(activity, R.id.graph_view_mpg_over_time).points,
                new double[][]{{d2, 400 / (40 / 4.546092)}, {d3, 400 / (38 / 4.546092)}});
        // Mileage plots the raw odometer reading of every fill-up, the first included.
        assertLine(onlyLine(activity, R.id.graph_view_mileage_over_time).points,
                new double[][]{{d1, 10000}, {d2, 10400}, {d3, 10800}});
    }

    @Test
    public void oneFillUpShowsNotEnoughData() {
        addRecord(40f, 140f, day(2024, 1, 1), 10000f, 0, false);
        MPGCalc activity = startMain();

        // With a single fill-up the message shows and the charts are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_charts_not_enough_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.charts).getVisibility());
    }

    @Test
    public void worldRectangleMapsOntoTheView() {
        Graph graph = new Graph.Builder().setWorldCoordinates(1000, 2000, -10, 90)
                .addLineGraph(new ArrayList<>(), Color.BLUE).build();

        Function x = graph.worldToViewX(400);
        assertEquals(0, x.apply(1000), 1e-9);
        // 1250 is a quarter of the way from 1000 to 2000, so on a 400-pixel-wide view it lands at
        // 100.
        assertEquals(100, x.apply(1250), 1e-9);
        assertEquals(400, x.apply(2000), 1e-9);

        // view y grows downwards: the bottom of the world is the bottom of the view
        Function y = graph.worldToViewY(200);
        assertEquals(200, y.apply(-10), 1e-9);
        // World y 0 is 10 above minY -10 in a world 100 tall, a tenth of 200 pixels, so 200 - 20 =
        // 180.
        assertEquals(180, y.apply(0), 1e-9);
        assertEquals(0, y.apply(90), 1e-9);
    }
}
