/*
 * Lets the user sign in through an embedded WebView and captures the resulting session cookie.
 * After every page load, the WebViewClient reads the gspkauth cookie from the shared cookie store
 * via getCookie. Once it is found, the value is kept in the static field, saved to default shared
 * preferences under "gspkauthCookie", a toast is shown and the activity finishes. Until then the
 * user stays on the page and keeps navigating.
 */
package cz.d2s.goldlover;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Activity_Notifications_Login extends AppCompatActivity {


    public static String TAG = "GL." + Activity_Notifications_Login.class.getSimpleName();

    /**
     * Static, so other classes can read the last value; it is overwritten on each page load, with
     * null while no cookie exists.
     */
    public static String gspkauth = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nastavení layoutu
        setContentView(R.layout.activity_notifications_login);
        setTitle("Notifikace");

        // Enable actionbar back button
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        WebView webView = findViewById(R.id.WV_Login);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Volá se po každém načtení stránky

                Log.d(TAG, "onPageFinished: " + url);

                // Kontrola přítomnosti gspkauth cookie
                gspkauth = getCookie("https://www.geocaching.com", "gspkauth");
                // A null result means the user is not signed in yet, so the page stays open for
                // the next navigation.
                if (gspkauth != null) {
                    Log.d(TAG, "gspkauth cookie obtained");

                    // Zobrazení toast zprávy o úspěšném přihlášení
                    Toast.makeText(getApplicationContext(), "Přihlášení bylo úspěšné, cookie byla získána", Toast.LENGTH_LONG).show();

                    // uložení cookie do preferences
                    SharedPreferences.Editor sharedEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    // Stored as a string so it survives restarts and can be read without this
                    // activity.
                    sharedEditor.putString("gspkauthCookie", gspkauth);
                    sharedEditor.apply();

                    // Ukončení activity
                    finish();
                }
            }
        });
        // Each later page load in the view, redirects included, runs the cookie check in
        // onPageFinished.
        webView.loadUrl("https://www.geocaching.com/account/dashboard");
    }

    //----- HELPER FUNCTIONS -------------------------------------------------------------------

    /**
     * Return cookie for specified domain and key
     *
     * @param domain domain
     * @param key cookie key
     * @return cookie value
     */
    public String getCookie(String domain, String key) {
        // CookieManager returns every cookie for the URL as one header-style string such as "a=1;
        // b=2".
        String cookieString = CookieManager.getInstance().getCookie(domain);
        // No cookies are stored for the domain yet.
        if (cookieString == null) return null;
        // Entries after the first keep their leading space, e.g. " gspkauth=ab=c", which the
        // substring test below still matches.
        String[] cookies = cookieString.split(";");
        for (String cookie : cookies) {
            if (cookie.contains(key)) {
                // The limit of 2 splits only at the first "=", so " gspkauth=ab=c" yields "ab=c"
                // with the inner "=" kept.
                String[] cookieSplit = cookie.split("=", 2);
                return cookieSplit[1];
            }
        }
        // Reached when no entry contains the key.
        return null;
    }
}
