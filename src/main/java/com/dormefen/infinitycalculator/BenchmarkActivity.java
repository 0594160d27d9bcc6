/*
 * Ties a native benchmark run to this screen's time in the foreground. onResume starts the run and
 * a timer that polls native progress every 250 ms onto a 1000-step bar. onPause cancels the timer,
 * resets the bar and aborts the run. Native code reports completion through the static
 * benchmarkFinishedCallback, which opens the result screen and closes this one. The
 * aborted_manually flag, read and written under the activity's monitor, keeps an abort from
 * onPause from being treated as a finished run.
 */
package com.dormefen.infinitycalculator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the native benchmark while this screen is in the foreground and shows its progress. It
 * moves to the result screen when the run completes.
 */
public class BenchmarkActivity extends AppCompatActivity
{
    private final int MAX_PROGRESS_BAR_VALUE = 1000;

    /**
     * Set in onCreate to the latest instance so that the static callback called from native code
     * can reach the screen.
     */
    private static BenchmarkActivity this_activity = null;

    private ProgressBar progress_bar;
    private Timer progress_bar_timer;
    /**
     * Cleared by onResume before a run starts and set by onPause before the abort;
     * benchmarkFinishedCallback does not navigate while it is true.
     */
    private boolean aborted_manually = false;

    protected native float nativeBenchmarkGetProgressValue();
    protected native void nativeBenchmarkStart();
    protected native void nativeBenchmarkAbort();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benchmark);
        progress_bar = findViewById(R.id.benchmark_progress_bar);
        progress_bar.setMax(MAX_PROGRESS_BAR_VALUE);
        this_activity = this;

        LinearLayout ad_view_top = findViewById(R.id.ad_view_top);
        AdLoader.load(this, getString(R.string.ad_unit_top_id), ad_view_top);

        LinearLayout ad_view_bottom = findViewById(R.id.ad_view_bottom);
        AdLoader.load(this, getString(R.string.ad_unit_bottom_id), ad_view_bottom);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The timer is null only before the first resume or after onPause, so each foreground
        // period starts exactly one run.
        if (progress_bar_timer == null)
        {
            synchronized (this)
            {
                aborted_manually = false;
            }
            nativeBenchmarkStart();
            progress_bar_timer = new Timer();
            final BenchmarkActivity activity = this;
            progress_bar_timer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            float value = nativeBenchmarkGetProgressValue();
                            // The native value is a fraction of the work done, so 0.42 becomes 420
                            // on the 1000-step bar.
                            int int_value = (int)(MAX_PROGRESS_BAR_VALUE * value);
                            activity.progress_bar.setProgress(int_value);
                        }
                    });
                }
            }, 0, 250);
        }
    }

    @Override
    protected void onPause()
    {
        if (progress_bar_timer != null)
        {
            progress_bar_timer.cancel();
            progress_bar_timer = null;
            progress_bar.setProgress(0);
         }

        // The flag is set before nativeBenchmarkAbort, so a completion the abort reports back
        // finds it set and leaves this screen in place.
        synchronized (this)
        {
            aborted_manually = true;
        }
        nativeBenchmarkAbort();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when no instance exists yet or when the last run was ended by onPause;
     * otherwise it replaces this screen with the result screen.
     */
    public static void benchmarkFinishedCallback()
    {
        if (this_activity != null)
        {
            synchronized (this_activity)
            {
                if (this_activity.aborted_manually)
                    return;
            }

            Intent intent = new Intent(this_activity, BenchmarkResultActivity.class);
            this_activity.startActivity(intent);
            this_activity.finish();
        }
    }
}
