/*
 * Builds the list screens' view models through the activity's default factory, so every
 * ViewModelProvider lookup in a subclass gets a model wired to the server's API and the preference
 * store. Each call to the factory getter creates a new Retrofit client with Gson conversion and a
 * new PreferenceStore. The view models that factory creates share both.
 */
package ui;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bradavo.miband5.R;
import com.bradavo.miband5.api.WatchFaceApi;
import com.bradavo.miband5.viewmodels.SearchListViewModel;
import com.bradavo.miband5.viewmodels.TopDownloadsViewModel;

import prefs.PreferenceStore;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The base of the list screens: its view-model factory builds their view models with the faces
 * server's API (at the server_url setting) and the app's preferences.
 */
public class BaseActivity extends AppCompatActivity
{
    @NonNull
    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory()
    {
        WatchFaceApi api = new Retrofit.Builder()
                .baseUrl(getString(R.string.server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WatchFaceApi.class);
        PreferenceStore preferences = new PreferenceStore(getApplicationContext());
        return new ViewModelProvider.Factory()
        {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
            {
                // Only SearchListViewModel is matched exactly. A request for any other class also
                // gets a TopDownloadsViewModel, which the unchecked cast returns as T.
                if (modelClass == SearchListViewModel.class)
                {
                    return (T) new SearchListViewModel(api, preferences);
                }
                return (T) new TopDownloadsViewModel(api, preferences);
            }
        };
    }
}
