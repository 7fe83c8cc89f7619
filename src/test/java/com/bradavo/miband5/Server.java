package com.bradavo.miband5;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import parseserver.ParseServerStandIn;

/** Starts the server stand-in with the sample data where server_url points, and waits for the app. */
public final class Server
{
    public static ParseServerStandIn start() throws Exception
    {
        ParseServerStandIn server = new ParseServerStandIn(1337, new File("stubs/host/data/faces.json"));
        server.start();
        return server;
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void idleUntil(Condition condition)
    {
        long end = System.currentTimeMillis() + 15000;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                if (condition.holds())
                {
                    return;
                }
                Thread.sleep(20);
            }
            catch (Exception exception)
            {
                throw new AssertionError(exception);
            }
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }
}
