/*
 * Parse callback for fetching a face object: on success it adds one to the face's downloads field
 * and saves it in the background. On a fetch error it does nothing.
 */
package com.bradavo.miband5.listeners;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/** Counts one more download of the face that was fetched. */
public final class DownloadCountCallback implements GetCallback<ParseObject>
{
    public static final DownloadCountCallback INSTANCE = new DownloadCountCallback();

    @Override
    public void done(ParseObject face, ParseException e)
    {
        if (e == null)
        {
            // A missing downloads field reads as 0, so the count becomes 1.
            face.put("downloads", face.getInt("downloads") + 1);
            face.saveInBackground();
        }
    }
}
