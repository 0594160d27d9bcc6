/*
 * Opens each screen other than the calculator by the route a user takes: the main_menu action-bar
 * item, then the menu's buttons, with opened building the activity from the intent that was
 * actually started. Benchmark tests wait on the running worker through waitUntil, then check the
 * progress bar, the ads and the result screen it starts. The upload test runs
 * stubs/ResultsServer.java as a separate process and points the JVM's HTTP proxy at it, so the
 * app's requests reach it with their URLs unchanged.
 */
package com.dormefen.infinitycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The screens beside the calculator, each opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestCase
{
    /**
     * Returns only the activity, so the menu's lifecycle cannot be driven by the caller.
     */
    private static MenuActivity openMenu()
    {
        MainActivity main = startMain().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu));
        return opened(main, MenuActivity.class).get();
    }

    /**
     * Returns the controller so that tests can pause and stop the running benchmark.
     */
    private static ActivityController<BenchmarkActivity> openBenchmark()
    {
        MenuActivity menu = openMenu();
        press(menu, "Benchmark");
        return opened(menu, BenchmarkActivity.class);
    }

    private static void assertAds(Activity screen)
    {
        // Checks that an AdView is the first child of each ad container, which the layout alone
        // does not provide.
        assertTrue(((ViewGroup) screen.findViewById(R.id.ad_view_top)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) screen.findViewById(R.id.ad_view_bottom)).getChildAt(0) instanceof AdView);
    }

    /** Runs the benchmark from the menu and opens the result screen it starts on completion. */
    private static BenchmarkResultActivity runBenchmark() throws InterruptedException
    {
        BenchmarkActivity benchmark = openBenchmark().get();
        ProgressBar progress = benchmark.findViewById(R.id.benchmark_progress_bar);
        // Progress above zero shows that the worker is running before the ads are checked; peek
        // leaves the started intent for opened to take.
        waitUntil(() -> progress.getProgress() > 0);
        assertAds(benchmark);
        waitUntil(() -> shadowOf(benchmark).peekNextStartedActivity() != null);
        return opened(benchmark, BenchmarkResultActivity.class).get();
    }

    @Test
    public void appEventsRunWithFacebookInitialised()
    {
        ActivityController<MainActivity> main = startMain();
        // Pausing and resuming runs the lifecycle callbacks with the SDK already set up.
        assertTrue(FacebookSdk.isInitialized());
        main.pause().resume().pause();
    }

    @Test
    public void menuOpensSettingsAndBenchmark()
    {
        MenuActivity menu = openMenu();
        press(menu, "Settings");
        // opened takes the Settings intent, so the next one started is Benchmark; only its class
        // is checked, which keeps a benchmark from running.
        opened(menu, SettingsActivity.class);
        press(menu, "Benchmark");
        assertEquals(BenchmarkActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsReachTheEngineAndAreSavedAndLoaded()
    {
        ActivityController<MainActivity> main = startMain();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.main_menu));
        MenuActivity menu = opened(main.get(), MenuActivity.class).get();
        press(menu, "Settings");
        ActivityController<SettingsActivity> settings = opened(menu, SettingsActivity.class);
        SettingsActivity screen = settings.get();
        assertEquals("100", text(screen, R.id.input_implicit_precision));
        assertEquals("100", text(screen, R.id.input_explicit_precision));
        assertEquals("1000", text(screen, R.id.input_taylor_series_iterations));
        assertEquals("(Max: 100000)", text(screen, R.id.label_max_implicit_precision));
        assertEquals("(Max: 100000)", text(screen, R.id.label_max_explicit_precision));
        assertEquals("(Max: 100000)", text(screen, R.id.label_max_taylor_series_iterations));

        ((TextView) screen.findViewById(R.id.input_implicit_precision)).setText("42");
        ((TextView) screen.findViewById(R.id.input_explicit_precision)).setText("4x");
        ((TextView) screen.findViewById(R.id.input_taylor_series_iterations)).setText("999999");
        assertEquals(42, SettingsActivity.nativeGetImplicitPrecision());
        assertEquals(100, SettingsActivity.nativeGetExplicitPrecision());
        assertEquals(100000, SettingsActivity.nativeGetTaylorSeriesIterations());
        // The calculator reads the precision again when it restarts.
        main.pause().stop().restart();
        assertEquals("Precision: 42", text(main.get(), R.id.text_precision));

        // The value is written to SETTINGS_FILENAME under "ImplicitPrecision" once the settings
        // screen has stopped.
        settings.pause().stop();
        assertEquals(42, screen.getSharedPreferences(SettingsActivity.SETTINGS_FILENAME, Context.MODE_PRIVATE)
                .getInt("ImplicitPrecision", 0));
        // startMain sets the engine back to 100 and 1000, yet 42 and 100000 come back, so a newly
        // started calculator loads the saved settings over that reset.
        assertEquals("Precision: 42", text(startMain().get(), R.id.text_precision));
        assertEquals(100000, SettingsActivity.nativeGetTaylorSeriesIterations());
    }

    @Test
    public void benchmarkShowsProgressAndOpensTheResult() throws InterruptedException
    {
        BenchmarkResultActivity result = runBenchmark();
        // Seconds are cut to whole milliseconds and printed with three zero-padded places: 1234 ms
        // gives "1.234".
        int milliseconds = (int) (result.nativeBenchmarkGetComputationTime() * 1000);
        assertTrue(milliseconds > 0);
        assertEquals(String.format(Locale.US, "Completion time: %d.%03d seconds.", milliseconds / 1000, milliseconds % 1000),
                text(result, R.id.text_benchmark_result_completion_time));
        assertAds(result);
    }

    @Test
    public void leavingTheBenchmarkAbortsIt() throws InterruptedException
    {
        ActivityController<BenchmarkActivity> benchmark = openBenchmark();
        // The progress value does not change in the 300 ms after the stop and is below 1, so
        // stopping the screen ended the run before it completed.
        Thread.sleep(100);
        benchmark.pause().stop();
        Thread.sleep(100);
        float progress = benchmark.get().nativeBenchmarkGetProgressValue();
        Thread.sleep(300);
        assertEquals(progress, benchmark.get().nativeBenchmarkGetProgressValue(), 0);
        assertTrue(progress < 1);
        // Running the posted work first makes sure that any completion would already have started
        // the result screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(benchmark.get()).getNextStartedActivity());
        // A pause that ends without a stop, as under a dialog, runs it again on resume.
        BenchmarkActivity covered = openBenchmark().pause().resume().get();
        waitUntil(() -> shadowOf(covered).peekNextStartedActivity() != null);
    }

    @Test
    public void resultIsPostedAndComparedOnTheResultsServer() throws Exception
    {
        int port;
        // Binds port 0 to get a free port and closes it so the server can take it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/ResultsServer.java", String.valueOf(port))
                .redirectOutput(new File("target/results-server.log")).redirectErrorStream(true).start();
        try
        {
            // Connects repeatedly until the server listens, since the process starts
            // asynchronously.
            waitUntil(() -> {
                try (Socket socket = new Socket("127.0.0.1", port))
                {
                    return true;
                }
                catch (java.io.IOException e)
                {
                    return false;
                }
            });
            // The app's plain HTTP requests now go to the server on this port, whatever host their
            // URLs name.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            BenchmarkResultActivity result = runBenchmark();
            // The third word of "Completion time: X seconds." is X.
            String seconds = text(result, R.id.text_benchmark_result_completion_time).split(" ")[2];
            // The server stores the time as posted, so this row matches only if the app sends
            // "android", Build.MODEL and the time in Float.toString form, where "1.500" becomes
            // "1.5".
            String row = "<tr><td>android</td><td>" + Build.MODEL + "</td><td>"
                    + Float.toString(Float.parseFloat(seconds)) + "</td></tr>";
            waitUntil(() -> resultsPage(port).contains(row));

            press(result, "Compare");
            WebResultsActivity web = opened(result, WebResultsActivity.class).get();
            WebView view = web.findViewById(R.id.benchmark_results_web_view);
            // Robolectric's WebView loads nothing, so only the requested URL is checked.
            assertEquals("http://benchmarks.example/results.php", shadowOf(view).getLastLoadedUrl());
        }
        finally
        {
            // Cleared in finally so that later tests in the same JVM are not sent to a proxy that
            // no longer runs, and the server process does not outlive the test.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.destroy();
        }
    }

    /** results.php as the web results screen's URL fetches it through the proxy. */
    private static String resultsPage(int port)
    {
        // The proxy is passed explicitly, and any I/O failure yields "" so that waitUntil keeps
        // polling.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://benchmarks.example/results.php").openConnection(proxy);
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (java.io.IOException e)
        {
            return "";
        }
    }
}
