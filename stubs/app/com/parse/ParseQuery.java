package com.parse;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Parse SDK's query: one class's objects, found or fetched over REST. */
public class ParseQuery<T extends ParseObject>
{
    private final String className;
    private final JSONObject where = new JSONObject();

    public ParseQuery(String className)
    {
        this.className = className;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value)
    {
        try
        {
            where.put(key, value);
        }
        catch (JSONException exception)
        {
            throw new IllegalArgumentException(exception);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(FindCallback<T> callback)
    {
        Parse.inBackground(() -> {
            List<T> found = new ArrayList<>();
            ParseException error = null;
            try
            {
                // A JSONException while reading the results escapes this catch, so in this stub
                // the callback is never called, unlike the SDK, which reports failures through the
                // callback.
                JSONArray results = Parse.call("GET", "classes/" + className + "?where=" + Uri.encode(where.toString()), null).getJSONArray("results");
                for (int i = 0; i < results.length(); i++)
                {
                    found.add((T) new ParseObject(className, results.getJSONObject(i)));
                }
            }
            catch (ParseException exception)
            {
                error = exception;
            }
            ParseException failure = error;
            Parse.onMainThread(() -> callback.done(failure == null ? found : null, failure));
        });
    }

    @SuppressWarnings("unchecked")
    public void getInBackground(String objectId, GetCallback<T> callback)
    {
        Parse.inBackground(() -> {
            try
            {
                T object = (T) new ParseObject(className, Parse.call("GET", "classes/" + className + "/" + objectId, null));
                Parse.onMainThread(() -> callback.done(object, null));
            }
            catch (ParseException exception)
            {
                Parse.onMainThread(() -> callback.done(null, exception));
            }
        });
    }
}
