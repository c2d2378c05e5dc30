/*
 * Plays a video chosen from a list kept in the static PlaybackState fields, with a seek bar,
 * five-second skip, previous/next, share and delete. onCreate finds the views, reads the starting
 * path and index, builds a Runnable that refreshes the seek bar and time label, and sets a
 * prepared listener that starts that Runnable once the video is ready. PlaybackState.pausedFlag is
 * shared state that the Runnable reads: while it is not 1, a stopped video is restarted from zero
 * once; when it is 1, a stopped video is parked at its last position. Each click routed through
 * onClick increments PlaybackState.actionCount and shows an interstitial ad if one is loaded.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import founder.cybersoft.mirrorvideoeditor.R;

import java.io.File;

import unnamed.PlaybackState;
import unnamed.VideoPathHolder;

/**
 * One onClick handles the toolbar share and delete icons and the five playback buttons, choosing
 * the action by view id.
 */
public class PlayVideoActivity extends AppCompatActivity implements View.OnClickListener {
  private VideoView videoView;
  private SeekBar seekBar;
  private TextView leftPointer;
  private TextView rightPointer;
  private String currentPath;
  private VideoPathHolder videoSource;
  private ImageView btnPlayPause;
  private ImageView btnBackward;
  private ImageView btnForward;
  private ImageView btnNext;
  private ImageView btnPrevious;
  private Context context;
  /**
   * Index of currentPath in PlaybackState.videoPaths; the next and previous buttons move it by one
   * and keep it within 0 to size-1.
   */
  private int currentIndex;
  private int nextIndex;
  private Runnable progressUpdater;
  /**
   * Last playback position in milliseconds, written by the progress updater and the skip buttons
   * and used to restore the position once playback stops.
   */
  private int lastPosition = 0;
  private int seekBackMs;
  private int seekForwardMs;
  AdView bannerAd;
  InterstitialAd interstitialAd;

  Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_play_video);
    findViews();
    initPlayer();
    setupListeners();

    // Ads load after setContentView because loadBannerAd looks up banner_ad_container in the
    // inflated layout.
    loadBannerAd();
    loadInterstitialAd();
  }

  private void loadBannerAd() {
    bannerAd = new AdView(getApplicationContext(), getResources().getString(R.string.banner_fb), AdSize.BANNER_HEIGHT_50);
    LinearLayout adContainer = findViewById(R.id.banner_ad_container);
    adContainer.addView(bannerAd);
    bannerAd.setAdListener(new AdListener() {
      @Override
      public void onError(Ad ad, AdError adError) {
        Log.e("Error::", adError.getErrorMessage() + adError.getErrorCode());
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
    });
    bannerAd.loadAd();
  }

  private void loadInterstitialAd() {
    // Loaded once here and loaded again after each dismissal, so a fresh ad can be ready for later
    // clicks.
    interstitialAd = new InterstitialAd(getApplicationContext(), getResources().getString(R.string.interstitial_fb));
    interstitialAd.setAdListener(new InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(Ad ad) {

      }

      @Override
      public void onInterstitialDismissed(Ad ad) {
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
    });
    interstitialAd.loadAd();
  }

  private void showInterstitialAd() {
    // If no ad has finished loading, nothing is shown and the click goes on with its normal
    // action.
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
    super.onDestroy();
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The toolbar up arrow takes the same path as the back key, including the is_create_video
    // check.
    onBackPressed();
    return true;
  }

  private void findViews() {
    toolbar = findViewById(R.id.toolbar);
    seekBar = findViewById(R.id.sbVideo);
    leftPointer = findViewById(R.id.left_pointer);
    rightPointer = findViewById(R.id.right_pointer);
    videoView = findViewById(R.id.videoView1);
    btnPlayPause = findViewById(R.id.puaseplay);
    btnBackward = findViewById(R.id.btnbackword);
    btnForward = findViewById(R.id.btnforword);
    btnNext = findViewById(R.id.btnnext);
    btnPrevious = findViewById(R.id.btnpreviose);
  }

  private void initPlayer() {
    context = this;
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("Select Video");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // The starting index and path come from static PlaybackState fields, so these must be set
    // before this activity is created.
    currentIndex = PlaybackState.videoIndex;
    currentPath = PlaybackState.videoPath;
    videoSource = new VideoPathHolder();
    videoSource.setPath(currentPath);
    // The pause icon is shown up front because the progress updater starts playback itself while
    // pausedFlag is not 1.
    btnPlayPause.setImageResource(R.drawable.mirror_pause);
    seekBackMs = 5000;
    seekForwardMs = 5000;
    videoView.setVideoPath(videoSource.getPath());

    // Runs on the UI thread through seekBar.postDelayed and reschedules itself every second only
    // while the video is playing.
    progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (seekBar != null) {
          seekBar.setProgress(videoView.getCurrentPosition());
          leftPointer.setText(formatTime(videoView.getCurrentPosition(), true));
          lastPosition = videoView.getCurrentPosition();
        }
        // if video is playing, seekBar might not be updated,
        // refresh it every 1 seconds
        if (videoView.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        } else if (PlaybackState.pausedFlag != 1) {
          videoView.seekTo(0);
          videoView.start();
          seekBar.postDelayed(progressUpdater, 1000);
          PlaybackState.pausedFlag = 1;
        } else if (PlaybackState.pausedFlag == 1) {
          // The end test compares lastPosition and the duration as formatted strings, not raw
          // milliseconds. If they match, the video rewinds to zero; otherwise it stays at
          // lastPosition. In both branches the updater is not posted again, so the loop stops
          // until play is pressed.
          if (VideoMirrorActivity.formatTime(lastPosition, true).equals(VideoMirrorActivity.formatTime(videoView.getDuration(), true))) {
            PlaybackState.pausedFlag = 1;
            videoView.seekTo(0);
            seekBar.setProgress(0);
            leftPointer.setText(formatTime(videoView.getCurrentPosition(), true));
            btnPlayPause.setImageResource(R.drawable.mirror_play);
            PlaybackState.pausedFlag = 1;
          } else if (!VideoMirrorActivity.formatTime(lastPosition, true).equals(VideoMirrorActivity.formatTime(videoView.getDuration(), true))) {

            videoView.seekTo(lastPosition);
            seekBar.setProgress(lastPosition);
            leftPointer.setText(formatTime(lastPosition, true));
            btnPlayPause.setImageResource(R.drawable.mirror_play);
            PlaybackState.pausedFlag = 1;

          }
        }
      }
    };
  }

  private void setupListeners() {

    toolbar.findViewById(R.id.ivShare).setOnClickListener(this);
    toolbar.findViewById(R.id.ivDelete).setOnClickListener(this);

    seekBar.setOnSeekBarChangeListener(null);
    btnPlayPause.setOnClickListener(this);
    btnBackward.setOnClickListener(this);
    btnForward.setOnClickListener(this);
    btnNext.setOnClickListener(this);
    btnPrevious.setOnClickListener(this);

    // Sets the seek bar maximum to the duration in milliseconds, so progress values equal playback
    // positions. It then schedules the first updater run, which starts playback when pausedFlag is
    // not 1.
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        if (videoView.isPlaying()) {
          videoView.pause();
        }

        seekBar.setProgress(videoView.getCurrentPosition());
        seekBar.setMax(videoView.getDuration());
        rightPointer.setText(formatTime(videoView.getDuration(),
            true));
        seekBar.postDelayed(progressUpdater, 1000);
      }
    });

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the updater's own setProgress calls would otherwise seek
        // the video every second.
        if (fromUser) {
          videoView.seekTo(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // These buttons each target one app's package, and shareMore opens the system chooser; none of
    // them counts an action or shows an ad.
    findViewById(R.id.shareWhatsapp).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareToPackage("com.whatsapp");
      }
    });

    findViewById(R.id.shareFb).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareToPackage("com.facebook.katana");
      }
    });

    findViewById(R.id.shareInsta).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareToPackage("com.instagram.android");
      }
    });

    findViewById(R.id.shareMore).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareVideo();
      }
    });

    findViewById(R.id.shareTwitter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareToPackage("com.twitter.android");
      }
    });
  }

  private void shareToPackage(String packageName) {
    Uri uri = null;
    try {
      // The authority is the app package plus a fixed suffix, and it must match a FileProvider
      // declared for the app; if getUriForFile throws, the raw path string is parsed as a URI
      // instead.
      uri = FileProvider.getUriForFile(PlayVideoActivity.this,
        getApplicationContext().getPackageName()
          + ".my.package.name.provider", new File(currentPath));
    } catch (Exception ex) {
      uri = Uri.parse(currentPath);
    }

    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("*/*");
    // Limits the share to one app. If no activity in that package handles ACTION_SEND, the user
    // is told that the app is not installed.
    share.setPackage(packageName);
    // Lets the receiving app read the content URI, which it could not open without this grant.
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.putExtra(Intent.EXTRA_STREAM, uri);
    try {
      startActivity(share);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "App not installed", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Does nothing when the file is missing or can't be deleted. Otherwise the MediaStore row whose
   * DATA column equals the path is also removed, so media queries stop returning it.
   */
  public void deleteVideo(String path) {
    File item = new File(path);
    if (item.exists() && item.delete()) {
      context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
      Toast.makeText(context, "Video Deleted Successfully.", Toast.LENGTH_SHORT).show();
      // The video is gone, so this screen finishes and the video list opens instead.
      Intent intent = new Intent(this, MyVideoActivity.class);
      finish();
      startActivity(intent);

    }
  }

  /**
   * Splits milliseconds into whole minutes and leftover seconds and pads seconds to two digits.
   * For example, 65400 gives 1 minute and 5 seconds, shown as "01:05", or "1:05" when padMinutes
   * is false. There is no hour field, so 3725000 gives "62:05".
   */
  public static String formatTime(int millis, boolean padMinutes) {
    int minutes = millis / 60000;
    int seconds = (millis - minutes * 60 * 1000) / 1000;
    String mDigits = padMinutes && minutes < 10 ? "0" : "";
    String formatMinute = mDigits + minutes + ":";
    return formatMinute + (seconds < 10 ? "0" + seconds : "" + seconds);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // When the extra is missing it defaults to true and the activity just finishes; false reopens
    // MyVideoActivity.
    if (getIntent().getBooleanExtra("is_create_video", true)) {
      finish();
    } else {
      Intent intent = new Intent(this, MyVideoActivity.class);
      finish();
      startActivity(intent);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ivShare:
        PlaybackState.actionCount++;
        showInterstitialAd();
        // Playback pauses before sharing and pausedFlag is set to 1, so the updater does not
        // restart the video while the user is away.
        if (videoView.isPlaying()) {
          videoView.pause();
          btnPlayPause.setImageResource(R.drawable.mirror_play);
          PlaybackState.pausedFlag = 1;
        }
        shareVideo();

        break;

      case R.id.ivDelete:
        PlaybackState.actionCount++;
        showInterstitialAd();
        if (videoView.isPlaying()) {
          videoView.pause();
          btnPlayPause.setImageResource(R.drawable.mirror_play);
          PlaybackState.pausedFlag = 1;
        }
        // The dialog is not cancelable, so it closes only through Yes, which deletes currentPath,
        // or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlayVideoActivity.this);
        builder.setTitle("Delete Video");
        builder.setMessage("Are you sure , you want to delete?")
          .setCancelable(false)
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              deleteVideo(currentPath);
              dialog.cancel();
            }
          })
          .setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });

        AlertDialog alert = builder.create();
        alert.show();
        break;

      case R.id.puaseplay:
        PlaybackState.actionCount++;
        showInterstitialAd();
        // After a pause, one more updater run is posted; it sees a stopped video with pausedFlag
        // 1, saves the position and shows the play icon. Pressing play restarts the one-second
        // loop.
        if (videoView.isPlaying()) {
          if (videoView != null) {
            PlaybackState.pausedFlag = 1;
            videoView.pause();
            seekBar.postDelayed(progressUpdater, 1000);
            btnPlayPause.setImageResource(R.drawable.mirror_play);
          }
        } else {
          if (videoView != null) {
            videoView.start();
            seekBar.postDelayed(progressUpdater, 1000);
            btnPlayPause.setImageResource(R.drawable.mirror_pause);
          }
        }
        break;

      case R.id.btnbackword:
        PlaybackState.actionCount++;
        showInterstitialAd();
        int currentPosition1 = videoView.getCurrentPosition();
        // Clamps at zero: from 3000 ms, 3000 minus 5000 is negative, so the video seeks to 0.
        if (currentPosition1 - seekBackMs >= 0) {
          lastPosition = currentPosition1 - seekBackMs;
          videoView.seekTo(currentPosition1 - seekBackMs);
          seekBar.setProgress(lastPosition);
        } else {
          lastPosition = 0;
          videoView.seekTo(0);
          seekBar.setProgress(lastPosition);
        }

        break;


      case R.id.btnforword:
        PlaybackState.actionCount++;
        showInterstitialAd();
        int currentPosition = videoView.getCurrentPosition();
        // Near the end, the video seeks to the duration, but lastPosition and the seek bar get
        // position plus 5000. For example, with duration 60000 and position 58000, the seek goes
        // to 60000 and lastPosition becomes 63000.
        if (currentPosition + seekForwardMs <= videoView.getDuration()) {
          lastPosition = currentPosition + seekForwardMs;
          videoView.seekTo(currentPosition + seekForwardMs);
          seekBar.setProgress(lastPosition);
        } else {
          // Forward is pressed and current position is more than
          // video duration
          lastPosition = currentPosition + seekForwardMs;
          videoView.seekTo(videoView.getDuration());
          seekBar.setProgress(lastPosition);
        }
        break;

      case R.id.btnnext:
        PlaybackState.actionCount++;
        showInterstitialAd();
        // With an empty list, size()-1 is -1, so the check fails and the toast is shown. The new
        // prepared listener must be set before setVideoPath, because preparing the new source
        // calls it. It starts playback, updates the seek bar maximum and duration label, and
        // restarts the updater.
        if (currentIndex < PlaybackState.videoPaths.size() - 1) {
          btnPlayPause.setImageResource(R.drawable.mirror_pause);
          nextIndex = currentIndex + 1;
          currentPath = PlaybackState.videoPaths.get(nextIndex);
          videoSource.setPath(currentPath);
          videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
              if (videoView.isPlaying()) {
                videoView.pause();
              } else {
                videoView.start();
              }
              seekBar.setMax(videoView.getDuration());
              rightPointer.setText(formatTime(videoView.getDuration(),
                  true));
              seekBar.postDelayed(progressUpdater, 1000);
            }
          });

          videoView.setVideoPath(videoSource.getPath());
          // The index is updated only after the new source has been set, and only when the move
          // was allowed.
          currentIndex++;
        } else {
          Toast.makeText(this, "No More Found", Toast.LENGTH_SHORT).show();
        }

        break;

      case R.id.btnpreviose:
        PlaybackState.actionCount++;
        showInterstitialAd();
        // Mirrors the next button, stopping at index 0.
        if (currentIndex > 0) {
          btnPlayPause.setImageResource(R.drawable.mirror_pause);
          nextIndex = currentIndex - 1;
          currentPath = PlaybackState.videoPaths.get(nextIndex);
          videoSource.setPath(currentPath);
          videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
              if (videoView.isPlaying()) {
                videoView.pause();
              } else {
                videoView.start();
              }
              seekBar.setMax(videoView.getDuration());
              rightPointer.setText(formatTime(videoView.getDuration(),
                  true));
              seekBar.postDelayed(progressUpdater, 1000);
            }
          });
          videoView.setVideoPath(videoSource.getPath());
          currentIndex--;
        } else {
          Toast.makeText(this, "No More Found", Toast.LENGTH_LONG).show();
        }

        break;
    }
  }

  private void shareVideo() {
    Uri uri = null;
    try {
      uri = FileProvider.getUriForFile(PlayVideoActivity.this,
          getApplicationContext().getPackageName()
              + ".my.package.name.provider", new File(currentPath));
    } catch (Exception ex) {
      uri = Uri.parse(currentPath);
    }

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("video/*");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
        getResources().getString(R.string.app_name));
    sendIntent
        .putExtra(Intent.EXTRA_STREAM, uri);
    sendIntent.putExtra(Intent.EXTRA_TEXT, "Video");
    startActivity(Intent.createChooser(sendIntent, "Share Using:"));
  }

}
