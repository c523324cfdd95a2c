/*
 * Fetches the body of an HTTPS URL as text, sending a stored authentication cookie, either
 * directly through the static getDATA or on a background thread as an AsyncTask. The task keeps
 * the URL from its constructor, runs getDATA in doInBackground and leaves the text and a success
 * flag in its fields; the arguments passed to execute are not read.
 */
package cz.d2s.goldlover;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DataDownloader extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GL.DataDownloader";

    String url;
    String result;
    boolean successful = false;

    public DataDownloader(String dataUrl) {
        url = dataUrl;
    }

    @Override
    protected Boolean doInBackground(String... param) {
        // Once the background work ends, result holds the body and successful says whether one
        // arrived.
        result = getDATA(url);
        // getDATA returns null when the request failed.
        successful = result != null;
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean result) {

    }

    // Single data query
    public static String getDATA(String dataUrl) {

        URL url;
        HttpsURLConnection c = null;

        try {

            // Connect and prepare input servers data
            url = new URL(dataUrl);
            c = (HttpsURLConnection) url.openConnection();
            // The cookie value comes from Settings.gspkauthCookie and is sent on every request.
            c.setRequestProperty("Cookie", "gspkauth=" + Settings.gspkauthCookie);
            // Redirects are not followed, so a redirect response is read as it is.
            c.setInstanceFollowRedirects(false);
            c.connect();
            // getInputStream throws IOException for an error status, which the catch below turns
            // into null.
            BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()));

            // Read input servers data ad assign them to string
            String sb = "";
            String line;
            while ((line = rd.readLine()) != null) {
                // Every line, the last included, gets a trailing newline.
                sb += line + "\n";
            }
            rd.close();

            // Return
            return sb;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnecting in finally releases the connection on both the success and the error
            // path.
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
