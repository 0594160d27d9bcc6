package com.dormefen.infinitycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts screens the way the app does and presses their buttons by label. */
abstract class AppTestCase
{
    /**
     * Starts the launcher activity that the manifest declares. The engine lives as long as the test JVM, so it is first put
     * back to a new start's state: defaults, no memory, Rad.
     */
    static ActivityController<MainActivity> startMain()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        MainActivity activity = controller.get();
        activity.nativePressedButtonAC();
        activity.nativePressedButtonMemClear();
        activity.nativePressedButtonRad();
        SettingsActivity.nativeSetImplicitPrecision(100);
        SettingsActivity.nativeSetExplicitPrecision(100);
        SettingsActivity.nativeSetTaylorSeriesIterations(1000);
        return controller.setup();
    }

    /** The screen that from started last, created with its intent and shown. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> screen)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static void press(Activity activity, String... labels)
    {
        for (String label : labels)
        {
            Button button = find(activity.getWindow().getDecorView(), label);
            assertNotNull("no button " + label, button);
            assertTrue(button.performClick());
        }
    }

    private static Button find(View view, String label)
    {
        if (view instanceof Button && label.equals(((Button) view).getText().toString()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                Button button = find(((ViewGroup) view).getChildAt(i), label);
                if (button != null)
                    return button;
            }
        return null;
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's posted work until condition holds, for at most a minute. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 60000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
