package l.h.a.f;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

/** Counts one more download of the face that was fetched. */
public final class r_2 implements GetCallback<ParseObject>
{
    public static final r_2 a = new r_2();

    @Override
    public void done(ParseObject face, ParseException e)
    {
        if (e == null)
        {
            face.put("downloads", face.getInt("downloads") + 1);
            face.saveInBackground();
        }
    }
}
