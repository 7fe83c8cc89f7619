/*
 * Tests the plain face-detail screen, which saves a face to the Downloads folder instead of
 * sending it to a band. Each test starts the server fresh and stops it afterwards, and open builds
 * the screen from the extras in neonPulse, granting storage first when asked. Results are read
 * from views, dialogs, toasts, preferences and the server's stored objects found through object.
 * FaceDetailBluetoothTest reuses neonPulse, BASE, object, heart and
 * authorOpensTheSearchAndBackCloses.
 */
package com.bradavo.miband5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavo.miband5.views.FaceDetail;
import com.bradavo.miband5.views.SearchList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import parseserver.ParseServerStandIn;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class FaceDetailTest
{
    /**
     * The URL prefix of the served files, used by neonPulse and by tests that point a screen at
     * another file such as missing.bin or classic_analog.bin.
     */
    static final String BASE = "http://localhost:1337/parse/files/";
    private ParseServerStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception
    {
        server = Server.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** The extras that the grid's items carry, here those of the sample face Neon Pulse. */
    static Intent neonPulse(Class<?> screen)
    {
        // The specification string is comma-separated; opensShowingTheFace expects each listed
        // feature to be shown and Weather, which is absent here, to be hidden.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", "Neon Pulse")
                .putExtra("objectId", "f1neon").putExtra("image", BASE + "neon_pulse.gif")
                .putExtra("url", BASE + "neon_pulse.bin").putExtra("language", "English")
                .putExtra("timeformat", "24h").putExtra("type", "Digital").putExtra("author", "Ada")
                .putExtra("specification", "Time,Steps,Pulse,Battery");
    }

    private FaceDetail open(boolean storageGranted)
    {
        // Without the grant, the screen asks for the permission on opening, which
        // storagePermissionIsAskedForAndADenialClosesTheScreen relies on.
        if (storageGranted)
        {
            shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return Robolectric.buildActivity(FaceDetail.class, neonPulse(FaceDetail.class)).setup().get();
    }

    /**
     * Returns the first object of the class whose title equals the given one, or null when none
     * does; callers that chain a getter on the result expect it to exist.
     */
    static JSONObject object(ParseServerStandIn server, String className, String title) throws Exception
    {
        JSONArray objects = server.objects(className);
        for (int i = 0; i < objects.length(); i++)
        {
            if (objects.getJSONObject(i).optString("title").equals(title))
            {
                return objects.getJSONObject(i);
            }
        }
        return null;
    }

    static int heart(View screen)
    {
        // The drawable's resource id is read through its shadow, so the test compares ids such as
        // heart_filled rather than images.
        return shadowOf(((ImageView) screen.findViewById(R.id.face_detail_favourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensShowingTheFace()
    {
        new PreferenceStore().putList("favList", Arrays.asList("Neon Pulse"), app);
        FaceDetail screen = open(true);
        View root = screen.getWindow().getDecorView();
        // Language and type are expected as resource strings rather than the raw extras, while
        // time format and author are shown as given.
        assertEquals(app.getString(R.string.english), ((TextView) screen.findViewById(R.id.face_detail_language)).getText().toString());
        assertEquals(app.getString(R.string.digital), ((TextView) screen.findViewById(R.id.face_detail_type)).getText().toString());
        assertEquals("24h", ((TextView) screen.findViewById(R.id.face_detail_timeformat)).getText().toString());
        assertEquals("Ada", ((TextView) screen.findViewById(R.id.face_detail_author)).getText().toString());
        for (int feature : new int[]{R.id.time, R.id.steps, R.id.pulse, R.id.battery})
        {
            assertEquals(View.VISIBLE, screen.findViewById(feature).getVisibility());
        }
        assertEquals(View.GONE, screen.findViewById(R.id.weather).getVisibility());
        assertEquals(R.drawable.heart_filled, heart(root));
        // The image arrives from its URL after looper work, so the test waits until the view has a
        // drawable.
        Server.idleUntil(() -> ((ImageView) screen.findViewById(R.id.face_detail_image)).getDrawable() != null);
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite()
    {
        FaceDetail screen = open(true);
        View root = screen.getWindow().getDecorView();
        assertEquals(R.drawable.heart_empty, heart(root));
        screen.findViewById(R.id.face_detail_favourite).performClick();
        assertEquals(Arrays.asList("Neon Pulse"), new PreferenceStore().getStringList("favList", app));
        assertEquals(R.drawable.heart_filled, heart(root));
        screen.findViewById(R.id.face_detail_favourite).performClick();
        assertEquals(Arrays.asList(), new PreferenceStore().getStringList("favList", app));
        assertEquals(R.drawable.heart_empty, heart(root));
    }

    @Test
    public void downloadSavesTheFaceUnderItsTitleAndCountsTheDownload() throws Exception
    {
        FaceDetail screen = open(true);
        screen.findViewById(R.id.face_detail_download).performClick();
        // downloading is already true right after the click, before any looper work, so the dialog
        // shows the downloading text at once.
        assertTrue(screen.viewModel.downloading.getValue());
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.downloadingText);
        assertEquals(app.getString(R.string.downloading), text.getText().toString());
        Server.idleUntil(() -> !screen.viewModel.downloading.getValue());
        // The file is named after the title, not the URL, and lies in the public Downloads
        // directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Neon Pulse.bin");
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/data/files/neon_pulse.bin").toPath()), Files.readAllBytes(saved.toPath()));
        // Progress reaches 100 once the whole file is written.
        assertEquals(100, (int) screen.viewModel.progressBar.getProgress());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.downloaded, saved.getPath()), ShadowToast.getTextOfLatestToast());
        // One download makes the count 51; the server update is waited for separately, after the
        // dialog has closed.
        Server.idleUntil(() -> object(server, "watchFacesBand5", "Neon Pulse").optInt("downloads") == 51);
    }

    @Test
    public void aFailedDownloadClosesTheDialogAndSaysSo()
    {
        FaceDetail screen = open(true);
        // binUrl points at a file the server does not have, so the download fails; the dialog must
        // still close, and the failure toast must show.
        screen.binUrl = BASE + "missing.bin";
        screen.findViewById(R.id.face_detail_download).performClick();
        Server.idleUntil(() -> !screen.viewModel.downloading.getValue());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.downloadfailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportCountsOneMoreOrSavesANewReport() throws Exception
    {
        FaceDetail screen = open(true);
        screen.findViewById(R.id.face_detail_report).performClick();
        Server.idleUntil(() -> object(server, "reportItem", "Neon Pulse") != null);
        // The first report creates a new reportItem whose reportsCount is 1 and which carries the
        // app's name.
        assertEquals(1, object(server, "reportItem", "Neon Pulse").getInt("reportsCount"));
        assertEquals("Mi Band 5", object(server, "reportItem", "Neon Pulse").getString("appName"));
        assertEquals(app.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
        // With the title changed, the second click reports Retro Digits. Its count reaching 3
        // while there are still only two reportItem objects shows that its record already existed
        // with 2.
        screen.title = "Retro Digits";
        screen.findViewById(R.id.face_detail_report).performClick();
        Server.idleUntil(() -> object(server, "reportItem", "Retro Digits").getInt("reportsCount") == 3);
        assertEquals(2, server.objects("reportItem").length());
    }

    @Test
    public void helpBackAndAuthorLeaveTheScreen()
    {
        FaceDetail screen = open(true);
        screen.findViewById(R.id.face_detail_help).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help button starts a VIEW intent, and only the start of its address is checked.
        assertTrue(help.getData().toString().startsWith("https://www.youtube.com/watch"));
        authorOpensTheSearchAndBackCloses(screen);
    }

    @Test
    public void adsShowUnlessRemoved()
    {
        assertEquals(View.VISIBLE, open(true).findViewById(R.id.ad_layout_face).getVisibility());
        // The flag is written straight into the preferences file, and the next opening reads it.
        app.getSharedPreferences("preferences", 0).edit().putInt("adsRemoved", 1).apply();
        assertEquals(View.GONE, open(true).findViewById(R.id.ad_layout_face).getVisibility());
    }

    @Test
    public void storagePermissionIsAskedForAndADenialClosesTheScreen()
    {
        FaceDetail screen = open(false);
        // Opening without the grant makes the screen request WRITE_EXTERNAL_STORAGE first; a
        // denial with request code 1 then finishes it.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theShowcaseBubblesShowInSequenceOnTheFirstOpenOnly()
    {
        FaceDetail screen = open(true);
        // The three bubbles show one at a time in this order: each click dismisses the current
        // bubble, and idling lets the next appear. After the last, none remain, and a second
        // opening shows no first bubble, so the sequence is remembered.
        for (int text : new int[]{R.string.installshowcase, R.string.favshowcase, R.string.helpshowcase})
        {
            TextView bubble = bubble(screen, app.getString(text));
            assertNotNull(bubble);
            bubble.performClick();
            Server.idleUntil(() -> true);
        }
        assertNull(bubble(screen, app.getString(R.string.helpshowcase)));
        assertNull(bubble(open(true), app.getString(R.string.installshowcase)));
    }

    /** The author button starts SearchList for the author; back closes the screen. */
    static void authorOpensTheSearchAndBackCloses(android.app.Activity screen)
    {
        screen.findViewById(R.id.face_detail_author).performClick();
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchList.class.getName(), search.getComponent().getClassName());
        assertEquals("Ada", search.getStringExtra("query"));
        screen.findViewById(R.id.face_detail_back).performClick();
        assertTrue(screen.isFinishing());
    }

    static TextView bubble(android.app.Activity screen, String text)
    {
        // Idles the looper first so pending bubbles are drawn, then searches the whole window for
        // views with that text; returns the first match, or null.
        Server.idleUntil(() -> true);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }
}
