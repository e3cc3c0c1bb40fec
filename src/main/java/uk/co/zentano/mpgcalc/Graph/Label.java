package uk.co.zentano.mpgcalc.Graph;

/**
 * An x-axis label: its text is drawn under the axis at world x.
 */
public class Label {

    public final double x;
    public final String text;

    public Label(double x, String text) {
        this.x = x;
        this.text = text;
    }
}
