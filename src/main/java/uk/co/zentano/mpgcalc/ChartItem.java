/*
 * Data holder for one chart point: date, mpg, cost, total mileage and a premium-fuel flag. The
 * fields are public and mutable, and the static Build factory fills all five in one call.
 */
package uk.co.zentano.mpgcalc;

public class ChartItem {

    public long Date;
    public float Mpg;
    public float Cost;
    public float TotalMileage;
    public boolean PremiumFuel;

    public ChartItem() {

    }

    public static ChartItem Build
    (
        long date,
        float mpg,
        float cost,
        float totalMileage,
        boolean fPremiumFuel

        ) {
        ChartItem chartItem = new ChartItem();

            chartItem.Date = date;
            chartItem.Mpg = mpg;
            chartItem.Cost = cost;
            chartItem.TotalMileage = totalMileage;
            chartItem.PremiumFuel = fPremiumFuel;

            return chartItem;

    }
}
