package com.bradavo.miband5.viewmodels;

import androidx.lifecycle.b1_2;
import androidx.lifecycle.k0_2;

import com.bradavo.miband5.api.WatchFaceApi;

import prefs.PreferenceStore;

/**
 * Holds the favourites screen state; loadingState and errorState are only declared here and start
 * with no value.
 */
public final class FavouriteListViewModel extends b1_2
{
    public final PreferenceStore preferences;
    public final WatchFaceApi watchFaceApi;
    public final k0_2<Boolean> loadingState = new k0_2<>();
    public final k0_2<Boolean> errorState = new k0_2<>();

    public FavouriteListViewModel(WatchFaceApi watchFaceApi, PreferenceStore preferences)
    {
        super();
        this.preferences = preferences;
        this.watchFaceApi = watchFaceApi;
    }
}
