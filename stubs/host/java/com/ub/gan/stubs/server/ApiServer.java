// A small working replacement of the app's REST server, written from the app's calls
// (utils/api/ApiService and the presenters that use it), not from the server's source or
// documents. It serves every endpoint of ApiService.Api and the picture URL on this machine,
// answering from a data file (stubs/server-data.json) and what the app has posted.
package com.ub.gan.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The app's REST server on 127.0.0.1: catalogue (brands, models, cars, pictures), car settings and
 * files for a known chip, chip registration and install limits, info and instructions, and the
 * logs the app posts. Every JSON answer is the {"result", "errors"} envelope BaseResponse reads;
 * errors are listed under the key "ALL", the key SelectCarPresenter reads.
 */
public class ApiServer {
    private static final String TAG = "ApiServer";
    public static final String DEFAULT_DATA = "stubs/server-data.json";
    private static final int DEFAULT_PORT = 8765;

    /**
     * SelectCarPresenter recognises a used-up install limit by this message only.
     */
    private static final String LIMIT_REACHED = "vehicle.settings.errors.vehicleSettings.limitReached";
    private static final Pattern FILE_PATH = Pattern.compile("/api/v1/chip/(firmware|software)/([^/]+)/file");

    /**
     * Nulls are written so every answer has both envelope fields; HTML content is kept readable.
     */
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject mData;
    private final int mPort;
    private HttpServer mServer;
    private final AtomicLong mNextId = new AtomicLong(1);

    private final List<RecordedRequest> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> mChipInits = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> mActions = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> mErrors = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> mSuccessInstalls = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> mFailedInstalls = Collections.synchronizedList(new ArrayList<>());

    public ApiServer(int port) throws IOException {
        this(port, DEFAULT_DATA);
    }

    /**
     * @param port     port on 127.0.0.1, 0 for any free one
     * @param dataPath the data file, relative to the working directory or absolute
     */
    public ApiServer(int port, String dataPath) throws IOException {
        mPort = port;
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        server.start();
        // The server's threads keep the JVM running until it is stopped (Ctrl-C).
        System.out.println(TAG + " serving at " + server.getUrl());
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<RecordedRequest> getRequests() {
        return copy(mRequests);
    }

    /**
     * Headers of the last request, looked up case-insensitively.
     */
    public Headers getLastHeaders() {
        synchronized (mRequests) {
            return mRequests.isEmpty() ? null : mRequests.get(mRequests.size() - 1).getHeaders();
        }
    }

    public List<JsonObject> getChipInits() {
        return copy(mChipInits);
    }

    public List<JsonObject> getActions() {
        return copy(mActions);
    }

    public List<JsonObject> getErrors() {
        return copy(mErrors);
    }

    public List<JsonObject> getSuccessInstalls() {
        return copy(mSuccessInstalls);
    }

    public List<JsonObject> getFailedInstalls() {
        return copy(mFailedInstalls);
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Headers headers = new Headers();
        headers.putAll(exchange.getRequestHeaders());
        mRequests.add(new RecordedRequest(method, path, query, headers, body));

        Reply reply;
        try {
            reply = route(method, path, query, headers.getFirst("X-Auth-Token"), body);
        } catch (JsonSyntaxException | IllegalStateException | NumberFormatException e) {
            reply = error(400, "request.errors.badRequest");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mContentType);
        if (reply.mFileName != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.mFileName + "\"");
        }
        exchange.sendResponseHeaders(reply.mCode, reply.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.mBody);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String token, String body) throws IOException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        switch (path) {
            case "/api/v1/chip/reference":
                return get ? ok(items(mData.getAsJsonArray("info"), null, null)) : notAllowed();
            case "/api/v1/chip/instructions":
                return get ? ok(items(mData.getAsJsonArray("instructions"), null, null)) : notAllowed();
            case "/api/v1/vehicle/brand":
                return get ? page(mData.getAsJsonArray("brands"), null, null, query) : notAllowed();
            case "/api/v1/vehicle/model":
                return get ? page(mData.getAsJsonArray("models"), "brandId", query.get("brandId"), query) : notAllowed();
            case "/api/v1/vehicle":
                return get ? page(mData.getAsJsonArray("cars"), "modelId", query.get("modelId"), query) : notAllowed();
            case "/api/v1/vehicle/item":
                return get ? carById(query.get("id")) : notAllowed();
            case "/api/v1/vehicle/settings":
                return get ? settings(query, token) : notAllowed();
            case "/api/v1/vehicle/settings/custom-by-gan":
                return get ? customByGan(query, token) : notAllowed();
            case "/api/v1/chip/init":
                return post ? initChip(token, body) : notAllowed();
            case "/api/v1/chip/smartMode":
                return get ? chipValue(token, "smartMode") : notAllowed();
            case "/api/v1/chip/limitInfo":
                return get ? limitInfo(token) : notAllowed();
            case "/api/v1/chip/firmware":
                return get ? firmware(query, token) : notAllowed();
            case "/api/v1/chipLog/actions":
                return post ? keep(mActions, token, body, null) : notAllowed();
            case "/api/v1/chipLog/errors":
                return post ? keep(mErrors, token, body, null) : notAllowed();
            case "/api/v1/vehicle/settings/install/success":
                return post ? keep(mSuccessInstalls, token, body, "settingsId") : notAllowed();
            case "/api/v1/vehicle/settings/install/error":
                return post ? keep(mFailedInstalls, token, body, "settingsId") : notAllowed();
            default:
                break;
        }
        if (get && path.startsWith("/pics/")) {
            return picture(path.substring("/pics/".length()));
        }
        if (get && path.startsWith("/files/")) {
            return file(path.substring("/files/".length()));
        }
        Matcher matcher = FILE_PATH.matcher(path);
        if (get && matcher.matches()) {
            return chipFile(matcher.group(1), matcher.group(2), query, token);
        }
        return error(404, "request.errors.notFound");
    }

    // region catalogue

    /**
     * The entries whose field equals value (all when value is null), without the linking field,
     * which the app's models do not have.
     */
    private JsonObject items(JsonArray all, String field, String value) {
        JsonArray items = new JsonArray();
        for (JsonElement element : all) {
            JsonObject item = element.getAsJsonObject();
            if (value == null || value.equals(string(item, field))) {
                JsonObject copy = item.deepCopy();
                if (field != null) {
                    copy.remove(field);
                }
                items.add(copy);
            }
        }
        JsonObject list = new JsonObject();
        list.add("items", items);
        return list;
    }

    /**
     * One page of the filtered entries: limit items from offset; an absent limit or offset means
     * all of them or from the first.
     */
    private Reply page(JsonArray all, String field, String value, Map<String, String> query) {
        JsonArray items = items(all, field, value).getAsJsonArray("items");
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : items.size();
        if (offset < 0 || limit < 0) {
            return error(400, "request.errors.badRequest");
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < items.size() && i < (long) offset + limit; i++) {
            page.add(items.get(i));
        }
        JsonObject list = new JsonObject();
        list.add("items", page);
        return ok(list);
    }

    private Reply carById(String id) {
        JsonObject car = find("cars", "id", id);
        if (car == null) {
            return error(404, "vehicle.errors.notFound");
        }
        JsonObject copy = car.deepCopy();
        copy.remove("modelId");
        return ok(copy);
    }

    private Reply picture(String id) throws IOException {
        JsonObject photo = find("photos", "id", id);
        if (photo == null) {
            return error(404, "file.errors.notFound");
        }
        // A plain side view of a car in the photo's colour: body, cabin and two wheels.
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(string(photo, "color")));
        g.fillRoundRect(30, 80, 260, 55, 20, 20);
        g.fillRoundRect(90, 40, 130, 50, 30, 30);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(65, 115, 45, 45);
        g.fillOval(210, 115, 45, 45);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), null);
    }

    // endregion

    // region chip

    /**
     * The chip the request is for. A request with an authKey must carry that chip's own key as
     * well as its X-Auth-Token; one without is identified by X-Auth-Token alone.
     */
    private JsonObject chip(String authKey, String token) {
        JsonObject chip = authKey != null ? find("chips", "authKey", authKey) : find("chips", "authToken", token);
        return chip != null && string(chip, "authToken").equals(token) ? chip : null;
    }

    private Reply initChip(String token, String body) {
        JsonObject chip = chip(null, token);
        if (chip == null) {
            return error(403, "chip.errors.unknown");
        }
        JsonObject init = JsonParser.parseString(body).getAsJsonObject();
        init.addProperty("authToken", token);
        mChipInits.add(init);
        JsonObject result = new JsonObject();
        result.add("type", chip.get("type"));
        result.add("modification", chip.get("modification"));
        return ok(result);
    }

    private Reply chipValue(String token, String field) {
        JsonObject chip = chip(null, token);
        return chip == null ? error(403, "chip.errors.unknown") : ok(chip.get(field));
    }

    private Reply limitInfo(String token) {
        JsonObject chip = chip(null, token);
        return chip == null ? error(403, "chip.errors.unknown") : ok(new JsonPrimitive(installsLeft(chip)));
    }

    /**
     * The chip's install limit less the successful installs reported for it.
     */
    private int installsLeft(JsonObject chip) {
        int used = 0;
        for (JsonObject install : getSuccessInstalls()) {
            if (string(chip, "authToken").equals(string(install, "authToken"))) {
                used++;
            }
        }
        return Math.max(0, chip.get("installLimit").getAsInt() - used);
    }

    /**
     * Keeps a posted log or install report with the chip it came from; the result is its id. An
     * install must name known settings.
     */
    private Reply keep(List<JsonObject> list, String token, String body, String settingsField) {
        if (chip(null, token) == null) {
            return error(403, "chip.errors.unknown");
        }
        JsonObject record = JsonParser.parseString(body).getAsJsonObject();
        if (settingsField != null && find("settings", "id", string(record, settingsField)) == null) {
            return error(404, "vehicle.settings.errors.notFound");
        }
        long id = mNextId.getAndIncrement();
        record.addProperty("id", id);
        record.addProperty("authToken", token);
        list.add(record);
        return ok(new JsonPrimitive(id));
    }

    // endregion

    // region settings and files

    /**
     * The car's settings for the chip's type, with its brand, model and car, while the chip has
     * installs left.
     */
    private Reply settings(Map<String, String> query, String token) {
        JsonObject chip = chip(query.get("authKey"), token);
        if (chip == null) {
            return error(403, "chip.errors.unknown");
        }
        JsonObject car = find("cars", "id", query.get("vehicleId"));
        if (car == null) {
            return error(404, "vehicle.errors.notFound");
        }
        if (installsLeft(chip) == 0) {
            return error(200, LIMIT_REACHED);
        }
        JsonObject settings = settingsFor(string(car, "id"), null, string(chip, "type"));
        if (settings == null) {
            return error(404, "vehicle.settings.errors.notFound");
        }
        JsonObject result = settings.deepCopy();
        result.remove("vehicleId");
        result.remove("type");
        JsonObject model = find("models", "id", string(car, "modelId")).deepCopy();
        result.add("brand", find("brands", "id", string(model, "brandId")));
        model.remove("brandId");
        result.add("model", model);
        JsonObject vehicle = car.deepCopy();
        vehicle.remove("modelId");
        result.add("vehicle", vehicle);
        return ok(result);
    }

    /**
     * The settings entry for a car or a software file, for a chip type.
     */
    private JsonObject settingsFor(String vehicleId, String softwareId, String type) {
        for (JsonElement element : mData.getAsJsonArray("settings")) {
            JsonObject settings = element.getAsJsonObject();
            if (type.equals(string(settings, "type"))
                    && (vehicleId == null || vehicleId.equals(string(settings, "vehicleId")))
                    && (softwareId == null || softwareId.equals(string(settings, "softwareId")))) {
                return settings;
            }
        }
        return null;
    }

    /**
     * A known car without a custom-by-GAN entry does not allow the mode.
     */
    private Reply customByGan(Map<String, String> query, String token) {
        if (chip(query.get("authKey"), token) == null) {
            return error(403, "chip.errors.unknown");
        }
        String vehicleId = query.get("vehicleId");
        if (find("cars", "id", vehicleId) == null) {
            return error(404, "vehicle.errors.notFound");
        }
        JsonObject custom = find("customByGan", "vehicleId", vehicleId);
        JsonObject result = new JsonObject();
        result.addProperty("customByGanAllow", custom != null);
        if (custom != null) {
            result.add("customByGanModel", custom.get("customByGanModel"));
        }
        return ok(result);
    }

    /**
     * The firmware for the chip's type.
     */
    private Reply firmware(Map<String, String> query, String token) {
        JsonObject chip = chip(query.get("authKey"), token);
        if (chip == null) {
            return error(403, "chip.errors.unknown");
        }
        JsonObject firmware = find("firmware", "type", string(chip, "type"));
        if (firmware == null) {
            return error(404, "file.errors.notFound");
        }
        JsonObject result = new JsonObject();
        result.add("id", firmware.get("id"));
        result.add("title", firmware.get("title"));
        return ok(result);
    }

    /**
     * A firmware or software (car settings) file, only when it is for the chip's type.
     */
    private Reply chipFile(String kind, String id, Map<String, String> query, String token) {
        JsonObject chip = chip(query.get("authKey"), token);
        if (chip == null) {
            return error(403, "chip.errors.unknown");
        }
        String type = string(chip, "type");
        if ("firmware".equals(kind)) {
            JsonObject firmware = find("firmware", "id", id);
            return firmware != null && type.equals(string(firmware, "type"))
                    ? file(string(firmware, "file")) : error(404, "file.errors.notFound");
        }
        return settingsFor(null, id, type) != null ? file(id) : error(404, "file.errors.notFound");
    }

    /**
     * The file's bytes, named in Content-Disposition, where SelectCarPresenter reads the software
     * name.
     */
    private Reply file(String id) {
        JsonObject file = find("files", "id", id);
        if (file == null) {
            return error(404, "file.errors.notFound");
        }
        return new Reply(200, "application/octet-stream", Base64.getDecoder().decode(string(file, "base64")),
                string(file, "name"));
    }

    // endregion

    // region helpers

    private JsonObject find(String array, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement element : mData.getAsJsonArray(array)) {
            if (value.equals(string(element.getAsJsonObject(), field))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private Reply ok(JsonElement result) {
        JsonObject envelope = new JsonObject();
        envelope.add("result", result);
        envelope.add("errors", new JsonObject());
        return json(200, envelope);
    }

    private Reply error(int code, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject errors = new JsonObject();
        errors.add("ALL", messages);
        JsonObject envelope = new JsonObject();
        envelope.add("result", null);
        envelope.add("errors", errors);
        return json(code, envelope);
    }

    private Reply notAllowed() {
        return error(405, "request.errors.methodNotAllowed");
    }

    private Reply json(int code, JsonObject envelope) {
        return new Reply(code, "application/json; charset=utf-8",
                mGson.toJson(envelope).getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * An answer: status, content type, body and, for files, the file name.
     */
    private static class Reply {
        private final int mCode;
        private final String mContentType;
        private final byte[] mBody;
        private final String mFileName;

        Reply(int code, String contentType, byte[] body, String fileName) {
            mCode = code;
            mContentType = contentType;
            mBody = body;
            mFileName = fileName;
        }
    }

    // endregion

    /**
     * A request as the server got it, for tests to check what the app sent.
     */
    public static class RecordedRequest {
        private final String mMethod;
        private final String mPath;
        private final Map<String, String> mQuery;
        private final Headers mHeaders;
        private final String mBody;

        RecordedRequest(String method, String path, Map<String, String> query, Headers headers, String body) {
            mMethod = method;
            mPath = path;
            mQuery = query;
            mHeaders = headers;
            mBody = body;
        }

        public String getMethod() {
            return mMethod;
        }

        public String getPath() {
            return mPath;
        }

        public Map<String, String> getQuery() {
            return mQuery;
        }

        /**
         * Looked up case-insensitively, e.g. getFirst("X-Device-Token").
         */
        public Headers getHeaders() {
            return mHeaders;
        }

        public String getBody() {
            return mBody;
        }
    }
}
