package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the Parse SDK (not served here): ParseObject and ParseQuery talk to the Parse
 * server at the configured address over its REST API, in the background, and call back on the
 * main thread.
 */
public final class Parse
{
    private static String server;
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Configuration configuration)
    {
        server = configuration.server;
    }

    interface Request
    {
        void run() throws Exception;
    }

    /** Runs a request in the background. */
    static void inBackground(Request request)
    {
        background.execute(() -> {
            try
            {
                request.run();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        });
    }

    static void onMainThread(Runnable callback)
    {
        main.post(callback);
    }

    /** One REST call: the answer's JSON, or a ParseException with the server's code and error. */
    static JSONObject call(String method, String path, JSONObject body) throws ParseException
    {
        try
        {
            // No application id header is added in this stub, unlike the Parse SDK, which sends it
            // with every request.
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            boolean ok = connection.getResponseCode() < 400;
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream())
            {
                JSONObject answer = new JSONObject(in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!ok)
                {
                    throw new ParseException(answer.optInt("code", ParseException.CONNECTION_FAILED), answer.optString("error"));
                }
                return answer;
            }
        }
        catch (IOException | org.json.JSONException exception)
        {
            throw new ParseException(ParseException.CONNECTION_FAILED, exception.getMessage());
        }
    }

    public static final class Configuration
    {
        final String server;

        private Configuration(String server)
        {
            this.server = server;
        }

        public static final class Builder
        {
            private String server;

            /**
             * The context is ignored in this stub, while the SDK's builder keeps it for the SDK's
             * own use.
             */
            public Builder(Context context)
            {
            }

            public Builder server(String server)
            {
                this.server = server;
                return this;
            }

            public Configuration build()
            {
                return new Configuration(server);
            }
        }
    }
}
