/*
 * Answers Parse REST requests under /parse/ from classes loaded out of a JSON file and held in
 * memory, with handle choosing by path and method whether to serve a file or to list, create,
 * update or fetch objects.
 */
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the faces server, a Parse Server that can't be had here: an HTTP server on this
 * machine that answers the Parse REST calls the app makes. It serves the classes of a JSON data file
 * (watchFacesBand5, reportItem) with where filters (equality, $gte, $in, $or, $regex), order, get,
 * create and update, and the files under files/ that the data names. An object's "daysOld" in the
 * data file sets its createdAt that many days before the server starts. Changes stay in memory.
 */
public final class ParseServerStandIn
{
    private final HttpServer server;
    private final JSONObject data;
    private final File files;
    private final String base;

    public ParseServerStandIn(int port, File dataFile) throws IOException, JSONException
    {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        files = new File(dataFile.getParentFile(), "files");
        base = "http://localhost:" + port + "/parse/";
        Instant now = Instant.now();
        for (String className : names(data))
        {
            JSONArray objects = data.getJSONArray(className);
            for (int i = 0; i < objects.length(); i++)
            {
                JSONObject object = objects.getJSONObject(i);
                Instant created = now.minusSeconds(86400L * object.optLong("daysOld") + 60);
                object.put("createdAt", object.optString("createdAt", created.toString()));
                object.remove("daysOld");
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/parse/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The objects of one class as the server holds them now. */
    public synchronized JSONArray objects(String className) throws JSONException
    {
        if (!data.has(className))
        {
            data.put(className, new JSONArray());
        }
        return data.getJSONArray(className);
    }

    /**
     * No application id or key header is checked, whereas Parse Server refuses requests that lack
     * the application id.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().substring("/parse/".length()).split("/");
        try
        {
            if (path[0].equals("files") && path.length == 2)
            {
                File file = new File(files, path[1]);
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            JSONArray objects = objects(path[1]);
            String method = exchange.getRequestMethod();
            // All matches are returned and limit, skip, keys and count are ignored, whereas Parse
            // Server returns at most 100 results by default.
            if (method.equals("GET") && path.length == 2)
            {
                String where = query(exchange, "where");
                List<JSONObject> found = new ArrayList<>();
                for (int i = 0; i < objects.length(); i++)
                {
                    if (where == null || matches(objects.getJSONObject(i), new JSONObject(where)))
                    {
                        found.add(withUrls(objects.getJSONObject(i)));
                    }
                }
                String order = query(exchange, "order");
                if (order != null)
                {
                    found.sort(comparator(order));
                }
                sendJson(exchange, 200, new JSONObject().put("results", new JSONArray(found)));
                return;
            }
            if (method.equals("POST"))
            {
                JSONObject object = body(exchange);
                // Ids here are the first ten characters of a random UUID, which include a hyphen,
                // unlike the ten alphanumeric characters Parse Server uses.
                object.put("objectId", UUID.randomUUID().toString().substring(0, 10));
                object.put("createdAt", Instant.now().toString());
                objects.put(object);
                sendJson(exchange, 201, new JSONObject().put("objectId", object.get("objectId")).put("createdAt", object.get("createdAt")));
                return;
            }
            JSONObject object = find(objects, path[2]);
            if (object == null)
            {
                sendJson(exchange, 404, new JSONObject().put("code", 101).put("error", "Object not found."));
            }
            else if (method.equals("PUT"))
            {
                // Values are stored as sent, so __op operations such as Increment are not applied,
                // and updatedAt is only returned, not kept, unlike Parse Server.
                JSONObject changes = body(exchange);
                for (String key : names(changes))
                {
                    object.put(key, changes.get(key));
                }
                sendJson(exchange, 200, new JSONObject().put("updatedAt", Instant.now().toString()));
            }
            else
            {
                // DELETE lands here too and returns the object without removing it, whereas Parse
                // Server deletes it.
                sendJson(exchange, 200, withUrls(object));
            }
        }
        catch (JSONException | RuntimeException exception)
        {
            // Errors come back as plain text with status 400 rather than Parse Server's JSON body
            // with code and error.
            send(exchange, 400, String.valueOf(exception.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> names(JSONObject object)
    {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    private static JSONObject find(JSONArray objects, String objectId) throws JSONException
    {
        for (int i = 0; i < objects.length(); i++)
        {
            if (objects.getJSONObject(i).optString("objectId").equals(objectId))
            {
                return objects.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy whose file names (files/...) are full addresses on this server. */
    private JSONObject withUrls(JSONObject object) throws JSONException
    {
        JSONObject copy = new JSONObject(object.toString());
        for (String key : new String[]{"image", "url"})
        {
            if (copy.optString(key).startsWith("files/"))
            {
                copy.put(key, base + copy.getString(key));
            }
        }
        return copy;
    }

    static boolean matches(JSONObject object, JSONObject where) throws JSONException
    {
        for (String key : names(where))
        {
            Object condition = where.get(key);
            if (key.equals("$or"))
            {
                JSONArray clauses = (JSONArray) condition;
                boolean any = false;
                for (int i = 0; i < clauses.length() && !any; i++)
                {
                    any = matches(object, clauses.getJSONObject(i));
                }
                if (!any)
                {
                    return false;
                }
            }
            else if (condition instanceof JSONObject && !((JSONObject) condition).has("__type"))
            {
                if (!meets(object.opt(key), (JSONObject) condition))
                {
                    return false;
                }
            }
            else if (compare(object.opt(key), condition) != 0)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean meets(Object value, JSONObject condition) throws JSONException
    {
        for (String operator : names(condition))
        {
            Object operand = condition.get(operator);
            boolean met;
            switch (operator)
            {
                case "$gte":
                    met = value != null && compare(value, operand) >= 0;
                    break;
                case "$in":
                    met = false;
                    JSONArray values = (JSONArray) operand;
                    for (int i = 0; i < values.length() && !met; i++)
                    {
                        met = compare(value, values.get(i)) == 0;
                    }
                    break;
                case "$regex":
                    int flags = condition.optString("$options").contains("i") ? Pattern.CASE_INSENSITIVE : 0;
                    met = value != null && Pattern.compile((String) operand, flags).matcher(value.toString()).find();
                    break;
                case "$options":
                    met = true;
                    break;
                default:
                    // Operators such as $lt or $ne, which Parse Server supports, fail the request
                    // here.
                    throw new IllegalArgumentException("unsupported operator " + operator);
            }
            if (!met)
            {
                return false;
            }
        }
        return true;
    }

    /** Orders dates (Parse Date objects or ISO strings holding one), numbers and strings. */
    private static int compare(Object a, Object b) throws JSONException
    {
        if (a == null || b == null)
        {
            return a == b ? 0 : 1;
        }
        if (b instanceof JSONObject && "Date".equals(((JSONObject) b).optString("__type")))
        {
            return OffsetDateTime.parse(a.toString()).toInstant().compareTo(OffsetDateTime.parse(((JSONObject) b).getString("iso")).toInstant());
        }
        if (a instanceof Number && b instanceof Number)
        {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Comparator<JSONObject> comparator(String order)
    {
        Comparator<JSONObject> result = (x, y) -> 0;
        for (String key : order.split(","))
        {
            boolean descending = key.startsWith("-");
            String field = descending ? key.substring(1) : key;
            Comparator<JSONObject> byKey = (x, y) -> {
                try
                {
                    return compare(x.opt(field), y.opt(field));
                }
                catch (JSONException exception)
                {
                    throw new IllegalArgumentException(exception);
                }
            };
            result = result.thenComparing(descending ? byKey.reversed() : byKey);
        }
        return result;
    }

    private static String query(HttpExchange exchange, String name)
    {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            if (pair.startsWith(name + "="))
            {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException
    {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
