package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings in SharedPreferences. Built with a Context, its calls need none; built without
 * one, each call names the Context to use.
 */
public final class PreferenceStore
{
    private final Context context;

    public PreferenceStore()
    {
        this(null);
    }

    public PreferenceStore(Context context)
    {
        this.context = context;
    }

    private static SharedPreferences store(Context context)
    {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getStringList(String key)
    {
        return getStringList(key, context);
    }

    /** A list saved by putList, or an empty list; either way one the caller may change. */
    public ArrayList<String> getStringList(String key, Context context)
    {
        ArrayList<String> list = new ArrayList<>();
        try
        {
            JSONArray array = new JSONArray(store(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++)
            {
                list.add(array.getString(i));
            }
        }
        catch (JSONException exception)
        {
            System.out.println(exception.getMessage());
        }
        return list;
    }

    public void putList(String key, List<String> list, Context context)
    {
        store(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public int getInt(String key, Context context)
    {
        return store(context).getInt(key, 0);
    }

    public String getString(String key, Context context)
    {
        return store(context).getString(key, "");
    }

    public void putString(String key, String value, Context context)
    {
        store(context).edit().putString(key, value).apply();
    }
}
