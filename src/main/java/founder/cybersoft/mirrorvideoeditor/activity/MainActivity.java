/*
 * Shows the home screen with two image buttons: one opens the video picker and one opens the
 * saved-video album. When any of the storage, phone-state or camera permissions is missing, it
 * asks for all of them at start. Each button tap first shows a Facebook interstitial if one has
 * finished loading, then starts the target activity. The interstitial reloads itself after each
 * dismissal, so a later tap can show it again. A native ad is requested in onCreate; once loaded,
 * it is inflated into a container and bound to the SDK for clicks. Back presses are gated by
 * exitAllowed: the first press opens a rate dialog whose buttons enable exit, and a timer clears
 * the flag again.
 */
package founder.cybersoft.mirrorvideoeditor.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import founder.cybersoft.mirrorvideoeditor.R;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Animation rotateAnimation;
    private ImageView selectVideoButton;
    private ImageView myVideoButton;
    private int selectedButtonId;
    private Context context;
    private LayoutInflater inflater;
    int permissionRequestCode = 1;
    /**
     * Set true by either rate-dialog button and cleared by the 5-second timer started in
     * onBackPressed; while it is true, back leaves the activity normally.
     */
    boolean exitAllowed = false;
    private InterstitialAd interstitialAd;
    private LinearLayout adContainer;
    private LinearLayout nativeAdView;
    private NativeAd nativeAd;
    /**
     * These are checked as a group: if any one is not granted, the whole array is requested again,
     * including the ones already granted.
     */
    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!MainActivity.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        this.findViews();
        this.initContextAndInflater();
        this.setClickListeners();
        // Both ad loads start here so that an interstitial may be ready before the first button
        // tap; loading is asynchronous and onCreate does not wait for it.
        loadInterstitialAd();
        loadNativeAd();
    }

    /**
     * Does nothing when no interstitial has loaded yet or the last load failed, so a button tap
     * never waits on the ad network; the caller's navigation runs either way.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    private void loadInterstitialAd() {
        // Built with the application context rather than this activity, and released in onDestroy.
        interstitialAd = new InterstitialAd(getApplicationContext(), getResources().getString(R.string.interstitial_fb));
        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Requests the next interstitial as soon as one is closed, so a later button tap
                // can show a fresh ad without another explicit load.
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Failures are only logged and this listener makes no retry, so isAdLoaded stays
                // false and showInterstitialAd skips showing.
                Log.e("Interstitial Error:: ", adError.getErrorMessage() + " " + adError.getErrorCode());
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
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    private void loadNativeAd() {
        nativeAd = new NativeAd(this, getResources().getString(R.string.native_fb));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Native Error:: ", adError.getErrorMessage() + " " + adError.getErrorCode());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only handle the ad that this activity requested
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Unregister last ad
                nativeAd.unregisterView();
                // The ad layout is inflated without attaching it, then added as a child of the
                // container found in the activity layout.
                adContainer = findViewById(R.id.native_ad_container);
                nativeAdView = (LinearLayout) LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.native_ad_layout, adContainer, false);
                adContainer.addView(nativeAdView);
                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                // Inserting at index 0 places the AdChoices view before any other children of its
                // container.
                AdChoicesView adChoicesView = new AdChoicesView(MainActivity.this, nativeAd, true);
                adChoicesContainer.addView(adChoicesView, 0);
                AdIconView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = nativeAdView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                // INVISIBLE rather than GONE keeps the button's space in the layout when the ad
                // has no call to action; its text is still set either way.
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
                // Only the title and the call-to-action button are registered as click targets;
                // the media and icon views are passed to the SDK separately.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                nativeAd.registerViewForInteraction(
                        nativeAdView,
                        nativeAdMedia,
                        nativeAdIcon,
                        clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });
        nativeAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are released here, before super.onDestroy; each null check skips an ad
        // that was never created.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns true when context or permissions is null, and also for an empty array; otherwise it
     * stops at the first permission not granted. Example: WRITE granted and READ denied returns
     * false after two checks.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void findViews() {
        this.selectVideoButton = findViewById(R.id.btnSelectVideo);
        this.myVideoButton = findViewById(R.id.btnMyVideo);
        // The inflater set here is replaced by initContextAndInflater, which onCreate calls next.
        this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_my);
    }

    private void initContextAndInflater() {
        // context must be set before any button tap, because openMyVideo and openSelectVideo build
        // their intents from it; onCreate runs this before setClickListeners.
        this.context = this;
        this.inflater = LayoutInflater.from(this);
    }

    private void setClickListeners() {
        this.selectVideoButton.setOnClickListener(this);
        this.myVideoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The ad call and startActivity run in the same tap; navigation never waits for the ad.
        switch (v.getId()) {
            case R.id.btnSelectVideo:
                this.selectedButtonId = R.id.btnSelectVideo;
                showInterstitialAd();
                this.openSelectVideo();
                break;
            case R.id.btnMyVideo:
                this.selectedButtonId = R.id.btnMyVideo;
                showInterstitialAd();
                this.openMyVideo();
                break;
        }
    }

    private void openMyVideo() {
        this.startActivity(new Intent(this.context, MyVideoActivity.class));
    }

    private void openSelectVideo() {
        this.startActivity(new Intent(this.context, SelectVideoActivity.class));
    }

    private void showRateDialog() {
        final Dialog rateDialog = new Dialog(this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.dialog_rate);
        rateDialog.show();
        // With cancelable false, back and outside taps do not close the dialog, so only the two
        // buttons close it and set exitAllowed.
        rateDialog.setCancelable(false);
        ImageView imgRate = rateDialog.findViewById(R.id.imgRate);
        // GlideDrawableImageViewTarget lets Glide animate the drawable in the ImageView if it is a
        // GIF.
        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(imgRate);
        Glide.with(this).load(R.drawable.rate).into(target);
        Button cancelBtn = rateDialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.exitAllowed = true;
                rateDialog.dismiss();
            }
        });
        Button rateBtn = rateDialog.findViewById(R.id.rateBtn);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.cancel();
                MainActivity.this.exitAllowed = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Uses the Amazon store scheme when the manifest metadata marks an Amazon build,
                // otherwise the market scheme; the package name is lowercased before it is
                // appended.
                if (MainActivity.isAmazonMarket(MainActivity.this.getApplicationContext())) {
                    intent.setData(Uri.parse("amzn://apps/android?p=" + MainActivity.this.getPackageName().toLowerCase()));
                } else {
                    intent.setData(Uri.parse("market://details?id=" + MainActivity.this.getPackageName().toLowerCase()));
                }
                // When no installed app handles the store URI, startActivity throws
                // ActivityNotFoundException; the toast is shown instead and exitAllowed stays
                // true.
                try {
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No app found to open the store", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: back at t=0 opens the dialog and starts a 5 s timer. Tapping Cancel at t=2 sets
        // exitAllowed, so a back press at t=3 exits, but at t=5 the timer clears the flag and the
        // next back shows the dialog again. A button tapped after t=5 leaves the flag set, so the
        // next back exits.
        if (this.exitAllowed) {
            super.onBackPressed();
            return;
        }
        this.showRateDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.exitAllowed = false;
            }
        }, 5000);
    }

    /**
     * Reads the integer amazon_market from the app's manifest metadata; only the value 1 returns
     * true. Negative values are clamped to 0 and a missing key reads as 0. Any exception, such as
     * a null metaData bundle when the manifest has no meta-data, prints its trace and returns
     * false.
     */
    public static boolean isAmazonMarket(Context context) {
        try {
            // Without GET_META_DATA, metaData is not filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int marketType = appInfo.metaData.getInt("amazon_market");
            if (marketType < 0) {
                marketType = 0;
            }
            return marketType == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
