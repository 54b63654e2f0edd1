/*
 * Searches a remote music catalogue and lists the results; a row's download button drives a hidden
 * WebView page to obtain an mp3 link and hands it to the system DownloadManager. A search result
 * fills four parallel lists that the adapter reads by position. On a click, the song id and name
 * go into shared fields, a script fills in and submits the page's form, and three seconds later
 * another script passes a page fragment back through the JavaScript bridge. The bridge then builds
 * the download URL from those shared fields. Meanwhile a timer-driven dialog advances from 0 to
 * 100.
 */
package com.dorberix.mytmuzik;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;
import com.loopj.android.image.SmartImageView;
import com.mancj.materialsearchbar.MaterialSearchBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SearchMusicFragment extends Fragment  implements MaterialSearchBar.OnSearchActionListener {

    private MaterialSearchBar searchBar;

    /**
     * Parallel lists: index i in each of the four lists describes the same search result, and the
     * adapter relies on them having equal length.
     */
    public ArrayList<String> listMusicTitle = new ArrayList<String>();//**** search result music object array
    public ArrayList<String> listMusicId = new ArrayList<String>();//***** search result music object array
    public ArrayList<String> listMusicImage = new ArrayList<String>();//***** search result music object array
    public ArrayList<String> listMusicTime = new ArrayList<String>();//***** search result music object array
    /**
     * Set by a row click and read later by processHTML to build the URL and file name, so a second
     * click overwrites what an earlier pending request will use.
     */
    String currentMusicId = "";
    String currentMusicName = "";

    /**
     * Counts download clicks across all rows, so every third click triggers the ads call.
     */
    public int downCounter;

    public CustomAdapter adapterList; //result view list adapter
    public ListView listView; // result view list

    WebView webView;
    ProgressDialog progressBarDialog;

    final Handler handler = new Handler();
    /**
     * Step delay in milliseconds; 100 steps of 50 ms make the bar take about five seconds to reach
     * 100.
     */
    final int wait = 50;//for the downloadbar speed

    /**
     * Starts at 0, so the first search always passes the one-second check.
     */
    long lastSearchTime = 0;

    AdsActivity ads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.search_music_tab, container, false);


        // The ads helper is created here because the download click handler later calls it again
        // on every third click.
        ads = new AdsActivity(getActivity());
        ads.StartInit();
        ads.FacebookShowInterstitial();


        listView = rootView.findViewById(R.id.listView);
        searchBar = rootView.findViewById(R.id.searchBar);
        // The listener is set before Start, so searches can be confirmed while the page is still
        // loading.
        searchBar.setOnSearchActionListener(this);
        searchBar.clearFocus();

        Start();

        return rootView;
    }


    private void Start(){


        // The dialog must exist before any row click, because the click handler shows it and the
        // timer updates it.
        setMusicBarProgress();

        // The WebView is never added to the layout; it only runs the converter page and the
        // injected scripts in the background.
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // The name HTMLOUT must match the window.HTMLOUT call in the script injected after each
        // click.
        webView.addJavascriptInterface(new MyJavaScriptMp3Interface(), "HTMLOUT");
        webView.loadUrl("http://www.youtube-mp3.org/");

    }


    @Override
    public void onSearchStateChanged(boolean enabled) {
    }

    @Override
    public void onSearchConfirmed(CharSequence text) {//searchbar search confirm



        long actualSearchTime = Calendar.getInstance().getTimeInMillis();
        // Debounce: with lastSearchTime at 5000, a confirm at 5600 is ignored (5600 is not greater
        // than 6000), while one at 6001 runs and becomes the new reference.
        if (actualSearchTime > lastSearchTime + 1000) {//to prevent instant double text confirm
            lastSearchTime = actualSearchTime;
            SearchMusic(String.valueOf(text));
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        }
    }

    @Override
    public void onButtonClicked(int buttonCode) {


    }



    public void SearchMusic(String search){

        // Results arrive asynchronously in the handler below, which rebuilds the lists and the
        // adapter.
        Fuel.INSTANCE.get("http://music-search.example/android/app/music-search/"+search, null).responseString(new com.github.kittinunf.fuel.core.ResponseHandler<String>() {
            @Override
            public void success(Request request, Response response, String data) {

                // The lists are cleared only on success; on failure the previous results stay on
                // screen.
                listMusicId.clear();
                listMusicImage.clear();
                listMusicTime.clear();
                listMusicTitle.clear();

                try {
                    JSONObject allMusic = new JSONObject(data);
                    // Results are expected under the key "lahmacun" as an array of objects with
                    // id, image, title and time strings; a missing key throws and lands in the
                    // catch.
                    JSONArray jMusic = allMusic.getJSONArray("lahmacun");


                    if (jMusic.length() > 0) {
                        Log.v("ilk muzik", jMusic.getJSONObject(0).getString("title"));
                    }

                    for (int i=0; i < jMusic.length(); i++) {
                        JSONObject oneObject = jMusic.getJSONObject(i);

                        listMusicId.add(i, oneObject.getString("id"));
                        listMusicImage.add(i,oneObject.getString("image"));
                        listMusicTitle.add(i,oneObject.getString("title"));
                        listMusicTime.add(i,oneObject.getString("time"));

                    }
                    // A new adapter is built on the same list objects, so the rows always show the
                    // latest parse.
                    adapterList = new CustomAdapter(getContext(), listMusicId, listMusicTitle,listMusicTime, listMusicImage);
                    listView.setAdapter(adapterList);


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A null adapter leaves the list empty after malformed data, since the lists
                    // may already be partly filled.
                    listView.setAdapter(null);
                }


            }

            @Override
            public void failure(Request request, Response response, FuelError error) {

            }
        });

    }//end of searchmusic func



    /**
     * Uses external storage when it is mounted and falls back to the app's internal files
     * directory otherwise; either way it returns a path ending in the separator.
     */
    public static String getDownloadFilePath(Activity activity) {
        String fold = "myMusic/";

        Boolean issdexist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String mdown_path="";
        if (issdexist) {
            File musicFolder = new File(
                    Environment.getExternalStorageDirectory() + File.separator
                            + fold);
            if (!musicFolder.exists()) {
                // mkdir creates only the last folder, which is enough here because both parent
                // directories already exist.
                musicFolder.mkdir();
            }
            mdown_path = Environment.getExternalStorageDirectory()
                    + File.separator + fold;

        } else {

            File musicFolder = new File(activity.getApplication().getFilesDir()
                    + File.separator + fold);
            if (!musicFolder.exists()) {
                musicFolder.mkdir();
            }

            mdown_path = activity.getApplication().getFilesDir()
                    + File.separator + fold;
        }

        return mdown_path;
    } // end of devicepath

    void DownloadMusicService(String u, String name){
        DownloadManager downloadmanager = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(u);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Separators in a title would otherwise create subfolders; for example "AC/DC - Song.mp3"
        // becomes "AC_DC - Song.mp3".
        String fileName = name.replace(File.separatorChar, '_');
        // getContext is cast to Activity, so this assumes the fragment is attached to an Activity
        // when the download starts.
        request.setDestinationUri(Uri.fromFile(new File((getDownloadFilePath((Activity)getContext()) + "/" +fileName ))));
        downloadmanager.enqueue(request);
    }


    void setMusicBarProgress(){

        progressBarDialog = new ProgressDialog(getContext());
        progressBarDialog.setTitle("Downloading mp3 ...");
        progressBarDialog.setMessage("Download in progress ...");
        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressBarDialog.setProgress(0);
        progressBarDialog.setMax(100);

        progressBarDialog.setCancelable(true);
        // Resetting on dismiss means a dialog the user cancels opens from zero next time.
        progressBarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressBarDialog.setProgress(0);
            }
        });

    }

    void DismissProgressBar(){
        progressBarDialog.setProgress(0);
        progressBarDialog.dismiss();

    }
    void DownloadBarHandler(){

        handler.postDelayed(downloadBarRunnable, wait);

    }

    /**
     * Each run reschedules itself first; at 100 the removeCallbacks cancels that pending repost,
     * which stops the chain before the dialog is dismissed.
     */
    final Runnable downloadBarRunnable = new Runnable() {
        public void run() {
            handler.postDelayed(this, wait);
            int progress = progressBarDialog.getProgress() + 1;
            progressBarDialog.setProgress(progress);
            if(progress == 100) {
                handler.removeCallbacks(downloadBarRunnable);
                DismissProgressBar();
            }
        }
    };


    /**
     * The constructor receives the fragment's own list objects, not copies, so clearing them in
     * SearchMusic changes what this adapter reports.
     */
    class CustomAdapter extends BaseAdapter{
        Context context;
        ArrayList<String> listMusicId;
        ArrayList<String> listMusicName;
        ArrayList<String> listMusicTime;
        ArrayList<String> listMusicImage;

        private LayoutInflater inflater=null;

        public CustomAdapter(Context cnt, ArrayList<String> listMusicId, ArrayList<String> listMusicName, ArrayList<String> listMusicTime, ArrayList<String> listMusicImage){
            context = cnt;
            this.listMusicId = listMusicId;
            this.listMusicName = listMusicName;
            this.listMusicTime = listMusicTime;
            this.listMusicImage = listMusicImage;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            return listMusicId.size();
        }

        @Override
        public Object getItem(int position) {
            // The position itself is returned as the item, since the data lives in the parallel
            // lists.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            View rowView;
            ViewHolder viewHolder = new ViewHolder();

            // A new row is inflated on every call and convertView is not used, so the holder only
            // groups this row's views.
            rowView = inflater.inflate(R.layout.music_row, null);
            viewHolder.txt_music_name = rowView.findViewById(R.id.songtext);
            viewHolder.txt_music_time = rowView.findViewById(R.id.musictime);
            viewHolder.btn_download = rowView.findViewById(R.id.download);
            viewHolder.img_thumb = rowView.findViewById(R.id.thumb);

            viewHolder.txt_music_name.setText(listMusicName.get(position).trim());
            viewHolder.txt_music_time.setText(listMusicTime.get(position).trim());
            viewHolder.img_thumb.setImageUrl(listMusicImage.get(position));
            viewHolder.btn_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {

                    // Every third click (3, 6, 9…) shows the interstitial before the download
                    // starts.
                    downCounter++;
                    if(downCounter%3 ==0){
                        ads.FacebookShowInterstitial();
                    }


                    progressBarDialog.show();
                    DownloadBarHandler();

                    // These must be set before the delayed script runs, because processHTML reads
                    // them to name the file and build its URL.
                    currentMusicId = listMusicId.get(position);
                    currentMusicName = listMusicName.get(position).trim();
                    String u = "https://www.youtube.com/watch?v=" + currentMusicId;
                    Log.v("mp3_info", currentMusicName);

                    // JSONObject.quote turns the URL into a valid JavaScript string literal with
                    // quotes and escapes.
                    webView.loadUrl("javascript:(function(){document.getElementById('youtube-url').value = " + JSONObject.quote(u).replace("%", "%25") + ";})()");//a script string, % kept from url decoding
                    // A synthetic click event submits the page's form as if the user had pressed
                    // the button.
                    webView.loadUrl("javascript:(function(){l=document.getElementById('submit');e=document.createEvent('HTMLEvents');e.initEvent('click',true,true);l.dispatchEvent(e);})()");

                    Runnable r = new Runnable(){
                        @Override
                        public void run() {
                            // Reads the dl_link element's inner HTML and sends it to processHTML
                            // through the HTMLOUT bridge.
                            webView.loadUrl("javascript:window.HTMLOUT.processHTML( document.getElementById('dl_link').innerHTML);");

                        }};
                    // The three-second delay gives the page time to produce the link; if it is not
                    // ready, processHTML finds no marker and returns.
                    handler.postDelayed(r, 3000);
                }
            });

            return rowView;
        }

        public class ViewHolder{
            TextView txt_music_name;
            TextView txt_music_time;
            ImageButton btn_download;
            SmartImageView img_thumb;
        }
    }//end of customadapter

    class MyJavaScriptMp3Interface {

        @JavascriptInterface
        public void processHTML(String html) {

            Document doc = Jsoup.parse(html);
            Elements elements = doc.select("a");
            // Only the anchors' outer HTML is searched, so text outside links cannot match the
            // markers.
            String all= elements.outerHtml();
            int start =all.indexOf("ts_create");
            // The search for "Download" starts at the ts_create marker, so an earlier "Download"
            // is skipped.
            int end =all.indexOf("Download", start);
            if (start < 0 || end < 0) {//no download link on the page
                return;
            }
            String query = all.substring(start,end);
            // These two replacements strip the anchor's closing markup and turn &amp; into &; for
            // example, a slice of ts_create=1&amp;r=2"><b> becomes ts_create=1&r=2.
            query= query.replaceAll("\"><b>", "");
            query=query.replaceAll("amp;", "");

            String url = "http://www.youtube-mp3.org/get?video_id=" + currentMusicId + "&" + query ;
            // The name comes from the shared field, so it matches the song whose click last set
            // currentMusicId.
            DownloadMusicService(url, currentMusicName+".mp3");

        }
    }//end of myjavascript class


}
