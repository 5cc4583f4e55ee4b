/*
 * Fetches the body of a URL with an HTTP GET on a background thread and hands the text to a
 * listener on the main thread. The caller sets a listener, then executes the task with the URL as
 * its first parameter. doInBackground downloads the body and onPostExecute delivers it.
 */
package com.lanravo.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import timber.log.Timber;

public class RetrieveData extends AsyncTask<String, String, String> {
    private String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so a single next() returns the
        // whole stream; an empty stream gives an empty string.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        String result = "";

        URL url = new URL(myurl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        is = conn.getInputStream();

        // Convert the InputStream into a string
        result = convertStreamToString(is);

        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        if (is != null) {
            is.close();
        }
        return result;

    }

    @Override
    protected String doInBackground(String... params) {
        String recvString = "";
        Timber.d(params[0]);
        try {
            recvString = downloadUrl(params[0]);
            Timber.d(recvString);
        } catch (IOException e) {
            // After an I/O failure the result stays empty, so the listener gets an empty string
            // rather than null.
            Timber.e("Getting response error");
        }
        return recvString;
    }

    @Override
    protected void onPostExecute(String jsonString) {
        // If no listener is set, the result is dropped.
        if (listener != null) {
            listener.onJsonStringRetrieved(jsonString);
        }
    }

    private JsonGetterListener listener;

    public void setListener(JsonGetterListener listener) {
        this.listener = listener;
    }

    public interface JsonGetterListener {
        void onJsonStringRetrieved(String jsonString);
    }

}
