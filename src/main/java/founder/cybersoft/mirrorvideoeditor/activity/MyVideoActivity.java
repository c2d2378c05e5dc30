/*
 * Lists the files in the external-storage folder named after the app_name string and shows them as
 * a thumbnail grid, with a Facebook banner and an interstitial ad. onCreate calls loadVideos,
 * which starts LoadVideosTask only if that folder exists. The task scans on a background thread,
 * filling the videoNames field and the shared PlaybackState.videoPaths list in the same order. It
 * then sets the grid adapter on the UI thread. Tapping a cell shows a loaded interstitial, writes
 * the chosen path and position into PlaybackState, finishes this screen and opens
 * PlayVideoActivity.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.bumptech.glide.Glide;

import founder.cybersoft.mirrorvideoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackState;

public class MyVideoActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Context context;
    private GridView videoGrid;
    private File videoDirectory;
    private List<String> loadedVideoNames;
    /**
     * Written by scanVideoFiles on the background thread and read by showGrid afterwards; the
     * adapter holds this same list, so its positions match PlaybackState.videoPaths.
     */
    private List<String> videoNames;
    private ProgressDialog progressDialog;
    AdView bannerAd;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_my_video);
        this.findViews();
        // setupToolbar also sets context, which LoadVideosTask.onPreExecute needs for its
        // ProgressDialog, so it must run before loadVideos.
        this.setupToolbar();
        loadVideos();
        loadBannerAd();
        loadInterstitialAd();
    }

    private void loadBannerAd() {
        // The banner is added to its container before loading, so the 50dp ad fills in place once
        // it arrives.
        bannerAd = new AdView(getApplicationContext(), getResources().getString(R.string.banner_fb), AdSize.BANNER_HEIGHT_50);
        // Add the ad view to your activity layout
        LinearLayout adContainer = findViewById(R.id.banner_ad_container);
        adContainer.addView(bannerAd);
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Error::", adError.getErrorMessage() + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        bannerAd.setAdListener(adListener);
        bannerAd.loadAd();
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getApplicationContext(), getResources().getString(R.string.interstitial_fb));
        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Requests the next interstitial as soon as one is closed, so a later grid tap can
                // show a fresh ad.
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Interstitial Error:: ", adError.getErrorMessage() + " " + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    /**
     * Skips showing when nothing has loaded yet; the tap handler continues to the player either
     * way.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // Dismissing here covers the case where the activity is destroyed while the scan is still
        // running and the dialog is still attached to this activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void findViews() {
        this.videoGrid = findViewById(R.id.VideogridView);
    }

    private void setupToolbar() {
        this.context = this;
        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle("My Album");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void loadVideos() {
        // Only an existing directory starts the scan; otherwise a toast is shown and the grid
        // never receives an adapter, so it stays empty.
        File file = new File(Environment.getExternalStorageDirectory() + "/" +
                getResources().getString(R.string.app_name));
        if (file.exists() && file.isDirectory()) {
            // Passing an empty String[] lets the cast to String[] in doInBackground succeed
            // despite the raw AsyncTask type.
            new LoadVideosTask().execute(new String[0]);
        } else {
            Toast.makeText(getApplicationContext(), "No Video Found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The raw AsyncTask type makes its parameters and result plain Objects, which doInBackground
     * and onPostExecute cast back.
     */
    class LoadVideosTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the user waits until showGrid dismisses it after
            // the scan.
            MyVideoActivity.this.progressDialog = new ProgressDialog(MyVideoActivity.this.context);
            MyVideoActivity.this.progressDialog.setMessage("Please wait...");
            MyVideoActivity.this.progressDialog.setIndeterminate(false);
            MyVideoActivity.this.progressDialog.setCancelable(false);
            MyVideoActivity.this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.scanInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showGrid((Boolean) result);
        }

        /**
         * Sets videoDirectory before scanVideoFiles reads it. The returned value is null, and
         * showGrid builds the grid from the videoNames field rather than from this result.
         */
        protected Boolean scanInBackground(String... params) {
            videoDirectory = new File(Environment.getExternalStorageDirectory() + "/" +
                    getResources().getString(R.string.app_name) + "/");
            loadedVideoNames = MyVideoActivity.this.scanVideoFiles();
            return null;
        }

        protected void showGrid(Boolean result) {
            if (MyVideoActivity.this.progressDialog.isShowing()) {
                MyVideoActivity.this.progressDialog.dismiss();
            }
            // onPostExecute runs on the UI thread after doInBackground returns, so videoNames is
            // fully filled by the time the adapter receives it.
            MyVideoActivity.this.videoGrid.setAdapter(new VideoAdapter(MyVideoActivity.this, MyVideoActivity.this.videoNames));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    /**
     * Creates a new videoNames list on each call. When storage is mounted and the folder exists,
     * it clears PlaybackState.videoPaths, then adds every entry in listFiles order: the bare name
     * to videoNames and the full path to videoPaths. Index i therefore refers to the same file in
     * both lists. Example: a.mp4 then b.mp4 gives names [a.mp4, b.mp4] and paths ending in /a.mp4
     * and /b.mp4.
     */
    private List<String> scanVideoFiles() {
        String externalStorage = Environment.getExternalStorageState();
        videoNames = new ArrayList<String>();
        // If storage is unavailable, videoNames is empty and PlaybackState.videoPaths keeps its
        // previous contents.
        if (Environment.MEDIA_MOUNTED.equals(externalStorage) && videoDirectory.isDirectory()) {
            PlaybackState.videoPaths.clear();
            for (File videoFile : videoDirectory.listFiles()) {
                videoNames.add(videoFile.getName());
                PlaybackState.videoPaths.add(Environment.getExternalStorageDirectory() + "/" +
                        getResources().getString(R.string.app_name) + "/" + videoFile.getName());
            }
        }
        return videoNames;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    class VideoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        List<String> videos = new ArrayList<String>();
        Context context;

        /**
         * Keeps a reference to the given list rather than copying it.
         */
        public VideoAdapter(Activity activity, List<String> videoList) {
            this.context = activity;
            this.videos = videoList;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.videos.size();
        }

        @Override
        public Object getItem(int position) {
            return this.videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint({"ViewHolder", "InflateParams", "SdCardPath"})
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row with a null parent on every call; the suppressed lint warnings
            // refer to this and to the hard-coded /sdcard path below.
            View view = this.inflater.inflate(R.layout.adapter_video, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.thumbnail = view.findViewById(R.id.image_preview);
            viewHolder.durationText = view.findViewById(R.id.tv_vedio_duration);
            view.setTag(viewHolder);
            // Glide loads the thumbnail straight from the file path built from the app_name folder
            // and the name at this position.
            Glide.with(this.context).load("/sdcard/" + getResources().getString(R.string.app_name) + "/" + this.videos.get(position)).into(viewHolder.thumbnail);
            viewHolder.durationText.setVisibility(View.GONE);
            // Each row gets its own listener that captures its position, which a tap uses to pick
            // the name and the matching PlaybackState index.
            view.setOnClickListener(new ItemClickListener(position));
            return view;
        }

        class ItemClickListener implements View.OnClickListener {
            final int position;

            ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // clickCount, playMode, the path and the index are all set in PlaybackState before
                // the launch, so PlayVideoActivity can read them as soon as it starts.
                PlaybackState.clickCount++;
                showInterstitialAd();
                Intent intent = new Intent(VideoAdapter.this.context, PlayVideoActivity.class);
                String videoPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/" + VideoAdapter.this.videos.get(this.position);
                Log.e("str", videoPath);
                PlaybackState.playMode = 0;
                PlaybackState.videoPath = videoPath;
                PlaybackState.videoIndex = this.position;
                intent.putExtra("is_create_video", false);
                // Finishing before startActivity removes this screen from the back stack, so
                // leaving the player does not return to the album.
                MyVideoActivity.this.finish();
                VideoAdapter.this.context.startActivity(intent);
            }
        }

        class ViewHolder {
            ImageView thumbnail;
            TextView durationText;

            private ViewHolder() {
            }
        }
    }
}
