/*
 * Robolectric tests of the music-search screen, built on StartApp's helpers: open starts the local
 * search server and the activity, search types queries and waits for rows and thumbnails, and
 * download taps a row and feeds the page a link. They check the list, the URLs PageWebView records
 * for the converter page, the DownloadManager request, the progress dialog and the ad log entries.
 */
package com.dorberix.mytmuzik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PageWebView.class)
public class SearchMusicFragmentTest {

    @Test
    public void openShowsSearchBarAndEmptyListLoadsConverterPageAndAd() throws Exception {
        SearchMusicFragment fragment = StartApp.open();
        assertTrue(fragment.getView().findViewById(R.id.searchBar).isShown());
        assertEquals(0, fragment.listView.getCount());
        assertEquals("http://www.youtube-mp3.org/", shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void searchListsTheServersSongs() throws Exception {
        SearchMusicFragment fragment = StartApp.open();
        StartApp.search(fragment, "RIVER song");
        // The local server keeps songs whose title holds every query word in any case, so the
        // mixed-case "RIVER song" still gives two rows.
        assertEquals(2, fragment.listView.getCount());
        assertEquals("River Song (Live)", ((TextView) fragment.listView.getChildAt(1).findViewById(R.id.songtext)).getText());
        assertEquals("5:03", ((TextView) fragment.listView.getChildAt(1).findViewById(R.id.musictime)).getText());
        // search returns only once every row's thumbnail is drawn, so a null here means that row's
        // image never arrived.
        assertNotNull(StartApp.thumb(fragment, 1).getDrawable());
    }

    @Test
    public void secondConfirmWithinASecondIsIgnored() throws Exception {
        SearchMusicFragment fragment = StartApp.open();
        // Two confirms back to back, then a real second and an idle; a single "ilk muzik" entry
        // means the second confirm was dropped.
        StartApp.search(fragment, "river song", "summer");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("ilk muzik").size());
    }

    @Test
    public void downloadEnqueuesTheConvertedMp3WhileTheDialogRuns() throws Exception {
        SearchMusicFragment fragment = StartApp.open();
        StartApp.search(fragment, "night");
        ShadowDownloadManager.ShadowRequest request = StartApp.download(fragment, 3);
        List<String> page = StartApp.PageWebView.urls;
        // The third URL from the end hands the row's watch link to the page; the last asks the
        // page to pass its HTML to HTMLOUT.
        assertTrue(page.get(page.size() - 3).endsWith("= \"https:\\/\\/www.youtube.com\\/watch?v=nO4'wL7tR2e\";})()"));
        assertTrue(page.get(page.size() - 1).startsWith("javascript:window.HTMLOUT.processHTML("));
        // The answer's href separated parameters with "&amp;", but the request must carry plain
        // "&"; h2 may be negative because it is the id's hashCode.
        assertTrue(request.getUri().toString().matches("http://www\\.youtube-mp3\\.org/get\\?video_id=nO4'wL7tR2e&ts_create=\\d+&r=1&h2=-?\\d+"));
        assertEquals(SearchMusicFragment.getDownloadFilePath(fragment.getActivity()) + "Night Owl.mp3", request.getDestination().getPath());
        assertEquals(60, fragment.progressBarDialog.getProgress());
        ((SearchMusicFragment.MyJavaScriptMp3Interface) shadowOf(fragment.webView).getJavascriptInterface("HTMLOUT")).processHTML("<p>Converting</p>");
        // After an answer with no download link, two more seconds leave the dialog closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(fragment.progressBarDialog.isShowing());
    }

    @Test
    public void everyThirdTapShowsAnInterstitialAndASlashInTheTitleBecomesUnderscore() throws Exception {
        SearchMusicFragment fragment = StartApp.open();
        StartApp.search(fragment, "night");
        String saved = "";
        // Taps rows 0, 1 and 2; the ad count stays at the 1 from opening for two taps and reaches
        // 2 on the third.
        for (int tap = 1; tap <= 3; tap++) {
            saved = StartApp.download(fragment, tap - 1).getDestination().getPath();
            assertEquals(tap == 3 ? 2 : 1, ShadowLog.getLogsForTag("InterstitialAd").size());
        }
        assertTrue(saved, saved.endsWith("/myMusic/Day_Night Mix.mp3"));
    }

    @Test
    public void downloadFolderIsOnExternalStorageWhenMountedElseInAppFiles() throws Exception {
        Activity activity = StartApp.open().getActivity();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory() + "/myMusic/", SearchMusicFragment.getDownloadFilePath(activity));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "myMusic").isDirectory());
        // With storage removed, the same call falls back to the app's files folder and creates the
        // folder there too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(activity.getFilesDir() + "/myMusic/", SearchMusicFragment.getDownloadFilePath(activity));
        assertTrue(new File(activity.getFilesDir(), "myMusic").isDirectory());
    }
}
