/*
 * Shows how long the last native benchmark took, posts that time in the background and loads two
 * banner ads. The Compare button opens the web results screen.
 */
package com.dormefen.infinitycalculator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class BenchmarkResultActivity extends AppCompatActivity
{

    private TextView text_completion_time;

    native float nativeBenchmarkGetComputationTime();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benchmark_result);

        text_completion_time = findViewById(R.id.text_benchmark_result_completion_time);
        // The native time is in seconds and is cut down to whole milliseconds, so 12.3456 s
        // becomes 12345 ms and is shown as 12.345 seconds.
        float completion_time = nativeBenchmarkGetComputationTime();
        int completion_time_ms = (int)(completion_time * 1000.0f);
        // Integer division and remainder split the milliseconds into seconds and a three-digit
        // fraction, e.g. 1005 gives 1 and 5.
        int decimal = completion_time_ms / 1000;
        int fractional = completion_time_ms % 1000;
        // Milliseconds are padded to three digits so 1005 ms reads 1.005
        text_completion_time.setText("Completion time: " + decimal + "." + String.format(Locale.US, "%03d", fractional) + " seconds.");

        // Post data since we already have it...
        postData(completion_time_ms);

        LinearLayout ad_view_top = findViewById(R.id.ad_view_top);
        AdLoader.load(this, getString(R.string.ad_unit_top_id), ad_view_top);

        LinearLayout ad_view_bottom = findViewById(R.id.ad_view_bottom);
        AdLoader.load(this, getString(R.string.ad_unit_bottom_id), ad_view_bottom);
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

    public void onPressedCompare(View view)
    {
        Intent intent = new Intent(this, WebResultsActivity.class);
        startActivity(intent);
    }

    /**
     * Runs the upload on an AsyncTask so that the network call stays off the UI thread; nothing
     * here uses the task's result.
     */
    public void postData(int completion_time_ms)
    {
        PostBenchmarkResultAsyncTask post_async = new PostBenchmarkResultAsyncTask();

        // Converts back to seconds, so the uploaded value carries the same millisecond truncation
        // as the display, e.g. 12345 becomes 12.345.
        post_async.execute(completion_time_ms / 1000.0f);
    }
}
