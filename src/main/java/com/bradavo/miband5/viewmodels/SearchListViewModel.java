/*
 * Runs a text search for watch faces against the API on a background thread and publishes the
 * results, plus loading and error flags, as live data.
 */
package com.bradavo.miband5.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bradavo.miband5.api.QueryResult;
import com.bradavo.miband5.api.WatchFaceApi;
import com.bradavo.miband5.models.WatchFaceItem;

import java.util.List;
import java.util.regex.Pattern;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.PreferenceStore;

public final class SearchListViewModel extends ViewModel
{
    public final PreferenceStore preferences;
    public final WatchFaceApi watchFaceApi;
    public final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> errorState = new MutableLiveData<>();
    public final MutableLiveData<List<WatchFaceItem>> faces = new MutableLiveData<>();

    public SearchListViewModel(WatchFaceApi watchFaceApi, PreferenceStore preferences)
    {
        super();
        this.watchFaceApi = watchFaceApi;
        this.preferences = preferences;
    }

    /**
     * Fetches the faces whose author or title contains the query, case ignored, in the saved
     * languages (and "Multilingual" when any are saved), as TopDownloadsViewModel filters them. The
     * states and results are posted, so they are set on the main thread.
     */
    public final void search(String text)
    {
        // `setValue`, unlike the `postValue` calls below, runs on the calling thread, so `search`
        // must be called from the main thread.
        loadingState.setValue(true);
        new Thread(() -> {
            try
            {
                // `Pattern.quote` escapes the text for Java regex syntax, so characters such as
                // "." or "*" in the search stand for themselves rather than as pattern symbols.
                String pattern = Pattern.quote(text);
                JSONObject query = new JSONObject().put("$or", new JSONArray()
                        .put(new JSONObject().put("author", new JSONObject().put("$regex", pattern).put("$options", "i")))
                        .put(new JSONObject().put("title", new JSONObject().put("$regex", pattern).put("$options", "i"))));
                List<String> languages = preferences.getStringList("langList");
                if (!languages.isEmpty())
                {
                    // Adds to the list returned by the store, so saved ["English"] becomes $in
                    // ["English", "Multilingual"]. An empty list adds no language condition at
                    // all.
                    languages.add("Multilingual");
                    query.put("language", new JSONObject().put("$in", new JSONArray(languages)));
                }
                // `runBlocking` holds this worker thread until the suspending query finishes, so
                // the results are ready on the next line.
                QueryResult response = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> watchFaceApi.query(query.toString(), continuation));
                faces.postValue(response.getResults());
                loadingState.postValue(false);
                errorState.postValue(false);
            }
            catch (Exception exception)
            {
                // Any failure, from building the JSON or from the request, clears loading and sets
                // the error flag, while `faces` keeps its previous value.
                exception.printStackTrace();
                loadingState.postValue(false);
                errorState.postValue(true);
            }
        }).start();
    }
}
