package uk.co.zentano.mpgcalc.Graph;

import java.util.ArrayList;
import java.util.List;

/**
 * What a GraphView draws: the world rectangle shown, where the axes cross, the y ticks, the x
 * labels and the line graphs, each a list of points in one colour. Made by Graph.Builder.
 */
public class Graph {

    public static class LineGraph {
        public final List<Point> points;
        public final int color;

        LineGraph(List<Point> points, int color) {
            this.points = points;
            this.color = color;
        }
    }

    public final double minX, maxX, minY, maxY;
    public final double axisX, axisY;
    public final int axesColor;
    public final List<Double> yTicks;
    public final List<Label> xLabels;
    public final List<LineGraph> lineGraphs;

    private Graph(Builder builder) {
        minX = builder.minX;
        maxX = builder.maxX;
        minY = builder.minY;
        maxY = builder.maxY;
        axisX = builder.axisX;
        axisY = builder.axisY;
        axesColor = builder.axesColor;
        yTicks = builder.yTicks;
        xLabels = builder.xLabels;
        lineGraphs = builder.lineGraphs;
    }

    /**
     * Maps a world x onto a view of the given width: minX to the left edge, maxX to the right.
     */
    public Function worldToViewX(double width) {
        return x -> (x - minX) * width / (maxX - minX);
    }

    /**
     * Maps a world y onto a view of the given height: minY to the bottom edge, maxY to the top,
     * since view y grows downwards.
     */
    public Function worldToViewY(double height) {
        return y -> height - (y - minY) * height / (maxY - minY);
    }

    public static class Builder {
        private double minX, maxX, minY, maxY;
        private double axisX, axisY;
        private int axesColor;
        private List<Double> yTicks = new ArrayList<>();
        private List<Label> xLabels = new ArrayList<>();
        private final List<LineGraph> lineGraphs = new ArrayList<>();

        public Builder setWorldCoordinates(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            return this;
        }

        public Builder setAxes(double x, double y) {
            axisX = x;
            axisY = y;
            return this;
        }

        public Builder setYTicks(List<Double> yTicks) {
            this.yTicks = yTicks;
            return this;
        }

        public Builder setXLabels(List<Label> xLabels) {
            this.xLabels = xLabels;
            return this;
        }

        public Builder setAxesColor(int color) {
            axesColor = color;
            return this;
        }

        public Builder addLineGraph(List<Point> points, int color) {
            lineGraphs.add(new LineGraph(points, color));
            return this;
        }

        public Graph build() {
            return new Graph(this);
        }
    }
}
