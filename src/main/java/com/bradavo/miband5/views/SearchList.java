/*
 * Search results screen. It gets SearchListViewModel, shows its faces in a two-column grid through
 * FacesAdapter, and shows loadingState on the refresh indicator and errorState on the retry button
 * through ActivityStateObserver. The query comes from the "query" extra and is searched once on
 * create and again on each retry tap.
 */
package com.bradavo.miband5.views;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradavo.miband5.R;
import com.bradavo.miband5.viewmodels.SearchListViewModel;

import faces.FacesAdapter;

import observers.ActivityStateObserver;

import ui.BaseActivity;
import ui.FacesListObserver;

/** The faces whose author or title contains the "query" extra, in the grid of TopDownloads. */
public final class SearchList extends BaseActivity
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search_list);
        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().hide();
        }
        ((SwipeRefreshLayout) this.findViewById(R.id.RefreshLayout)).setEnabled(false);
        SearchListViewModel viewModel = new ViewModelProvider(this).get(SearchListViewModel.class);
        FacesAdapter adapter = new FacesAdapter(viewModel.preferences);
        RecyclerView list = this.findViewById(R.id.topList);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        // No item animator, so the wholesale list replacements that setFaces makes appear without
        // animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // String.valueOf turns a missing extra into the text "null", which is then searched as is.
        String query = String.valueOf(this.getIntent().getStringExtra("query"));
        // The search starts before the observers attach; LiveData hands its latest value to each
        // new observer, so an early result still reaches the grid.
        viewModel.search(query);
        viewModel.faces.observe(this, new FacesListObserver(adapter));
        viewModel.loadingState.observe(this, new ActivityStateObserver(this, 0));
        viewModel.errorState.observe(this, new ActivityStateObserver(this, 1));
        this.findViewById(R.id.button_retry_top).setOnClickListener(view -> viewModel.search(query));
    }
}
