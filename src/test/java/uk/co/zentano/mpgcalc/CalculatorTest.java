/*
 * Opens the calculator through the main screen's menu, then checks that its three results follow
 * the miles and litres typed and fall back to N/A while the input is empty or not a number.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the calculator, as the main screen's menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest extends Fixtures {

    private Calculator calculator;

    /**
     * Reads the text of one result view on the calculator started in the test.
     */
    private String result(int id) {
        return ((TextView) calculator.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsFollowTheTypingAndTextThatIsNotANumberGivesNA() {
        MPGCalc main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_calculator);
        calculator = start(Calculator.class, shadowOf(main).getNextStartedActivity());

        assertEquals("N/A", result(R.id.txtCalculatorMpgResult));
        ((EditText) calculator.findViewById(R.id.txtCalculatorMiles)).setText("300");
        ((EditText) calculator.findViewById(R.id.txtCalculatorLitres)).setText("45");
        // 45 litres / 4.546092 litres per gallon is about 9.90 gallons, and 300 / 9.90 gives 30.31
        // mpg.
        assertEquals("30.31 mpg", result(R.id.txtCalculatorMpgResult));
        // 300 miles is 482.8 km; 45 / 482.8 * 100 gives 9.32 litres per 100 km, and 482.8 / 45
        // gives 10.73 km per litre.
        assertEquals("9.32 l/100km", result(R.id.txtCalculatorLitresPer100kmResult));
        assertEquals("10.73 km/l", result(R.id.txtCalculatorResultKmPerLitreResult));

        ((EditText) calculator.findViewById(R.id.txtCalculatorLitres)).setText("4x");
        assertEquals("N/A", result(R.id.txtCalculatorMpgResult));
        assertEquals("N/A", result(R.id.txtCalculatorLitresPer100kmResult));
        assertEquals("N/A", result(R.id.txtCalculatorResultKmPerLitreResult));
    }
}
