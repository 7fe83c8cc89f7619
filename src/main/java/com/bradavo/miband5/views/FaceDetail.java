package com.bradavo.miband5.views;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.bradavo.miband5.R;
import com.bradavo.miband5.listeners.FacebookInterstitialListener;
import com.bradavo.miband5.listeners.NativeBannerAdListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import l.e.b.c.a.l_2;
import l.h.a.f.k_2;
import l.h.a.f.m_2;
import l.h.a.f.n_2;
import l.h.a.f.o_2;
import l.h.a.f.p_2;
import l.h.a.f.r_2;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.rxkotlin.SubscribersKt;

import pl.droidsonroids.gif.GifImageView;

import prefs.PreferenceStore;

public final class FaceDetail extends AppCompatActivity {
    public static final int DEFAULT_CODE;
    public HashMap viewCache;
    public n_2 viewModel;
    public InterstitialAd facebookInterstitial;
    public l_2 adMobInterstitial;
    public String title;
    public String objectId;
    public String author;

    public String imageUrl = "";
    public String binUrl = "";

    public final PreferenceStore preferences = new PreferenceStore();
    public l.e.b.c.a.u.l_2 adMobBanner;

    // Shows an interstitial once the observed state turns false
    public final Observer<Boolean> adsRemovedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(final Boolean t) {
            if (!t) {
                if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    RemoveAds.Zero_2();
                } else {
                    if (adMobInterstitial != null && getAdMobInterstitial(FaceDetail.this).a()) {
                        getAdMobInterstitial(FaceDetail.this).e();
                    }
                }
            }
        }
    };

    static {
        DEFAULT_CODE = 0;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detail);
        {
            final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        final ViewModel viewModel = (new ViewModelProvider(this))
                .get(n_2.class);
        this.viewModel = (n_2) viewModel;
        n_2 observedViewModel = this.viewModel;
        observedViewModel.d.observe(this, adsRemovedObserver);
        Intent intent = this.getIntent();
        this.title = String.valueOf(intent.getStringExtra("title"));
        this.objectId = String.valueOf(intent.getStringExtra("objectId"));
        this.imageUrl = String.valueOf(intent.getStringExtra("image"));
        this.binUrl = String.valueOf(intent.getStringExtra("url"));
        n_2 viewModel1 = this.viewModel;

        GifImageView imageView = (GifImageView) this.getCachedView(R.id.face_detail_image);
        String imageUri = String.valueOf(intent.getStringExtra("image"));
        RequestBuilder<Drawable> imageRequest = Glide.with(this).load(imageUri).diskCacheStrategy(DiskCacheStrategy.ALL);
        o_2 imageTarget = new o_2(viewModel1, this, imageView);
        imageRequest.into(imageTarget);

        TextView languageView = (TextView) this.getCachedView(R.id.face_detail_language);
        n_2 viewModel2 = this.viewModel;
        String langText = viewModel2.i(String.valueOf(intent.getStringExtra("language")), this);
        languageView.setText(langText);
        TextView timeFormatView = (TextView) this.getCachedView(R.id.face_detail_timeformat);
        timeFormatView.setText(intent.getStringExtra("timeformat"));
        TextView typeTextView = (TextView) this.getCachedView(R.id.face_detail_type);
        viewModel2 = this.viewModel;

        typeTextView.setText(viewModel2.i(String.valueOf(intent.getStringExtra("type")), this));
        MaterialButton authorButton = (MaterialButton) this.getCachedView(R.id.face_detail_author);
        authorButton.setText(intent.getStringExtra("author"));
        this.author = String.valueOf(intent.getStringExtra("author"));
        final String specifications = intent.getStringExtra("specification");
        final List specList = specifications != null ? Arrays.asList(specifications.split(",")) : null;
        if (specList != null) {
            Iterator iterator = specList.iterator();

            TextView specTextView;
            while (iterator.hasNext()) {
                final String sp = (String) iterator.next();
                switch (sp) {
                    case "Calorie": {
                        specTextView = (TextView) this.getCachedView(R.id.calories);
                        break;
                    }
                    case "Steps": {
                        specTextView = (TextView) this.getCachedView(R.id.steps);
                        break;
                    }
                    case "Pulse": {
                        specTextView = (TextView) this.getCachedView(R.id.pulse);
                        break;
                    }
                    case "Distance": {
                        specTextView = (TextView) this.getCachedView(R.id.distance);
                        break;
                    }
                    case "Battery": {
                        specTextView = (TextView) this.getCachedView(R.id.battery);
                        break;
                    }
                    case "Weather": {
                        specTextView = (TextView) this.getCachedView(R.id.weather);
                        break;
                    }
                    case "Day": {
                        specTextView = (TextView) this.getCachedView(R.id.day);
                        break;
                    }
                    case "Alarm": {
                        specTextView = (TextView) this.getCachedView(R.id.alarm);
                        break;
                    }
                    case "Time": {
                        specTextView = (TextView) this.getCachedView(R.id.time);
                        break;
                    }
                    case "Date": {
                        specTextView = (TextView) this.getCachedView(R.id.date);
                        break;
                    }
                    case "PAI": {
                        specTextView = (TextView) this.getCachedView(R.id.pai);
                        break;
                    }
                    default:
                        continue;
                }
                specTextView.setVisibility(View.VISIBLE);
            }
        }

        n_2 viewModel3 = this.viewModel;

        String title = this.title;

        if (viewModel3.f(title, this)) {
            ((ImageView) this.getCachedView(R.id.face_detail_favourite)).setImageResource(R.drawable.heart_filled);
        }

        if (this.preferences.getInt("adsRemoved", this) != 1) {
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
            NativeBannerAd nativeAd = new NativeBannerAd(this, "YOUR_NATIVE_BANNER_PLACEMENT_ID");
            NativeBannerAdListener nativeAdListener = new NativeBannerAdListener(this, nativeAd);
            nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build();
            RemoveAds.Zero();
            this.facebookInterstitial = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
            this.adMobInterstitial = new l_2(this);
            FacebookInterstitialListener interstitialListener = new FacebookInterstitialListener(this);
            InterstitialAd interstitial = this.facebookInterstitial;
            interstitial.buildLoadAdConfig().withAdListener(interstitialListener).build();
            RemoveAds.Zero();
        } else {
            RelativeLayout adLayout = (RelativeLayout) this.getCachedView(R.id.ad_layout_face);
            adLayout.setVisibility(View.GONE);
        }


        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionCheck != 0) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            } else {
                System.out.println("permission is already granted");
            }
        }

        l.h.a.c.e installShowcase = new l.h.a.c.e(this);
        String showcaseText = this.getString(R.string.installshowcase);
        installShowcase.c(showcaseText);
        installShowcase.a(l.h.a.c.b.a.BOTTOM);
        installShowcase.b(R.color.lightdark);
        installShowcase.k(-1);
        installShowcase.e(l.h.a.c.b.b_2.VIEW_SURFACE);
        installShowcase.i("BUBBLE_INSTALL");
        installShowcase.d(15);
        FloatingActionButton downloadButton = (FloatingActionButton) this.getCachedView(R.id.face_detail_download);

        installShowcase.j(downloadButton);
        l.h.a.c.e favShowcase = new l.h.a.c.e(this);
        showcaseText = this.getString(R.string.favshowcase);
        favShowcase.c(showcaseText);
        favShowcase.a(l.h.a.c.b.a.BOTTOM);
        favShowcase.b(R.color.lightdark);
        favShowcase.k(-1);
        favShowcase.e(l.h.a.c.b.b_2.VIEW_SURFACE);
        favShowcase.i("BUBBLE_FAV");
        favShowcase.d(15);
        ImageView showcaseTarget = (ImageView) this.getCachedView(R.id.face_detail_favourite);
        favShowcase.j(showcaseTarget);
        l.h.a.c.e helpShowcase = new l.h.a.c.e(this);
        showcaseText = this.getString(R.string.helpshowcase);
        helpShowcase.c(showcaseText);
        helpShowcase.a(l.h.a.c.b.a.BOTTOM);
        helpShowcase.b(R.color.lightdark);
        helpShowcase.k(-1);
        helpShowcase.e(l.h.a.c.b.b_2.VIEW_SURFACE);
        helpShowcase.i("BUBBLE_HELP");
        helpShowcase.d(15);
        showcaseTarget = (ImageView) this.getCachedView(R.id.face_detail_help);
        helpShowcase.j(showcaseTarget);
        l.h.a.c.f showcaseSequence = new l.h.a.c.f();
        showcaseSequence.a(installShowcase);
        showcaseSequence.a(favShowcase);
        showcaseSequence.a(helpShowcase);
        showcaseSequence.b(0);
    }

    public static final l_2 getAdMobInterstitial(
            final FaceDetail detail) {
        return detail.adMobInterstitial;
    }

    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.face_detail_download: {
                final n_2 viewModel = this.viewModel;

                String binUrl = this.binUrl;
                String imageUrl = this.imageUrl;
                String title = this.title;

                viewModel.d.setValue(Boolean.TRUE);
                final View dialogView = LayoutInflater.from(this).inflate(R.layout.downloading_dialog, null);
                final View progressView = dialogView.findViewById(R.id.progress);
                viewModel.i = (TextRoundCornerProgressBar) progressView;
                TextView downloadingText = (TextView) dialogView.findViewById(R.id.downloadingText);
                downloadingText.setText(this.getString(R.string.downloading));
                viewModel.e = new l.f.a.a(this, false);
                l.f.a.a downloadingDialog = viewModel.e;
                downloadingDialog.d(dialogView);
                downloadingDialog = viewModel.e;
                downloadingDialog.c(false);
                downloadingDialog = viewModel.e;
                downloadingDialog.b(R.color.lightdark);
                downloadingDialog = viewModel.e;
                downloadingDialog.f = true;
                downloadingDialog.e();
                // Downloads the bin file and delivers the result on the main thread
                Flowable<Integer> download = g.a.a.c.b(binUrl, null, 0, 0L, null, null, null, null, null, 255).observeOn(AndroidSchedulers.mainThread());
                k_2 errorHandler = new k_2(viewModel);
                l.h.a.f.l_2 completeHandler = new l.h.a.f.l_2(viewModel, binUrl, title, this, imageUrl);
                viewModel.f_3 = SubscribersKt.subscribeBy(download, new m_2(viewModel, this), completeHandler, errorHandler);

                String objectId = this.objectId;
                ParseQuery query = new ParseQuery<>("watchFacesBand5");
                query.getInBackground(objectId, r_2.a);
                return;
            }
            case R.id.face_detail_report: {
                final n_2 viewModel = this.viewModel;

                String title = this.title;

                final ParseObject reportItem = new ParseObject("reportItem");
                reportItem.put("title", title);
                reportItem.put("appName", "Mi Band 5");
                reportItem.put("reportsCount", 1);
                ParseQuery query = new ParseQuery<>("reportItem");
                query.whereEqualTo("title", title);
                query.whereEqualTo("appName", "Mi Band 5");
                query.findInBackground(new p_2<>(this, reportItem));
                return;
            }
            case R.id.face_detail_help: {
                this.startActivity((new Intent("android.intent.action.VIEW", Uri.parse(("https://www.youtube.com/watch?v=6p_gEnZqdSI")))));
                return;
            }
            case R.id.face_detail_favourite: {
                final n_2 viewModel3 = this.viewModel;

                final String title = this.title;

                if (viewModel3.f(title, this)) {
                    ((ImageView) this.getCachedView(R.id.face_detail_favourite)).setImageResource(R.drawable.heart_empty);
                    final n_2 favViewModel = this.viewModel;

                    final String title2 = this.title;

                    ArrayList<String> favourites = favViewModel.c_3.getStringList("favList", this);

                    while (true) {
                        int index = favourites.indexOf(title2);
                        if (index == -1) {
                            favViewModel.c_3.putList("favList", favourites, this);
                            break;
                        }

                        favourites.remove(index);
                    }
                } else {
                    ((ImageView) this.getCachedView(R.id.face_detail_favourite)).setImageResource(R.drawable.heart_filled);
                    final n_2 favViewModel = this.viewModel;

                    final String title2 = this.title;

                    ArrayList<String> favourites = favViewModel.c_3.getStringList("favList", this);
                    favourites.add(title2);
                    favViewModel.c_3.putList("favList", favourites, this);

                }

                return;
            }
            case R.id.face_detail_back: {
                onBackPressed();
                return;
            }
            case R.id.face_detail_author: {
                final Intent intent = new Intent(this, SearchList.class);
                final String query = this.author;
                intent.putExtra(("query"), query);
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
        if (this.viewModel.f_3 != null) {
            this.viewModel.f_3.dispose();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean isEmpty;
            if (grantResults.length == 0) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }

            if ((!isEmpty) && grantResults[0] == 0) {
                System.out.println(("permission granted"));
                return;
            }


            System.out.println(("permission not granted"));

            this.finish();
        }

    }

    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);

        if (null == view) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
