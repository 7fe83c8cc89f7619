/*
 * Tests the search screen, which opens with a query extra and lists matching faces in the topList
 * grid. search builds a new screen and stores it in the screen field, which titlesOnceLoaded then
 * reads, so the two must be called in that order for the same screen. A search counts as loaded
 * when the swipe-refresh indicator stops. Each test starts the server itself; the retry test does
 * so only after its first search, so that search fails.
 */
package com.bradavo.miband5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.robolectric.RuntimeEnvironment;

import com.bradavo.miband5.views.FaceDetailBluetooth;
import com.bradavo.miband5.views.SearchList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import parseserver.ParseServerStandIn;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SearchListTest
{
    private ParseServerStandIn server;
    private SearchList screen;

    @After
    public void stopServer()
    {
        // server stays null until a test starts it, as in a retry test that fails early, so
        // stopping is guarded.
        if (server != null)
        {
            server.stop();
        }
    }

    private RecyclerView search(String query)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchList.class).putExtra("query", query);
        screen = Robolectric.buildActivity(SearchList.class, intent).setup().get();
        return screen.findViewById(R.id.topList);
    }

    private List<String> titlesOnceLoaded(RecyclerView grid)
    {
        SwipeRefreshLayout refresh = screen.findViewById(R.id.RefreshLayout);
        // A finished search and a failed one both end with the indicator stopped, so this one wait
        // serves both.
        Server.idleUntil(() -> !refresh.isRefreshing());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.face_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheFacesWhoseAuthorOrTitleContainsTheQueryEachOpeningItsDetail() throws Exception
    {
        server = Server.start();
        // Matching ignores case: ADA finds faces with Ada as author or in the title, in the order
        // asserted.
        RecyclerView grid = search("ADA");
        assertEquals(Arrays.asList("Classic Analog", "Neon Pulse"), titlesOnceLoaded(grid));
        grid.getChildAt(0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(FaceDetailBluetooth.class.getName(), detail.getComponent().getClassName());
        assertEquals("Classic Analog", detail.getStringExtra("title"));
        assertEquals(Arrays.asList("Retro Digits"), titlesOnceLoaded(search("digits")));
        assertEquals(Arrays.asList(), titlesOnceLoaded(search("nobody")));
    }

    @Test
    public void keepsToTheSavedLanguages() throws Exception
    {
        server = Server.start();
        // With langList holding only Polish, the query a returns just the two faces in that
        // language.
        new PreferenceStore().putList("langList", Arrays.asList("Polish"), RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("Sakura", "Weather Max"), titlesOnceLoaded(search("a")));
    }

    @Test
    public void aFailedSearchShowsRetryWhichSearchesAgain() throws Exception
    {
        // No server is running yet, so this search fails and leaves an empty grid with the retry
        // button shown.
        RecyclerView grid = search("sakura");
        assertEquals(Arrays.asList(), titlesOnceLoaded(grid));
        View retry = screen.findViewById(R.id.button_retry_top);
        assertEquals(View.VISIBLE, retry.getVisibility());
        server = Server.start();
        // Retry runs the same query again, which the server now answers, and the button hides
        // itself.
        retry.performClick();
        assertEquals(Arrays.asList("Sakura"), titlesOnceLoaded(grid));
        assertEquals(View.GONE, retry.getVisibility());
    }
}
