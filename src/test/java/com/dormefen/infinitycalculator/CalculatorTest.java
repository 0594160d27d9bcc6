/*
 * Drives MainActivity only through its labelled buttons and reads the result back from
 * text_output, so every assertion covers both the button wiring and the native engine behind it.
 * Each test starts from startMain, which resets the engine's state, and tests that change a
 * setting do so through SettingsActivity's static native setters. Irrational results are checked
 * against BigDecimal values rounded by places, and functions that run on a worker are awaited by
 * polling the display through compute.
 */
package com.dormefen.infinitycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** The calculator screen driven through its buttons, with the native engine behind it. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest extends AppTestCase
{
    /**
     * Both constants carry more than 100 decimals, so places can round them to the default
     * implicit precision of 100 without running out of digits.
     */
    private static final String PI = "3.14159265358979323846264338327950288419716939937510582097494459230781640628620899862803482534211706798214808651";
    private static final String E = "2.71828182845904523536028747135266249775724709369995957496696762772407663035354759457138217852516642742746639193";

    private MainActivity main;

    private String display()
    {
        return text(main, R.id.text_output);
    }

    /**
     * Rounds half up, then drops trailing zeros and any exponent, as the display does:
     * places(0.25, 5) gives 0.25000, then "0.25", and a rounded 10 stays "10" rather than "1E+1".
     */
    private static String places(BigDecimal value, int places)
    {
        return value.setScale(places, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** Presses a button that starts a long computation and waits for its result to show. */
    private void compute(String label) throws InterruptedException
    {
        // This only ends when the text changes, so a result equal to the value already shown would
        // run until waitUntil times out after a minute.
        String before = display();
        press(main, label);
        waitUntil(() -> !display().equals(before));
    }

    @Test
    public void startShowsZeroAtDefaultPrecisionWithTitle()
    {
        main = startMain().get();
        assertEquals("0", display());
        assertEquals("Precision: 100", text(main, R.id.text_precision));
        assertEquals("", text(main, R.id.text_mem));
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals("Infinity Calculator", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void typingANumber()
    {
        main = startMain().get();
        // Backspace removes one character of "-12.5", so the decimal point stays as "-12.".
        press(main, "1", "2", ".", "5", "±");
        assertEquals("-12.5", display());
        press(main, "⌫");
        assertEquals("-12.", display());
        press(main, "AC");
        assertEquals("0", display());
    }

    @Test
    public void typingRules()
    {
        main = startMain().get();
        // Leading zeros are dropped and the second point is ignored, so "007..5" reads "7.5".
        press(main, "0", "0", "7", ".", ".", "5");
        assertEquals("7.5", display());
        // Three backspaces remove 5, the point and 7, and an empty entry shows "0".
        press(main, "⌫", "⌫", "⌫");
        assertEquals("0", display());
        press(main, "±", "3");
        assertEquals("-3", display());
        // With explicit precision 3, typing stops at three digits, so the 4 is dropped; the limit
        // stays in force for the rest of this test.
        SettingsActivity.nativeSetExplicitPrecision(3);
        press(main, "AC", "1", "2", "3", "4");
        assertEquals("123", display());
        // A result is left alone by backspace, and a digit then starts a new number.
        press(main, "x²", "⌫");
        // 123² = 15129 has five digits, so the typing limit does not cut results.
        assertEquals("15129", display());
        press(main, "4");
        assertEquals("4", display());
    }

    @Test
    public void arithmetic()
    {
        main = startMain().get();
        // At implicit precision 100 the quotient shows exactly 100 threes.
        press(main, "1", "÷", "3", "=");
        assertEquals("0." + "3".repeat(100), display());
        // Operators apply left to right without precedence: (2 + 3) × 4 = 20, not 14.
        press(main, "2", "+", "3", "×", "4", "=");
        assertEquals("20", display());
        press(main, "7", "mod", "3", "=");
        assertEquals("1", display());
        // A second operator replaces the first, so this is 5 × 2.
        press(main, "5", "+", "×", "2", "=");
        assertEquals("10", display());
    }

    @Test
    public void operatorRules()
    {
        main = startMain().get();
        // mod truncates the quotient, so the remainder takes the dividend's sign.
        press(main, "7", "±", "mod", "3", "=");
        assertEquals("-1", display());
        // Non-integers work too: 7.5 ÷ 2 truncates to 3, and 7.5 − 6 = 1.5.
        press(main, "7", ".", "5", "mod", "2", "=");
        assertEquals("1.5", display());
        // = takes the shown value as the second operand; a result goes on into the next operation.
        press(main, "2", "+", "=");
        assertEquals("4", display());
        press(main, "−", "1", "=");
        assertEquals("3", display());
        // A function's result after an operator is its second operand.
        press(main, "2", "+", "3", "x²", "+");
        assertEquals("11", display());
    }

    @Test
    public void functionsOfTheShownValue()
    {
        main = startMain().get();
        press(main, "3", "x²");
        assertEquals("9", display());
        // x³ acts on the shown result 9, giving 729.
        press(main, "x³");
        assertEquals("729", display());
        press(main, "2", "√");
        // sqrt(2) is computed to 120 significant digits so that rounding it to 100 places does not
        // depend on its last digits.
        assertEquals(places(new BigDecimal(2).sqrt(new MathContext(120)), 100), display());
        press(main, "4", "1/x");
        assertEquals("0.25", display());
        // Round takes .5 away from zero: 2.5 gives 3 and -2.5 gives -3.
        press(main, "2", ".", "5", "Round");
        assertEquals("3", display());
        press(main, "2", ".", "5", "±", "Round");
        assertEquals("-3", display());
        press(main, "1", "6", "√");
        assertEquals("4", display());
    }

    @Test
    public void longComputations() throws InterruptedException
    {
        main = startMain().get();
        compute("π");
        assertEquals(places(new BigDecimal(PI), 100), display());
        compute("e");
        assertEquals(places(new BigDecimal(E), 100), display());
        // In Deg, sin 30 and cos 60 give 0.5 once rounded to 100 places.
        press(main, "Deg", "3", "0");
        compute("sin");
        assertEquals("0.5", display());
        press(main, "6", "0");
        compute("cos");
        assertEquals("0.5", display());
        // Back in Rad, π ÷ 6 is built from the shown π, and its sine rounds to 0.5.
        press(main, "Rad");
        compute("π");
        press(main, "÷", "6", "=");
        compute("sin");
        assertEquals("0.5", display());
    }

    @Test
    public void abortALongComputation() throws InterruptedException
    {
        ActivityController<MainActivity> controller = startMain();
        main = controller.get();
        // Large precision and iteration counts keep the sine running long enough for the abort
        // button and the progress bar to appear.
        SettingsActivity.nativeSetImplicitPrecision(100000);
        SettingsActivity.nativeSetTaylorSeriesIterations(100000);
        View abort = main.findViewById(R.id.button_abort);
        press(main, "1", "sin");
        waitUntil(() -> abort.getVisibility() == View.VISIBLE);
        waitUntil(() -> ((ProgressBar) main.findViewById(R.id.progress_bar)).getProgress() > 0);
        // Presses wait while the worker runs.
        press(main, "5");
        // The display is still "1" here and after the abort, so the 5 pressed during the run had
        // no effect.
        assertEquals("1", display());
        press(main, "Abort");
        waitUntil(() -> abort.getVisibility() == View.INVISIBLE);
        assertEquals("1", display());
        // An Abort with nothing running changes nothing, and the 5 replaces the 1 instead of being
        // appended to it.
        press(main, "Abort", "5");
        assertEquals("5", display());
        // A pause after the 500 ms timer fired, before its posted show runs, leaves the button hidden.
        press(main, "sin");
        // 700 ms lets the 500 ms timer fire; the pause comes before the looper runs the show it
        // posted.
        Thread.sleep(700);
        controller.pause();
        waitUntil(() -> abort.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void memory()
    {
        main = startMain().get();
        press(main, "MR");
        assertEquals("0", display());
        // Two M+ presses store 5 + 5 = 10, and "Mem" marks that memory holds a value.
        press(main, "5", "M+", "M+");
        assertEquals("Mem", text(main, R.id.text_mem));
        press(main, "AC", "MR");
        assertEquals("10", display());
        // M− takes 3 from the stored 10, leaving 7.
        press(main, "3", "M−", "MR");
        assertEquals("7", display());
        press(main, "MC");
        assertEquals("", text(main, R.id.text_mem));
    }

    @Test
    public void errors()
    {
        main = startMain().get();
        press(main, "5", "÷", "0", "=");
        assertEquals("Error", display());
        // A digit after an error starts a new number.
        press(main, "7");
        assertEquals("7", display());
        press(main, "AC", "1/x");
        assertEquals("Error", display());
        press(main, "5", "mod", "0", "=");
        assertEquals("Error", display());
        press(main, "2", "±", "√");
        assertEquals("Error", display());
        // The pending operator went with the error.
        press(main, "AC", "9", "÷", "0", "+", "2", "=");
        assertEquals("2", display());
    }

    @Test
    public void implicitPrecisionSetsThePlacesShown()
    {
        // The precision is changed while the screen is stopped, and the restart shows it in the
        // title.
        ActivityController<MainActivity> controller = startMain().pause().stop();
        SettingsActivity.nativeSetImplicitPrecision(5);
        main = controller.restart().get();
        assertEquals("Precision: 5", text(main, R.id.text_precision));
        press(main, "2", "÷", "3", "=");
        // 2 ÷ 3 at five places rounds the last digit up to 7 instead of cutting it to 6.
        assertEquals("0.66667", display());
        press(main, "±");
        assertEquals("-0.66667", display());
        press(main, "1", "÷", "4", "=");
        // 0.25 needs fewer than five places, so no trailing zeros are shown.
        assertEquals("0.25", display());
        // 0.999999 has six places, and = rounds it to five, giving 1.00000, shown as "1".
        press(main, "0", ".", "9", "9", "9", "9", "9", "9", "=");
        assertEquals("1", display());
    }
}
