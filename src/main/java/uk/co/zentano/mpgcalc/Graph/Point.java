package uk.co.zentano.mpgcalc.Graph;

/**
 * A place in world coordinates: x is a date in epoch ms, y a price, mpg or mileage.
 */
public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
