package com.bradavo.miband5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradavo.miband5.views.TopDownloads;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import parseserver.ParseServerStandIn;
import prefs.PreferenceStore;

/**
 * The 1000dp-tall screen lets the grid lay out every face as a child view; RecyclerView makes no
 * child for rows off screen, so a shorter screen could drop titles from getChildCount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TopDownloadsTest
{
    private ParseServerStandIn server;
    private TopDownloads screen;

    @After
    public void stopServer()
    {
        // Null when a test fails before starting the server.
        if (server != null)
        {
            server.stop();
        }
    }

    private RecyclerView open() throws Exception
    {
        screen = Robolectric.buildActivity(TopDownloads.class).setup().get();
        return screen.findViewById(R.id.topList);
    }

    private List<String> titlesOnceLoaded(RecyclerView grid)
    {
        // Idling the main looper delivers the fetch's result; a null loading value would throw on
        // unboxing and fail the test through idleUntil.
        Server.idleUntil(() -> !screen.getViewModel().getLoading().getValue());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.face_title)).getText().toString());
        }
        return titles;
    }

    /**
     * True on an empty grid; the first test polls it with idleUntil because images can be set
     * after the titles appear.
     */
    static boolean imagesShown(RecyclerView grid)
    {
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.face_image)).getDrawable() == null)
            {
                return false;
            }
        }
        return true;
    }

    @Test
    public void opensWithTheMostDownloadedFacesOfTheTimeFrameInATwoColumnGrid() throws Exception
    {
        server = Server.start();
        RecyclerView grid;
        synchronized (server)
        {
            // the server answers once this block lets go of it
            grid = open();
            // The fetch is still waiting for the held server, so the refresh spinner must be on
            // here, and it must be off once loading ends.
            assertTrue(((SwipeRefreshLayout) screen.findViewById(R.id.RefreshLayout)).isRefreshing());
        }
        assertEquals(Arrays.asList("Sakura", "Weather Max", "Neon Pulse"), titlesOnceLoaded(grid));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.RefreshLayout)).isRefreshing());
        Server.idleUntil(() -> imagesShown(grid));
    }

    @Test
    public void savedLanguagesFilterTheFacesAndLetMultilingualOnesThrough() throws Exception
    {
        server = Server.start();
        // Saved before open so the screen has the language list when it makes its first fetch.
        new PreferenceStore().putList("langList", Arrays.asList("English"), RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("Sakura", "Neon Pulse"), titlesOnceLoaded(open()));
    }

    @Test
    public void eachChipSelectsItselfAndFetchesItsTimeFrame() throws Exception
    {
        server = Server.start();
        RecyclerView grid = open();
        titlesOnceLoaded(grid);
        // Each click makes a new fetch, and titlesOnceLoaded waits for it before the list and the
        // highlight are checked.
        screen.findViewById(R.id.top_month).performClick();
        assertEquals(Arrays.asList("Retro Digits", "Sakura", "Weather Max", "Neon Pulse"), titlesOnceLoaded(grid));
        assertChipSelected(R.id.top_month);
        screen.findViewById(R.id.top_all).performClick();
        assertEquals(Arrays.asList("Classic Analog", "Retro Digits", "Sakura", "Weather Max", "Neon Pulse"), titlesOnceLoaded(grid));
        assertChipSelected(R.id.top_all);
        screen.findViewById(R.id.top_week).performClick();
        assertEquals(Arrays.asList("Sakura", "Weather Max", "Neon Pulse"), titlesOnceLoaded(grid));
        assertChipSelected(R.id.top_week);
    }

    private void assertChipSelected(int chipId)
    {
        // A chip counts as selected when its background colour is colorPrimary, and only the given
        // chip may match.
        int selected = ContextCompat.getColor(screen, R.color.colorPrimary);
        for (int chip : new int[]{R.id.top_week, R.id.top_month, R.id.top_all})
        {
            int color = ((GradientDrawable) screen.findViewById(chip).getBackground()).getColor().getDefaultColor();
            assertEquals(chip == chipId, color == selected);
        }
    }

    @Test
    public void aFailedFetchShowsRetryWhichFetchesTheTimeFrameLastChosen() throws Exception
    {
        // No server is running yet, so both the week fetch and the month fetch fail, leaving the
        // grid empty with retry shown.
        RecyclerView grid = open();
        View retry = screen.findViewById(R.id.button_retry_top);
        assertEquals(Arrays.asList(), titlesOnceLoaded(grid));
        screen.findViewById(R.id.top_month).performClick();
        titlesOnceLoaded(grid);
        assertEquals(View.VISIBLE, retry.getVisibility());
        server = Server.start();
        // Retry must fetch the month frame chosen last, matching the month list of the chip test,
        // and then hide itself.
        retry.performClick();
        assertEquals(Arrays.asList("Retro Digits", "Sakura", "Weather Max", "Neon Pulse"), titlesOnceLoaded(grid));
        assertEquals(View.GONE, retry.getVisibility());
    }
}
