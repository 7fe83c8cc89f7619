/*
 * Detail screen for one watch face. onCreate fills the layout from intent extras, marks whether
 * the face is a favourite, sets up ads unless the stored "adsRemoved" flag is 1, asks for storage
 * write permission and queues a three-bubble guided tour. onClick dispatches each button by view
 * id. The download button shows a non-cancelable progress dialog, streams the bin file through
 * RxDownload and bumps a download count in Parse. The other buttons report the face, toggle the
 * favourite, go back, open help or search by author. The view model's downloading LiveData ties
 * the download to downloadEndObserver, and the subscription stored on the view model is disposed
 * in onDestroy.
 */
package com.bradavo.miband5.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apk.tool.patcher.RemoveAds;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.button.MaterialButton;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.bradavo.miband5.R;
import com.bradavo.miband5.listeners.DownloadCompleteListener;
import com.bradavo.miband5.listeners.DownloadCountCallback;
import com.bradavo.miband5.listeners.DownloadErrorListener;
import com.bradavo.miband5.listeners.DownloadProgressListener;
import com.bradavo.miband5.listeners.FacebookInterstitialListener;
import com.bradavo.miband5.listeners.NativeBannerAdListener;
import com.bradavo.miband5.listeners.ReportCallback;
import com.bradavo.miband5.utils.PreviewTarget;
import com.bradavo.miband5.viewmodels.FaceDetailViewModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence;
import com.google.android.gms.ads.AdLoader;

import java.util.ArrayList;
import java.util.HashMap;

import dialog.LoadingDialog;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.rxkotlin.SubscribersKt;

import pl.droidsonroids.gif.GifImageView;

import prefs.PreferenceStore;

import zlc.season.rxdownload4.RxDownloadKt;

public final class FaceDetail extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;
    /**
     * Created lazily by getCachedView; maps a boxed view id to the View found for it.
     */
    public HashMap viewCache;
    /**
     * Assigned first in onCreate, before any other method reads it; it carries the downloading
     * flag, progress bar, dialog and subscription that the listener classes are handed.
     */
    public FaceDetailViewModel viewModel;
    /**
     * Both interstitials stay null when ads are removed, which is why downloadEndObserver
     * null-checks them before use.
     */
    public InterstitialAd facebookInterstitial;
    public com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    /**
     * title is the key for the favourites list and for reports, so two faces with the same title
     * share one favourite entry.
     */
    public String title;
    public String objectId;
    public String author;

    /**
     * Start as empty strings and are overwritten in onCreate, so they are never null afterwards.
     */
    public String imageUrl = "";
    public String binUrl = "";

    /**
     * Read here only for the "adsRemoved" int; favourites go through the view model's own store.
     */
    public final PreferenceStore preferences = new PreferenceStore();
    public AdLoader adMobBanner;

    // Shows an interstitial once the download ends
    public final Observer<Boolean> downloadEndObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(final Boolean t) {
            // Acts only when the flag turns false; the true set when a download starts is ignored.
            // A null value would throw while unboxing.
            if (!t) {
                if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    RemoveAds.Zero_2();
                } else {
                    // The second interstitial is tried only when the first is missing or not yet
                    // loaded; with neither loaded, nothing is shown.
                    if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                        adMobInterstitial.show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detail);
        final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The provider scopes the view model to this activity, and observing with this as owner
        // stops delivery once the activity is destroyed.
        this.viewModel = new ViewModelProvider(this).get(FaceDetailViewModel.class);
        this.viewModel.downloading.observe(this, downloadEndObserver);
        Intent intent = this.getIntent();
        // String.valueOf turns a missing extra into the text "null", not null. For example, a
        // missing "url" leaves binUrl as "null", and that string is what the download then
        // requests.
        this.title = String.valueOf(intent.getStringExtra("title"));
        this.objectId = String.valueOf(intent.getStringExtra("objectId"));
        this.imageUrl = String.valueOf(intent.getStringExtra("image"));
        this.binUrl = String.valueOf(intent.getStringExtra("url"));

        GifImageView imageView = (GifImageView) this.getCachedView(R.id.face_detail_image);
        // Glide caches both the source and the transformed preview on disk, and PreviewTarget
        // receives the view model along with the image view.
        Glide.with(this).load(this.imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(new PreviewTarget(this.viewModel, this, imageView));

        TextView languageView = (TextView) this.getCachedView(R.id.face_detail_language);
        // Language and type are passed through the view model's localization; time format and
        // author are shown as they arrive.
        languageView.setText(this.viewModel.getLocalizedText(String.valueOf(intent.getStringExtra("language")), this));
        TextView timeFormatView = (TextView) this.getCachedView(R.id.face_detail_timeformat);
        timeFormatView.setText(intent.getStringExtra("timeformat"));
        TextView typeTextView = (TextView) this.getCachedView(R.id.face_detail_type);

        typeTextView.setText(this.viewModel.getLocalizedText(String.valueOf(intent.getStringExtra("type")), this));
        MaterialButton authorButton = (MaterialButton) this.getCachedView(R.id.face_detail_author);
        authorButton.setText(intent.getStringExtra("author"));
        this.author = String.valueOf(intent.getStringExtra("author"));
        final String specifications = intent.getStringExtra("specification");
        // Each comma-separated token that exactly matches a known label makes its view visible.
        // Matching is case-sensitive with no trimming, so "Steps, Pulse" reveals only Steps,
        // because " Pulse" falls to default.
        if (specifications != null) {

            View specTextView;
            for (String sp : specifications.split(",")) {
                switch (sp) {
                    case "Calorie": {
                        specTextView = this.getCachedView(R.id.calories);
                        break;
                    }
                    case "Steps": {
                        specTextView = this.getCachedView(R.id.steps);
                        break;
                    }
                    case "Pulse": {
                        specTextView = this.getCachedView(R.id.pulse);
                        break;
                    }
                    case "Distance": {
                        specTextView = this.getCachedView(R.id.distance);
                        break;
                    }
                    case "Battery": {
                        specTextView = this.getCachedView(R.id.battery);
                        break;
                    }
                    case "Weather": {
                        specTextView = this.getCachedView(R.id.weather);
                        break;
                    }
                    case "Day": {
                        specTextView = this.getCachedView(R.id.day);
                        break;
                    }
                    case "Alarm": {
                        specTextView = this.getCachedView(R.id.alarm);
                        break;
                    }
                    case "Time": {
                        specTextView = this.getCachedView(R.id.time);
                        break;
                    }
                    case "Date": {
                        specTextView = this.getCachedView(R.id.date);
                        break;
                    }
                    case "PAI": {
                        specTextView = this.getCachedView(R.id.pai);
                        break;
                    }
                    default:
                        // continue skips the visibility call, so specTextView is read only after a
                        // case has assigned it.
                        continue;
                }
                specTextView.setVisibility(View.VISIBLE);
            }
        }

        // Only the filled heart is set here, so the layout's own icon stands for a face that is
        // not a favourite.
        if (this.viewModel.isFavourite(this.title, this)) {
            ((ImageView) this.getCachedView(R.id.face_detail_favourite)).setImageResource(R.drawable.heart_filled);
        }

        // Any stored value other than exactly 1 enables the ad setup; a value of 1 hides the ad
        // container instead.
        if (this.preferences.getInt("adsRemoved", this) != 1) {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
            NativeBannerAd nativeAd = new NativeBannerAd(this, "YOUR_NATIVE_BANNER_PLACEMENT_ID");
            NativeBannerAdListener nativeAdListener = new NativeBannerAdListener(this, nativeAd);
            nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build();
            RemoveAds.Zero();
            this.facebookInterstitial = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
            this.adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            FacebookInterstitialListener interstitialListener = new FacebookInterstitialListener(this);
            this.facebookInterstitial.buildLoadAdConfig().withAdListener(interstitialListener).build();
            RemoveAds.Zero();
        } else {
            RelativeLayout adLayout = (RelativeLayout) this.getCachedView(R.id.ad_layout_face);
            adLayout.setVisibility(View.GONE);
        }


        // Runtime permissions exist only from API 23, so below that nothing is requested. Request
        // code 1 must match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                System.out.println("permission is already granted");
            }
        }

        // The three builders share one style and differ only in title, showOnce key and target
        // view. Each showOnce key is distinct, so each bubble is tracked on its own.
        BubbleShowCaseBuilder installShowcase = new BubbleShowCaseBuilder(this);
        installShowcase.title(this.getString(R.string.installshowcase));
        installShowcase.arrowPosition(BubbleShowCase.ArrowPosition.BOTTOM);
        installShowcase.backgroundColorResourceId(R.color.lightdark);
        installShowcase.textColor(Color.WHITE);
        installShowcase.highlightMode(BubbleShowCase.HighlightMode.VIEW_SURFACE);
        installShowcase.showOnce("BUBBLE_INSTALL");
        installShowcase.titleTextSize(15);
        installShowcase.targetView(this.getCachedView(R.id.face_detail_download));
        BubbleShowCaseBuilder favShowcase = new BubbleShowCaseBuilder(this);
        favShowcase.title(this.getString(R.string.favshowcase));
        favShowcase.arrowPosition(BubbleShowCase.ArrowPosition.BOTTOM);
        favShowcase.backgroundColorResourceId(R.color.lightdark);
        favShowcase.textColor(Color.WHITE);
        favShowcase.highlightMode(BubbleShowCase.HighlightMode.VIEW_SURFACE);
        favShowcase.showOnce("BUBBLE_FAV");
        favShowcase.titleTextSize(15);
        favShowcase.targetView(this.getCachedView(R.id.face_detail_favourite));
        BubbleShowCaseBuilder helpShowcase = new BubbleShowCaseBuilder(this);
        helpShowcase.title(this.getString(R.string.helpshowcase));
        helpShowcase.arrowPosition(BubbleShowCase.ArrowPosition.BOTTOM);
        helpShowcase.backgroundColorResourceId(R.color.lightdark);
        helpShowcase.textColor(Color.WHITE);
        helpShowcase.highlightMode(BubbleShowCase.HighlightMode.VIEW_SURFACE);
        helpShowcase.showOnce("BUBBLE_HELP");
        helpShowcase.titleTextSize(15);
        helpShowcase.targetView(this.getCachedView(R.id.face_detail_help));
        // The sequence shows the bubbles in the order they are added: install, favourite, help.
        BubbleShowCaseSequence showcaseSequence = new BubbleShowCaseSequence();
        showcaseSequence.addShowCase(installShowcase);
        showcaseSequence.addShowCase(favShowcase);
        showcaseSequence.addShowCase(helpShowcase);
        showcaseSequence.show();
    }

    /**
     * Dispatches on the clicked view's id; any id not listed returns without doing anything.
     */
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.face_detail_download: {
                final FaceDetailViewModel viewModel = this.viewModel;

                // Set before the dialog and the subscription; downloadEndObserver reacts only when
                // something later sets it to false.
                viewModel.downloading.setValue(Boolean.TRUE);
                final View dialogView = LayoutInflater.from(this).inflate(R.layout.downloading_dialog, null);
                // The progress bar and dialog are stored on the view model so that the listener
                // classes, which are given the view model, can reach them.
                viewModel.progressBar = dialogView.findViewById(R.id.progress);
                TextView downloadingText = dialogView.findViewById(R.id.downloadingText);
                downloadingText.setText(this.getString(R.string.downloading));
                LoadingDialog downloadingDialog = new LoadingDialog(this, false);
                viewModel.downloadingDialog = downloadingDialog;
                downloadingDialog.setView(dialogView);
                // Non-cancelable, so the user cannot dismiss the dialog while the download runs.
                downloadingDialog.setCancelable(false);
                downloadingDialog.setBackgroundColor(R.color.lightdark);
                downloadingDialog.setCustomView(true);
                downloadingDialog.show();
                // Downloads the bin file and delivers the result on the main thread
                Flowable<Integer> download = RxDownloadKt.download(this.binUrl).observeOn(AndroidSchedulers.mainThread());
                DownloadProgressListener progressHandler = new DownloadProgressListener(viewModel);
                DownloadCompleteListener completeHandler = new DownloadCompleteListener(viewModel, this.binUrl, this.title, this, this.imageUrl);
                // subscribeBy takes the error, complete and next handlers in that order. The
                // returned Disposable is kept on the view model so onDestroy can cancel it.
                viewModel.download = SubscribersKt.subscribeBy(download, new DownloadErrorListener(viewModel, this), completeHandler, progressHandler);

                // The count lookup starts at tap time, in parallel with the download, and does not
                // wait for the download's result.
                ParseQuery query = new ParseQuery<>("watchFacesBand5");
                query.getInBackground(this.objectId, DownloadCountCallback.INSTANCE);
                return;
            }
            case R.id.face_detail_report: {
                // A new report with a count of 1 is prepared before the lookup. ReportCallback
                // receives both the matching existing reports and this prepared object.
                final ParseObject reportItem = new ParseObject("reportItem");
                reportItem.put("title", this.title);
                reportItem.put("appName", "Mi Band 5");
                reportItem.put("reportsCount", 1);
                ParseQuery query = new ParseQuery<>("reportItem");
                query.whereEqualTo("title", this.title);
                query.whereEqualTo("appName", "Mi Band 5");
                query.findInBackground(new ReportCallback<>(this, reportItem));
                return;
            }
            case R.id.face_detail_help: {
                // ACTION_VIEW hands the address to whichever app can open it; startActivity throws
                // if no such app exists.
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=6p_gEnZqdSI")));
                return;
            }
            case R.id.face_detail_favourite: {
                // Removing a favourite clears every copy of the title, not just the first. For
                // example, [A, B, A] with title A loses index 0, then the new index 1, and becomes
                // [B]. The list is saved once, when indexOf returns -1.
                if (this.viewModel.isFavourite(this.title, this)) {
                    ((ImageView) this.getCachedView(R.id.face_detail_favourite)).setImageResource(R.drawable.heart_empty);
                    ArrayList<String> favourites = this.viewModel.preferences.getStringList("favList", this);

                    while (true) {
                        int index = favourites.indexOf(this.title);
                        if (index == -1) {
                            this.viewModel.preferences.putList("favList", favourites, this);
                            break;
                        }

                        favourites.remove(index);
                    }
                } else {
                    ((ImageView) this.getCachedView(R.id.face_detail_favourite)).setImageResource(R.drawable.heart_filled);
                    ArrayList<String> favourites = this.viewModel.preferences.getStringList("favList", this);
                    // Adding does not check for an existing entry, so the removal loop above
                    // handles any duplicates.
                    favourites.add(this.title);
                    this.viewModel.preferences.putList("favList", favourites, this);
                }

                return;
            }
            case R.id.face_detail_back: {
                onBackPressed();
                return;
            }
            case R.id.face_detail_author: {
                // The author's name becomes the query extra for SearchList.
                final Intent intent = new Intent(this, SearchList.class);
                intent.putExtra("query", this.author);
                this.startActivity(intent);
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download's handlers hold this screen: a running download ends with it.
        if (this.viewModel.download != null) {
            this.viewModel.download.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, sent from onCreate, is handled. An empty grantResults array counts
        // as a denial, and a denial closes the screen.
        if (requestCode == 1) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("permission granted");
                return;
            }


            System.out.println("permission not granted");

            this.finish();
        }

    }

    /**
     * Memoizes findViewById per id. It is called only after setContentView, so lookups search the
     * inflated layout.
     */
    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);

        // A stored null also reads as a miss, so an id that is not found is searched for again on
        // every call.
        if (null == view) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
