/*
 * Shows a remote results page. onCreate sets the layout and loads a fixed address into its
 * WebView. The menu methods inflate a menu and leave item handling to the base class.
 */
package com.dormefen.infinitycalculator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class WebResultsActivity extends AppCompatActivity {
    private WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_results);

        web_view = findViewById(R.id.benchmark_results_web_view);
        // The page is loaded once per activity creation, and no WebViewClient or other settings
        // are configured on the view here.
        web_view.loadUrl("http://benchmarks.example/results.php");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_results, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
