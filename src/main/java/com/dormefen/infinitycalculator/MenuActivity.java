package com.dormefen.infinitycalculator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Menu screen opened from the calculator's action bar. Its buttons open the settings and the
 * benchmark screens.
 */
public class MenuActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
    }

    public void onPressedSettings(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onPressedBenchmark(View view)
    {
        Intent intent = new Intent(this, BenchmarkActivity.class);
        startActivity(intent);
    }
}
