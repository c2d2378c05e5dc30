/*
 * Lists the device's videos in a grid and opens the mirror editor for the one tapped. onCreate
 * builds the toolbar and empty list, then starts a background MediaStore query that fills
 * videoItems and videoPaths; when it finishes, both lists go to VideoGridAdapter. Tapping a cell
 * shows an interstitial if one is loaded, stores the chosen uri and path in PlaybackState's static
 * fields and starts VideoMirrorActivity. Banner and interstitial ads load on their own and are
 * destroyed, along with the progress dialog, in onDestroy.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.bumptech.glide.Glide;

import founder.cybersoft.mirrorvideoeditor.R;

import java.util.ArrayList;

import unnamed.CursorHelper;
import unnamed.PlaybackState;
import unnamed.VideoItem;

public class SelectVideoActivity extends AppCompatActivity {

    private GridView gridView;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private Context context;
    private Cursor cursor;
    /**
     * Filled by the background task in the same loop pass as videoPaths, so entry i of each list
     * normally describes the same video.
     */
    private ArrayList<VideoItem> videoItems;
    private ArrayList<String> videoPaths;

    AdView bannerAdView;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);
        initViews();
        // Must run before loadVideos, because the task appends to videoItems and would fail on a
        // null list.
        initFields();
        loadVideos();

        setupBannerAd();
        setupInterstitialAd();
    }

    private void setupBannerAd() {
        bannerAdView = new AdView(getApplicationContext(), getResources().getString(R.string.banner_fb), AdSize.BANNER_HEIGHT_50);
        LinearLayout bannerContainer = findViewById(R.id.banner_ad_container);
        bannerContainer.addView(bannerAdView);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Error::", adError.getErrorMessage() + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        bannerAdView.loadAd();
    }

    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(getApplicationContext(), getResources().getString(R.string.interstitial_fb));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Loads a fresh ad once the shown one is dismissed, so a later tap can show
                // another.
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

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    private void showInterstitialAd() {
        // If no ad has loaded yet, nothing is shown and the tap goes straight on to the editor.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // Dismissing here keeps the dialog from outliving the activity's window if the activity
        // closes while the query is still running.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initViews() {
        this.gridView = findViewById(R.id.VideogridViewlist);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so it is
        // not null here.
        getSupportActionBar().setTitle("Select Video");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void initFields() {

        context = this;
        videoItems = new ArrayList<>();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow reuses the back behaviour, which just finishes this activity.
        onBackPressed();
        return true;
    }

    private void loadVideos() {
        new LoadVideosTask().execute(new String[0]);
    }

    class LoadVideosTask extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the query starts; it cannot be cancelled, so the user
            // waits until updateGrid dismisses it.
            progressDialog = new ProgressDialog(SelectVideoActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            videoPaths = new ArrayList<>();
            // Runs on the worker thread; " _id DESC" puts the newest media rows first, and
            // duration is requested so short clips can be filtered out.
            cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_id", "_display_name", "_size", "duration"}, null, null, " _id DESC");
            if (cursor != null) {
                // The cursor is walked by count with moveToNext at the end of every pass,
                // including passes that skip a row, so each row is visited once.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String durationToCheck = CursorHelper.getColumnTime(cursor, "duration");
                    // Rows whose formatted duration is "00:00" get no entry in either list.
                    if (!durationToCheck.equals("00:00")) {

                        // Appends the row id to the video content URI, e.g. id 42 gives the
                        // external video URI followed by "/42".
                        Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorHelper.getVideoId(cursor));
                        try {
                            // A failure reading the file path is only logged, and the VideoItem
                            // below is still added.
                            videoPaths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                        videoItems.add(new VideoItem(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)), videoUri, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)), CursorHelper.getColumnTime(cursor, "duration"), cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))));
                    }
                    cursor.moveToNext();
                }
            }
            // Always returns null, so onPostExecute receives null and updateGrid does not look at
            // it.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            updateGrid(success);
        }

        protected void updateGrid(Boolean result) {

            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
            }

            // Runs on the UI thread after the query, so the adapter sees the finished lists.
            gridView.setAdapter(new VideoGridAdapter(context, videoItems, 1, videoPaths));

        }
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    public class VideoGridAdapter extends BaseAdapter {
        private Context context;
        /**
         * Holds a copy of the videos made at construction, so later changes to the activity's list
         * do not change the grid's count.
         */
        private ArrayList<VideoItem> items = new ArrayList<>();
        private ArrayList<String> imagePaths = new ArrayList<>();
        private LayoutInflater inflater;


        /**
         * isNew is not stored; videoPaths is kept by reference while items are copied.
         */
        public VideoGridAdapter(Context context, ArrayList<VideoItem> items, int isNew, ArrayList<String> videoPaths) {
            this.context = context;
            this.imagePaths = videoPaths;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }


        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is ignored, so recycled
            // views are never reused.
            convertView = inflater.inflate(R.layout.adapter_video, null);
            ViewHolder holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.image_preview);
            holder.durationText = convertView.findViewById(R.id.tv_vedio_duration);
            convertView.setTag(holder);

            // Glide loads the thumbnail from the file path at the same position as the item,
            // relying on the two lists lining up.
            Glide.with(this.context).load(this.imagePaths.get(position)).into(holder.imageView);

            convertView.setOnClickListener(new ItemClickListener(position));
            // duration is the formatted string produced by CursorHelper.getColumnTime during the
            // query.
            holder.durationText.setText(this.items.get(position).duration);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            private TextView durationText;
            private ImageView imageView;

            private ViewHolder() {
            }
        }

        class ItemClickListener implements View.OnClickListener {
            /**
             * Grid view item position
             */
            final int position;

            ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // The ad is shown before startActivity, so it may appear alongside the editor's
                // launch.
                showInterstitialAd();
                Intent intent = new Intent(SelectVideoActivity.this, VideoMirrorActivity.class);
                // Reads from the activity's videoItems rather than the adapter copy; both have the
                // same order because the copy is made after loading finishes.
                intent.putExtra("videofilename", videoItems.get(position).path);
                // The editor can read the selection from these static fields as well as from the
                // intent extras.
                PlaybackState.videoUri = videoItems.get(position).uri;
                PlaybackState.videoPath = videoItems.get(position).path;
                intent.putExtra("position", position);
                // Marks that the editor was opened from this picker rather than the main screen.
                intent.putExtra("isfrommain", false);
                startActivity(intent);
            }
        }
    }


}
