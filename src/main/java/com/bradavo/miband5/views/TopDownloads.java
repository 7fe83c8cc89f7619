/*
 * Shows a two-column grid of watch faces fed by `TopDownloadsViewModel`, requesting `pageSize`
 * faces on creation. The view model is created lazily through the three producer lambdas on the
 * first `getViewModel` call, and views are looked up through a per-activity cache. Chip clicks and
 * the retry button are handed to listener objects that receive this activity.
 */
package com.bradavo.miband5.views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import clicks.IndexedClickListener;

import com.google.android.material.button.MaterialButton;
import com.bradavo.miband5.R;
import com.bradavo.miband5.viewmodels.TopDownloadsViewModel;

import faces.FacesAdapter;

import handlers.IndexedClickHandler;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Reflection;

import observers.ActivityStateObserver;

import prefs.PreferenceStore;

import ui.ActivityClickListener;
import ui.BaseActivity;
import ui.FacesListObserver;
import ui.WeekChipClickListener;

public final class TopDownloads extends BaseActivity
{
    public static final int INITIAL_PAGE = 0;
    /**
     * Maps view ids to views already found, so repeated lookups in `onCreate` skip `findViewById`.
     */
    public final LinkedHashMap viewCache = new LinkedHashMap();
    public final ViewModelLazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(TopDownloadsViewModel.class), new ViewModelStoreProducer(this), new ViewModelFactoryProducer(this), new ViewModelExtrasProducer(this));
    public int pageSize = 12;
    public PreferenceStore preferences;

    /**
     * Only non-null results are cached, so an id missing from the layout is looked up again on
     * every call and still returns null.
     */
    public final View findViewCached(int viewId)
    {
        View view = (View) this.viewCache.get(viewId);
        if (view == null)
        {
            view = this.findViewById(viewId);
            if (view != null)
            {
                this.viewCache.put(viewId, view);
            }
        }

        return view;
    }

    public final TopDownloadsViewModel getViewModel()
    {
        return (TopDownloadsViewModel) this.viewModel.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_top_downloads);
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        ((SwipeRefreshLayout) this.findViewCached(R.id.RefreshLayout)).setEnabled(false);
        TextView weekChip = (TextView) this.findViewCached(R.id.top_week);
        // The week chip is drawn as selected from the start, before any click.
        weekChip.setBackground(ContextCompat.getDrawable(this, R.drawable.chip_selected));
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) this.findViewCached(R.id.RefreshLayout);
        // The progress spinner starts at offset 0 and comes to rest 130 pixels from the top when
        // shown.
        refreshLayout.setProgressViewOffset(false, 0, 130);
        // preferences is never assigned here, so the adapter gets whatever value was
        // set before onCreate, or null.
        FacesAdapter adapter = new FacesAdapter(this.preferences);
        RecyclerView topList = (RecyclerView) this.findViewCached(R.id.topList);
        topList.setLayoutManager(new GridLayoutManager(this, 2));
        // With no item animator, changes to the grid's items appear without animation.
        topList.setItemAnimator(null);
        topList.setAdapter(adapter);
        this.getViewModel().fetchWatchFaces(this.pageSize);
        this.getViewModel().getWatchFaces().observe(this, new FacesListObserver(adapter));
        this.getViewModel().getLoading().observe(this, new ActivityStateObserver(this, 0));
        this.getViewModel().getFailed().observe(this, new ActivityStateObserver(this, 1));
        ((TextView) this.findViewCached(R.id.top_week)).setOnClickListener(new WeekChipClickListener(this));
        ((TextView) this.findViewCached(R.id.top_month)).setOnClickListener(new IndexedClickListener(2, this));
        ((TextView) this.findViewCached(R.id.top_all)).setOnClickListener(new IndexedClickHandler(2, this));
        ((MaterialButton) this.findViewCached(R.id.button_retry_top)).setOnClickListener(new ActivityClickListener(this, 1));
    }
}
