/*
 * Entry point and helpers for the app's tests under Robolectric. open must come first: it starts
 * the local search server on the http.proxyPort port, empties the URL record and returns the
 * fragment MainActivity added. search and download then drive that fragment, and start prints what
 * each step left on screen. PageWebView.urls is static and shared by every WebView and test, so
 * download reads its newest entries.
 */
package com.dorberix.mytmuzik;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;

import musicsearch.MusicSearchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

// The start: mvn test -Dtest=StartApp [-Dsearch="words" [-Ddownload=N]]
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PageWebView.class)
public class StartApp {

    // Robolectric's WebView runs no page; this one keeps the URLs that the page is given.
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single test; open clears it before each screen starts.
         */
        static ArrayList<String> urls = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Passing the call on keeps Robolectric's own record, which getLastLoadedUrl reads.
            super.loadUrl(url);
        }
    }

    static SearchMusicFragment open() throws Exception {
        // Integer.getInteger gives null when http.proxyPort is unset, and unboxing that for start
        // throws, so the property must be set; later calls find the server running and return at
        // once.
        MusicSearchServer.start(Integer.getInteger("http.proxyPort"));
        PageWebView.urls.clear();
        // setupActivity takes the activity through create, start and resume, so the fragment
        // MainActivity added is at index 0.
        return (SearchMusicFragment) Robolectric.setupActivity(MainActivity.class).getSupportFragmentManager().getFragments().get(0);
    }

    static ImageView thumb(SearchMusicFragment fragment, int row) {
        return fragment.listView.getChildAt(row).findViewById(R.id.thumb);
    }

    // Types and confirms each text in the search bar, then waits for the rows and their thumbnails.
    static void search(SearchMusicFragment fragment, String... texts) throws Exception {
        EditText field = (EditText) ((ViewGroup) fragment.getView().findViewById(R.id.searchBar)).getChildAt(0);
        for (String text : texts) {
            field.setText(text);
            // With no key event, the bar's listener confirms the text at once.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        // Up to 200 rounds: a real 50 ms sleep lets the server and thumbnail threads work, then 20
        // ms of looper time runs the callbacks they posted, such as setImageBitmap; after about 10
        // s it returns without failing, leaving the check to the caller's asserts.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            int shown = 0;
            // Counts leading rows that have a drawable, stopping at the first one without.
            while (shown < fragment.listView.getChildCount() && thumb(fragment, shown).getDrawable() != null) {
                shown++;
            }
            // adapterList stays null until results arrive; the wait ends once every adapter row
            // shows its thumbnail.
            if (fragment.adapterList != null && shown == fragment.adapterList.getCount()) {
                return;
            }
        }
    }

    // Taps row N's download button; 3 s later the app asks the page for its link, and the page answers.
    static ShadowDownloadManager.ShadowRequest download(SearchMusicFragment fragment, int row) {
        // getChildAt counts only laid-out rows, so the row must be on screen.
        fragment.listView.getChildAt(row).findViewById(R.id.download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This URL ends like watch?v=nO4'wL7tR2e";})(), so the id runs from after "?v=" to the
        // last quote, giving nO4'wL7tR2e.
        String watch = PageWebView.urls.get(PageWebView.urls.size() - 3);
        String id = watch.substring(watch.indexOf("?v=") + 3, watch.lastIndexOf('"'));
        ((SearchMusicFragment.MyJavaScriptMp3Interface) shadowOf(fragment.webView).getJavascriptInterface("HTMLOUT")).processHTML(
                "<a href=\"/get?video_id=" + id + "&amp;ts_create=" + System.currentTimeMillis() / 1000 + "&amp;r=1&amp;h2=" + id.hashCode() + "\"><b>Download</b></a>");
        // The answer was a link with &amp;-escaped parameters, a timestamp in seconds and h2 set
        // to the id's hashCode; reading the newest request assumes it made the fragment enqueue a
        // download.
        ShadowDownloadManager downloads = shadowOf(fragment.getContext().getSystemService(DownloadManager.class));
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    @Test
    public void start() throws Exception {
        SearchMusicFragment fragment = open();
        System.out.println("Search bar shown: " + fragment.getView().findViewById(R.id.searchBar).isShown()
                + "; rows: " + fragment.listView.getCount() + "; page: " + shadowOf(fragment.webView).getLastLoadedUrl());
        // -Dsearch runs one query and lists each row's title, time and whether its thumbnail
        // loaded.
        if (System.getProperty("search") != null) {
            search(fragment, System.getProperty("search"));
            for (int i = 0; i < fragment.listView.getChildCount(); i++) {
                System.out.println((i + 1) + ": " + fragment.listMusicTitle.get(i) + " | " + fragment.listMusicTime.get(i)
                        + " | thumbnail " + (thumb(fragment, i).getDrawable() != null ? "loaded" : "missing"));
            }
            System.out.println(fragment.listView.getCount() + " rows");
        }
        if (System.getProperty("download") != null) {
            // -Ddownload counts rows from 1, hence the minus one, and needs -Dsearch so that rows
            // exist.
            ShadowDownloadManager.ShadowRequest request = download(fragment, Integer.getInteger("download") - 1);
            // subList from 1 skips the first URL, the converter page loaded when the screen
            // opened.
            System.out.println("Page got: " + String.join("\n", PageWebView.urls.subList(1, PageWebView.urls.size())));
            System.out.println("Dialog showing: " + fragment.progressBarDialog.isShowing() + " at " + fragment.progressBarDialog.getProgress()
                    + "\nDownloadManager: " + request.getUri() + " -> " + request.getDestination() + ", notification: " + request.getNotificationVisibility());
            // Three more seconds of looper time show whether the dialog closed after the answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("Dialog showing: " + fragment.progressBarDialog.isShowing());
        }
    }
}
