package cz.d2s.goldlover;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the browser behind the app's WebViews, which load nothing under Robolectric:
 * it loads a page with the cookies set for its host and keeps the ones the site sets, tells the
 * WebViewClient the page finished, and carries out the two kinds of script the app evaluates (fill
 * the form and click its button; read the form back). A script that reaches a field the page lacks
 * fails, and its result is "null", as in a WebView.
 */
class Browser {

    private static final Map<WebView, Document> pages = new WeakHashMap<>();
    private static final Map<WebView, String> scriptsRun = new WeakHashMap<>();
    private static final Pattern ASSIGNMENT = Pattern.compile("getElementById\\('([^']+)'\\)\\.value='([^']*)'");
    private static final Pattern READ = Pattern.compile("getElementById\\('([^']+)'\\)\\.value");
    private static final Pattern RETURN = Pattern.compile("return (\\d+);");

    static void load(WebView view, String url) throws IOException {
        request(view, url, null);
    }

    /** Carries out the script the app evaluated last in the view, once. */
    static void runScript(WebView view) throws IOException {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        if (script == scriptsRun.put(view, script))
            return;
        Document page = pages.get(view);
        for (Matcher fields = READ.matcher(script); fields.find(); )
            if (page.getElementById(fields.group(1)) == null) {
                shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
                return;
            }
        if (script.contains(".click()")) {
            Matcher m = ASSIGNMENT.matcher(script);
            while (m.find()) {
                Element field = page.getElementById(m.group(1));
                if (field.tagName().equals("select")) {
                    // a select's value is its selected option
                    field.select("option").removeAttr("selected");
                    field.selectFirst("option[value=" + m.group(2) + "]").attr("selected", "");
                } else {
                    field.val(m.group(2));
                }
            }
            Element form = page.selectFirst("form");
            StringBuilder body = new StringBuilder();
            for (Element field : form.select("input[name], select[name]")) {
                String value = field.tagName().equals("select") ? selected(field) : field.val();
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.attr("name"), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            Matcher result = RETURN.matcher(script);
            String value = result.find() ? result.group(1) : "null";
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
            request(view, form.absUrl("action"), body.toString());
        } else {
            StringBuilder result = new StringBuilder().append(page.getElementsByClass("Success").size());
            Matcher m = READ.matcher(script);
            while (m.find()) {
                Element field = page.getElementById(m.group(1));
                result.append('|').append(field.tagName().equals("select") ? selected(field) : field.val());
            }
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + result + "\"");
        }
    }

    private static String selected(Element select) {
        Element option = select.selectFirst("option[selected]");
        return (option != null ? option : select.selectFirst("option")).val();
    }

    private static void request(WebView view, String url, String form) throws IOException {
        URL address = new URL(url);
        HttpsURLConnection c = (HttpsURLConnection) address.openConnection();
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(url);
        c.setRequestProperty("Cookie", cookie == null ? "" : cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // an error status still shows a page, the site's error page
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
        }
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                for (String setCookie : header.getValue())
                    cookies.setCookie(url, setCookie);
        pages.put(view, Jsoup.parse(body.toString("UTF-8"), url));
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }
}
