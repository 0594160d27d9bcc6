/*
 * Uploads a benchmark time from a background thread. doInBackground sends a form-encoded POST
 * holding the system, the device model and the time in seconds. It returns the response body when
 * the server answers 200 and null otherwise, including when any exception is caught. The
 * connection is disconnected in finally once it has been opened. onPostExecute then receives the
 * body on the UI thread and does nothing with it.
 */
package com.dormefen.infinitycalculator;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class PostBenchmarkResultAsyncTask extends AsyncTask<Float, Void, String>
{
    private Exception exception;

    @Override
    protected String doInBackground(Float ... benchmark_time)
    {
        HttpURLConnection url_connection = null;

        // Push benchmark results up to server
        String url_string = "http://results.example/upload.php";
        String return_value = null;
        try
        {
            URL url = new URL(url_string);

            url_connection = (HttpURLConnection) url.openConnection();
            url_connection.setDoOutput(true);
            url_connection.setRequestMethod("POST");

            url_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String device_name = Build.MODEL;
            // Only the first argument is used; 12.345f becomes "12.345".
            String str_completion_time = Float.toString(benchmark_time[0]);

            // Only the device model is URL-encoded because it can contain spaces or symbols; the
            // fixed system value and the float text need no encoding.
            String str_data = "system=android&device=" + URLEncoder.encode(device_name, "UTF-8") + "&time=" + str_completion_time;

            // Fixed-length mode needs the exact byte count of the body, and the same default
            // charset is used here and by the PrintWriter, so the two lengths agree.
            url_connection.setFixedLengthStreamingMode(str_data.getBytes().length);

            PrintWriter out = new PrintWriter(url_connection.getOutputStream());
            out.print(str_data);
            // Closing the writer flushes the whole body before the response code is requested,
            // which is what sends the request.
            out.close();

            if (url_connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream in = new BufferedInputStream(url_connection.getInputStream());

                // convert inputstream to string
                StringBuilder inputStringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8") );
                // Lines are joined again with '\n', so the returned text ends with a newline even
                // when the response did not.
                String line = bufferedReader.readLine();
                while (line != null)
                {
                    inputStringBuilder.append(line);
                    inputStringBuilder.append('\n');
                    line = bufferedReader.readLine();
                }
                return_value = inputStringBuilder.toString();
            }
        }
        catch (MalformedURLException e)
        {
        }
        catch (SocketTimeoutException e)
        {
        }
        catch (IOException e)
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (url_connection != null)
            {
                url_connection.disconnect();
            }
        }

        return return_value;
    }

    @Override
    protected void onPostExecute(String result_code)
    {
    }
}
