package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Parse SDK's object: fields of one class's object, saved over REST. */
public class ParseObject
{
    private final String className;
    private final JSONObject fields;
    private final JSONObject changes = new JSONObject();

    public ParseObject(String className)
    {
        this(className, new JSONObject());
    }

    ParseObject(String className, JSONObject fields)
    {
        this.className = className;
        this.fields = fields;
    }

    public String getObjectId()
    {
        return fields.optString("objectId", null);
    }

    public void put(String key, Object value)
    {
        try
        {
            fields.put(key, value);
            changes.put(key, value);
        }
        catch (JSONException exception)
        {
            throw new IllegalArgumentException(exception);
        }
    }

    public int getInt(String key)
    {
        return fields.optInt(key);
    }

    /** Creates the object on the server, or sends it the fields put since it was fetched. */
    public void saveInBackground()
    {
        Parse.inBackground(() -> {
            String objectId = getObjectId();
            if (objectId == null)
            {
                fields.put("objectId", Parse.call("POST", "classes/" + className, changes).getString("objectId"));
            }
            else
            {
                Parse.call("PUT", "classes/" + className + "/" + objectId, changes);
            }
        });
    }
}
