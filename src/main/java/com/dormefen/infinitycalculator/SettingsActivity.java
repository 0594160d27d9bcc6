/*
 * Edits and persists three numeric settings that live in native code: implicit precision, explicit
 * precision and the Taylor series iteration count. The native getters and setters are the live
 * store. loadSettings copies values saved in SharedPreferences into native code, and saveSettings
 * writes the current native values back under the same keys. The screen shows each current value
 * next to its native maximum and pushes every parseable edit straight to the native setter. It
 * saves to the preferences file when the activity stops. The Java side never checks input against
 * the displayed maximum.
 */
package com.dormefen.infinitycalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {
    private TextView input_implicit_precision;
    private TextView label_max_implicit_precision;
    private TextView input_explicit_precision;
    private TextView label_max_explicit_precision;
    private TextView input_taylor_series_iterations;
    private TextView label_max_taylor_series_iterations;

    public native static int nativeGetImplicitPrecision();
    public native static void nativeSetImplicitPrecision(int precision);

    public native static int nativeGetMaxImplicitPrecision();

    public native static int nativeGetExplicitPrecision();
    public native static void nativeSetExplicitPrecision(int precision);

    public native static int nativeGetMaxExplicitPrecision();

    public native static int nativeGetTaylorSeriesIterations();
    public native static void nativeSetTaylorSeriesIterations(int iterations);

    public native static int nativeGetMaxTaylorSeriesIterations();

    /**
     * Name of the preferences file that onStop saves to. Callers of loadSettings must open
     * preferences under this same name to read those values back.
     */
    public static String SETTINGS_FILENAME = "settings.txt";
    private static String SETTING_KEY_IMPLICIT_PRECISION = "ImplicitPrecision";
    private static String SETTING_KEY_EXPLICIT_PRECISION = "ExplicitPrecision";
    private static String SETTING_KEY_TAYLOR_SERIES_ITERATIONS = "TaylorSeriesIterations";

    /**
     * The default for each key is the current native value, so a missing key writes the setting
     * back unchanged. With empty preferences, for example, each native setter receives exactly
     * what its getter returned.
     */
    static void loadSettings(SharedPreferences sharedPref) {
        int implicit_precision = sharedPref.getInt(SETTING_KEY_IMPLICIT_PRECISION,
                nativeGetImplicitPrecision());
        nativeSetImplicitPrecision(implicit_precision);

        int explicit_precision = sharedPref.getInt(SETTING_KEY_EXPLICIT_PRECISION,
                nativeGetExplicitPrecision());
        nativeSetExplicitPrecision(explicit_precision);

        int taylor_series_iterations = sharedPref.getInt(SETTING_KEY_TAYLOR_SERIES_ITERATIONS,
                nativeGetTaylorSeriesIterations());
        nativeSetTaylorSeriesIterations(taylor_series_iterations);
    }

    /**
     * All three values go through one editor, so they are written together. apply() updates the
     * in-memory preferences at once and writes to disk in the background. The keys must match
     * those read in loadSettings.
     */
    static void saveSettings(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SETTING_KEY_IMPLICIT_PRECISION, nativeGetImplicitPrecision());
        editor.putInt(SETTING_KEY_EXPLICIT_PRECISION, nativeGetExplicitPrecision());
        editor.putInt(SETTING_KEY_TAYLOR_SERIES_ITERATIONS, nativeGetTaylorSeriesIterations());

        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        input_implicit_precision = findViewById(R.id.input_implicit_precision);
        // Fields start from the native values, so they show whatever loadSettings or earlier edits
        // last set.
        input_implicit_precision.setText(Integer.toString(nativeGetImplicitPrecision()));
        label_max_implicit_precision = findViewById(R.id.label_max_implicit_precision);
        label_max_implicit_precision.setText("(Max: " + nativeGetMaxImplicitPrecision() + ")");

        input_explicit_precision = findViewById(R.id.input_explicit_precision);
        input_explicit_precision.setText(Integer.toString(nativeGetExplicitPrecision()));
        label_max_explicit_precision = findViewById(R.id.label_max_explicit_precision);
        label_max_explicit_precision.setText("(Max: " + nativeGetMaxExplicitPrecision() + ")");

        input_taylor_series_iterations = findViewById(R.id.input_taylor_series_iterations);
        input_taylor_series_iterations.setText(Integer.toString(nativeGetTaylorSeriesIterations()));
        label_max_taylor_series_iterations = findViewById(R.id.label_max_taylor_series_iterations);
        label_max_taylor_series_iterations.setText(
                "(Max: " + nativeGetMaxTaylorSeriesIterations() + ")");

        // Final reference that the anonymous watchers below use to reach the input fields.
        final SettingsActivity activity = this;

        input_implicit_precision.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole field is re-parsed after every change. Typing "25", for example, first
                // sets 2 and then 25. Empty text or a lone "-" throws and is ignored, so native
                // code keeps the last number that parsed. Values above the shown maximum are
                // passed on unchanged.
                String str_value = activity.input_implicit_precision.getText().toString();
                try {
                    int int_value = Integer.parseInt(str_value);
                    nativeSetImplicitPrecision(int_value);
                } catch (NumberFormatException e) {
                    // Non-numeric input is ignored.
                }
            }
        });

        input_explicit_precision.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same parsing rules as the implicit precision watcher: each change re-parses the
                // full text, and unparseable text leaves the native value as it was.
                String str_value = activity.input_explicit_precision.getText().toString();
                try {
                    int int_value = Integer.parseInt(str_value);
                    nativeSetExplicitPrecision(int_value);
                } catch (NumberFormatException e) {
                    // Non-numeric input is ignored.
                }
            }
        });

        input_taylor_series_iterations.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same parsing rules: every intermediate number typed reaches the native setter,
                // and text that fails to parse is skipped.
                String str_value = activity.input_taylor_series_iterations.getText().toString();
                try {
                    int int_value = Integer.parseInt(str_value);
                    nativeSetTaylorSeriesIterations(int_value);
                } catch (NumberFormatException e) {
                    // Non-numeric input is ignored.
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving here persists edits whenever the screen leaves view, including when the user
        // navigates back. MODE_PRIVATE keeps the file readable only by this app.
        saveSettings(this.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here, so every selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
