package com.bradavo.miband5.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bradavo.miband5.api.WatchFaceApi;

import prefs.PreferenceStore;

/**
 * Holds the search screen state; loadingState and errorState are only declared here and start with
 * no value.
 */
public final class SearchListViewModel extends ViewModel
{
    public final PreferenceStore preferences;
    public final WatchFaceApi watchFaceApi;
    public final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> errorState = new MutableLiveData<>();

    public SearchListViewModel(WatchFaceApi watchFaceApi, PreferenceStore preferences)
    {
        super();
        this.watchFaceApi = watchFaceApi;
        this.preferences = preferences;
    }
}
