/*
 * Runs a calculator screen on top of a native engine. Each button handler calls its native
 * counterpart and passes the returned status code to handleReturnValue, which redraws the display
 * or, for a long computation, starts timers that poll progress every 200 ms and show the abort
 * button after 500 ms. When the computation ends, native code calls the static
 * computationDoneCallback, which stops both timers under the activity's lock and then, through
 * runOnUiThread, hides the abort button, clears the bar and handles the final code. onPause
 * cancels the timers and aborts any run. A one-time layout listener sizes the button grid.
 */
package com.dormefen.infinitycalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
    /**
     * Range of the progress bar; native fractions from 0.0 to 1.0 are scaled by it, so 0.25 gives
     * 250.
     */
    final static int MAX_PROGRESS_VALUE = 1000;

	/**
	 * Holds the most recently created instance so that the static computationDoneCallback can
	 * reach the screen.
	 */
	static MainActivity main_activity = null;

	private TextView text_mem = null;
    private TextView text_output = null;
	private TextView text_precision = null;

    private Button button_abort = null;
    private ProgressBar progress_bar = null;

	/**
	 * Repeating poll of native progress; it exists only while a computation is pending and is null
	 * otherwise.
	 */
	private Timer progress_bar_timer = null; 
	/**
	 * One-shot 500 ms delay before the abort button appears; null when no reveal is pending. Both
	 * timers are replaced and nulled while holding the activity's lock.
	 */
	private Timer abort_enable_timer = null;

	static
	{
		// Loads the JNI library when the class is initialized, before any native method of this
		// class can be called.
		System.loadLibrary("infinitycalculator-jni");
	}

	public native int nativePressedButton0();
	public native int nativePressedButton1();
	public native int nativePressedButton2();
	public native int nativePressedButton3();
	public native int nativePressedButton4();
	public native int nativePressedButton5();
	public native int nativePressedButton6();
	public native int nativePressedButton7();
	public native int nativePressedButton8();
	public native int nativePressedButton9();
	public native int nativePressedButtonMemPlus();
	public native int nativePressedButtonMemMinus();
	public native int nativePressedButtonMemRead();
	public native int nativePressedButtonMemClear();
	public native int nativePressedButtonAC();
	public native int nativePressedButtonBackspace();
	public native int nativePressedButtonE();
	public native int nativePressedButtonPi();
	public native int nativePressedButtonSin();
	public native int nativePressedButtonCos();
	public native int nativePressedButtonRad();
	public native int nativePressedButtonDeg();
	public native int nativePressedButtonInv();
    public native int nativePressedButtonDiv();
	public native int nativePressedButtonMul();
	public native int nativePressedButtonMinus();
	public native int nativePressedButtonPlus();
	public native int nativePressedButtonDot();
	public native int nativePressedButtonMod();
	public native int nativePressedButtonExp2();
	public native int nativePressedButtonExp3();
	public native int nativePressedButtonSqrt();
	public native int nativePressedButtonRound();
	public native int nativePressedButtonEquals();
	public native int nativePressedButtonNegate();
    public native void nativePressedButtonAbort();
	public native String nativeGetDisplayValue();
	public native boolean nativeGetDisplayValueScrollToBottom();
	public native boolean nativeHasMemoryValue();
	public native int nativeGetImplicitPrecision();
	public native float nativeGetComputationProgressBarValue();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Published before anything else so that the native callback can find this instance.
		main_activity = this;
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences(SettingsActivity.SETTINGS_FILENAME, MODE_PRIVATE);
		// Settings come from the private preferences file before the native display value is first
		// read at the end of onCreate.
		SettingsActivity.loadSettings(settings);

		// Initialize Facebook SDK
		FacebookSdk.sdkInitialize(getApplicationContext());
		FacebookSdk.isInitialized();

		setContentView(R.layout.activity_main);
		final View root_layout = findViewById(R.id.root_layout);
        final View buttons_layout = findViewById(R.id.portrait_button_layout);

        // Constrain size of button layout to 1:1 or 9:4 ratios...
        ViewTreeObserver vto = root_layout.getViewTreeObserver();
        // Only a live observer may take listeners; if it is not alive, the grid keeps its size
        // from the layout file.
        if (vto.isAlive())
        {
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs after the first layout pass, when the root's width and height
                            // are real measurements.
                            ViewGroup.LayoutParams params = buttons_layout.getLayoutParams();

                            // Limit max width and height
                            int max_height = root_layout.getHeight() * 5 / 8;
                            if (max_height > 700)
                                max_height = 700;

                            int max_height_adjusted = (int)TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    max_height, getResources().getDisplayMetrics());

                            // The grid starts at the full root width, and its height is derived
                            // from that width below.
                            params.width = root_layout.getWidth();

                            // Portrait keeps the grid square; for example, a width of 1080 with a
                            // cap of 1400 gives 1080 by 1080, while a width above the cap shrinks
                            // both sides to the cap.
                            if (root_layout.getWidth() <= root_layout.getHeight())
                            {

                                // Portrait assume 1:1
                                params.height = params.width;

                                // Max setting
                                if (params.height > max_height)
                                {
                                    params.height = max_height;
                                    params.width = max_height;
                                }
                            }
                            else
                            {
                                // Landscape
                                params.height = params.width * 4 / 9;
                                if (params.height > max_height)
                                {
                                    // Max setting
                                    params.height = max_height;
                                    params.width = max_height * 9 / 4;
                                }
                            }

                            buttons_layout.setLayoutParams(params);
                            // The listener removes itself so that later layouts, including the one
                            // caused by setLayoutParams, do not resize the grid again.
                            root_layout.getViewTreeObserver().
                                    removeOnGlobalLayoutListener(this);
                        }
                    });
        }

		text_mem = findViewById(R.id.text_mem);
		text_output = findViewById(R.id.text_output);
		// The scrolling movement lets long results scroll inside the view; afterTextChanged picks
		// the starting position.
		text_output.setMovementMethod(ScrollingMovementMethod.getInstance());
		text_precision = findViewById(R.id.text_precision);

        button_abort = findViewById(R.id.button_abort);

        progress_bar = findViewById(R.id.progress_bar);
        progress_bar.setMax(MAX_PROGRESS_VALUE);

        // Initially hide abort button
        button_abort.setVisibility(View.INVISIBLE);

		// A final local is needed so that the anonymous watcher can use the view.
		final TextView local_text_output = text_output;
		text_output.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Make sure text fully displays...
				// NOTE: Has to be done _after_ text has changed in text view...
                Layout layout = local_text_output.getLayout();
                // The layout is null before the view is first measured, and in that case no scroll
                // is applied.
                if (layout != null)
                {
                    // Check if we should scroll to top / beginning or bottom / end.
                    if (!nativeGetDisplayValueScrollToBottom())
                        local_text_output.scrollTo(0, 0); // Scroll to top...
                    else
                    {
                        // This is how far the last line's bottom lies below the view; for example,
                        // 900 px of text in a 600 px view scrolls by 300, and text that fits gives
                        // zero or less and stays at the top.
                        int scrollAmount = layout.getLineTop(local_text_output.getLineCount()) - local_text_output.getHeight();
                        if (scrollAmount > 0)
                            local_text_output.scrollTo(0, scrollAmount);
                        else
                            local_text_output.scrollTo(0, 0);
                    }
                }
			}
		});

		// Shows the engine's current value and memory indicator as soon as the views are bound.
		outputValue();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Update implicit precision every time the activity is shown
		// since the menu assigned a new value...
		showPrecision();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// For Facebook event logging...
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() 
	{
        // This lock is shared with computationDoneCallback and the timer runnables, so nulling
        // abort_enable_timer here makes a reveal that is already queued return without showing the
        // button.
        synchronized (this)
        {
            if (progress_bar_timer != null)
            {
                progress_bar_timer.cancel();
                progress_bar_timer = null;
                updateProgressBar(0);
            }

            if (abort_enable_timer != null)
            {
                abort_enable_timer.cancel();
                abort_enable_timer = null;
            }
            button_abort.setVisibility(View.INVISIBLE);

            // Called on every pause, whether or not a computation is running.
            nativePressedButtonAbort();
        }

		super.onPause();

		// For Facebook event logging...
		AppEventsLogger.deactivateApp(this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean handled = false;

		// Only the main_menu item is handled here; any other id falls through to the superclass.
		switch (item.getItemId())
		{
		case R.id.main_menu:
			{
				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				handled = true;
			}
			break;
		}

		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

    // UI-thread
	protected synchronized void updateProgressBar(final float value)
	{
		// Clamps the scaled value to the bar's range, so -0.1 gives 0 and 1.2 gives 1000.
		int int_value = (int)(MAX_PROGRESS_VALUE * value);
        if (int_value < 0)
            int_value = 0;
        if (int_value > MAX_PROGRESS_VALUE)
            int_value = MAX_PROGRESS_VALUE;
        progress_bar.setProgress(int_value);
	}

    // UI-thread
	protected synchronized void showMemoryState()
	{
		// Update memory values
		if (nativeHasMemoryValue())
		{
			// The indicator depends only on whether the engine holds a memory value, not on what
			// that value is.
			text_mem.setText("Mem");
		}
		else
		{
			text_mem.setText("");
		}
	}

    // UI-thread
	protected synchronized void showPrecision()
	{
		// Update implicit precision
		int precision = nativeGetImplicitPrecision();
		// Read on every onStart because the menu screens can change the precision while this
		// screen is hidden.
		text_precision.setText("Precision: " + precision);
	}

    // UI-thread
	protected synchronized void outputValue()
	{
		String output_value = nativeGetDisplayValue();
		text_output.setText(output_value);
		// The memory indicator is refreshed together with the value, because the memory buttons
		// report their changes through this same path.
		showMemoryState();
	}

    // UI-thread
	protected synchronized void flashOutputValue()
	{
		outputValue();
		// TODO: Flash text red or something to indicate computation complete...
	}

	public static void computationDoneCallback(int ret_val)
	{
		// The static field is read once into a final local, so the posted runnable works on the
		// same instance even if main_activity changes.
		final MainActivity this_activity = main_activity;
		final int ret_val_copy = ret_val;
		if (this_activity != null)
		{
			// The timers are cancelled before the UI work is posted, so no progress poll or abort
			// reveal runs after completion has been reported.
			synchronized (this_activity)
			{
				// Stop updating the progress bar
				if (this_activity.progress_bar_timer != null)
				{
					this_activity.progress_bar_timer.cancel();
					this_activity.progress_bar_timer = null;
				}

				if (this_activity.abort_enable_timer != null)
				{
					this_activity.abort_enable_timer.cancel();
					this_activity.abort_enable_timer = null;
				}
			}

			this_activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					synchronized (this_activity)
					{
						// Hide abort button...
                        this_activity.button_abort.setVisibility(View.INVISIBLE);
					}

                    // Reset progress bar
					this_activity.updateProgressBar(0);

					// The final code is handled like a button result, so 1 redraws the value and 2
					// flashes it.
					this_activity.handleReturnValue(ret_val_copy);
				}
			});
		}
	}

    // UI-thread
	protected synchronized void handleReturnValue(int ret_val)
	{
		// Codes from the engine: 3 starts waiting for a computation, 2 redraws and flashes, 1
		// redraws, and 0 or any unknown value leaves the screen as it is.
		switch (ret_val)
		{
		case 3: // VALUE_UPDATED_WAIT
			{
				// Wait for computation to finish before updating text view.
				// This may require a background thread with a timer.

				// Show abort button after 0.5s delay
				if (abort_enable_timer != null)
					abort_enable_timer.cancel();

				abort_enable_timer = new Timer();
				final MainActivity activity = this;
				abort_enable_timer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								synchronized (activity)
								{
									// Cleared if the computation finished or the screen paused
									// after the timer fired.
									if (activity.abort_enable_timer == null)
										return;
									// Show abort button...
                                    activity.button_abort.setVisibility(View.VISIBLE);
									// Cancelled and nulled after it fires so that onPause and the
									// callback see no pending reveal.
									activity.abort_enable_timer.cancel();
									activity.abort_enable_timer = null;
								}
							}
						});
					}
				}, 500);

				// Start updating progress bar
				if (progress_bar_timer != null)
					progress_bar_timer.cancel();

				progress_bar_timer = new Timer();
				progress_bar_timer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								// Update progress bar fraction complete
								float progress = nativeGetComputationProgressBarValue();
								updateProgressBar(progress);
							}
						});
					}
				}, 200, 200);
			}
			break;
		case 2: // VALUE_UPDATED_AND_FLASH
			// Show value and then flash/highlight it
			flashOutputValue();
			break;
		case 1: // VALUE_UPDATED
			// Just show value
			outputValue();
			break;
		case 0: // VALUE_UNCHANGED
		default:
			// Do nothing
			break;
		}
	}

	/**
	 * Only signals the engine; the timers and the abort button are left for
	 * computationDoneCallback or onPause to clear.
	 */
	public synchronized void pressedButtonAbort(View view)
	{
		nativePressedButtonAbort();
	}

	/**
	 * Each button handler is synchronized on the activity, so it cannot interleave with the
	 * callback's timer cancellation or a timer runnable. Each one forwards to its native method
	 * and routes the code through the reentrant handleReturnValue.
	 */
	public synchronized void pressedButtonMemPlus(View view)
	{
		int ret_val = nativePressedButtonMemPlus();
		handleReturnValue(ret_val);
	}

	public synchronized void pressedButtonMemMinus(View view)
	{
		int ret_val = nativePressedButtonMemMinus();
		handleReturnValue(ret_val);
	}

	public synchronized void pressedButtonMemRead(View view)
	{
		int ret_val = nativePressedButtonMemRead();
		handleReturnValue(ret_val);
	}

	public synchronized void pressedButtonMemClear(View view)
	{
		int ret_val = nativePressedButtonMemClear();
		handleReturnValue(ret_val);
	}

	public synchronized void pressedButtonAC(View view)
	{
		int ret_val = nativePressedButtonAC();
		handleReturnValue(ret_val);
	}

	public synchronized void pressedButtonBackspace(View view)
	{
		int ret_val = nativePressedButtonBackspace();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonE(View view)
	{
		int ret_val = nativePressedButtonE();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonPi(View view)
	{
		int ret_val = nativePressedButtonPi();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonSin(View view)
	{
		int ret_val = nativePressedButtonSin();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonCos(View view)
	{
		int ret_val = nativePressedButtonCos();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonRad(View view)
	{
		int ret_val = nativePressedButtonRad();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonDeg(View view)
	{
		// Return value is not used for deg based trig
		nativePressedButtonDeg();
	}
	
	public synchronized void pressedButtonInv(View view)
	{
		int ret_val = nativePressedButtonInv();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonDiv(View view)
	{
		int ret_val = nativePressedButtonDiv();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonMul(View view)
	{
		int ret_val = nativePressedButtonMul();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonMinus(View view)
	{
		int ret_val = nativePressedButtonMinus();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonPlus(View view)
	{
		int ret_val = nativePressedButtonPlus();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonMod(View view)
	{
		int ret_val = nativePressedButtonMod();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonExp2(View view)
	{
		int ret_val = nativePressedButtonExp2();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonExp3(View view)
	{
		int ret_val = nativePressedButtonExp3();
		handleReturnValue(ret_val);
	}

	public synchronized void pressedButtonSqrt(View view)
	{
		int ret_val = nativePressedButtonSqrt();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonRound(View view)
	{
		int ret_val = nativePressedButtonRound();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonEquals(View view)
	{
		int ret_val = nativePressedButtonEquals();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonNegate(View view)
	{
		int ret_val = nativePressedButtonNegate();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButtonDot(View view)
	{
		int ret_val = nativePressedButtonDot();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton0(View view)
	{
		int ret_val = nativePressedButton0();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton1(View view)
	{
		int ret_val = nativePressedButton1();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton2(View view)
	{
		int ret_val = nativePressedButton2();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton3(View view)
	{
		int ret_val = nativePressedButton3();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton4(View view)
	{
		int ret_val = nativePressedButton4();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton5(View view)
	{
		int ret_val = nativePressedButton5();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton6(View view)
	{
		int ret_val = nativePressedButton6();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton7(View view)
	{
		int ret_val = nativePressedButton7();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton8(View view)
	{
		int ret_val = nativePressedButton8();
		handleReturnValue(ret_val);
	}
	
	public synchronized void pressedButton9(View view)
	{
		int ret_val = nativePressedButton9();
		handleReturnValue(ret_val);
	}
}
