// Stand-in for the portal, which cannot be had here: a small working server for the app's REST calls (see README).
package portal;

import bg.torlevo.telemetry.dom.LogState;
import bg.torlevo.telemetry.dom.RegistrationError;
import bg.torlevo.telemetry.dom.RegistrationResult;
import bg.torlevo.telemetry.dom.Session;
import bg.torlevo.telemetry.dom.TripLog;
import bg.torlevo.telemetry.dom.TripStop;
import bg.torlevo.telemetry.dom.User;
import bg.torlevo.telemetry.dom.UserProfile;
import bg.torlevo.telemetry.dom.UserUpdateError;
import bg.torlevo.telemetry.dom.UserUpdateResult;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the trip portal, which can't be had here: a small working server for the REST
 * calls of RestApi and Downloader, keeping its data in memory, on a loopback port.
 * Run it alone with: PortalStub PORT [BUNDLE_FOLDER].
 */
public class PortalStub {
    private final Gson gson = new Gson();
    private final File bundleDir;
    private final JsonObject data;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<Integer, TripLog> trips = new HashMap<>();
    private final Map<Integer, String> tripOwners = new HashMap<>();
    private final Map<String, Integer> activeTrips = new HashMap<>();
    private final Map<Integer, TripStop> tripStops = new HashMap<>();
    private int lastId = 0;
    private HttpServer server;

    public PortalStub(File bundleDir) {
        this.bundleDir = bundleDir;
        this.data = gson.fromJson(new InputStreamReader(resource("portal-data.json"), StandardCharsets.UTF_8), JsonObject.class);
    }

    public static void main(String[] args) throws IOException {
        File bundleDir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("bundles").toFile();
        PortalStub stub = new PortalStub(bundleDir);
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Portal stand-in at " + stub.getUrl() + ", bundles in " + bundleDir);
    }

    /** Starts on the given loopback port, 0 for any free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static InputStream resource(String name) {
        return PortalStub.class.getResourceAsStream(name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/")) {
                send(exchange, 200, null);
            } else if (method.equals("GET") && path.equals("/Content/img/pois.png")) {
                try (InputStream png = resource("pois.png")) {
                    answer(exchange, 200, "image/png", png.readAllBytes());
                }
            } else if (method.equals("POST") && path.equals("/v1/users")) {
                register(exchange, gson.fromJson(new String(body, StandardCharsets.UTF_8), User.class));
            } else if (method.equals("POST") && path.equals("/v1/auth")) {
                login(exchange, gson.fromJson(new String(body, StandardCharsets.UTF_8), User.class));
            } else if (method.equals("PUT") && path.equals("/v1/auth")) {
                User user = gson.fromJson(new String(body, StandardCharsets.UTF_8), User.class);
                send(exchange, users.containsKey(user.Username) ? 204 : 404, null);
            } else {
                String sessionId = sessionId(exchange);
                User user = sessionId == null ? null : sessions.get(sessionId);
                if (user == null) {
                    send(exchange, 401, null);
                } else {
                    handleSession(exchange, method, path, body, sessionId, user);
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, e.toString());
        }
    }

    private void handleSession(HttpExchange exchange, String method, String path, byte[] body,
                               String sessionId, User user) throws IOException {
        String json = new String(body, StandardCharsets.UTF_8);
        String route = method + " " + path.replaceAll("^/v1/trips/[1-9][0-9]*$", "/v1/trips/{id}");
        switch (route) {
            case "DELETE /v1/auth":
                sessions.remove(sessionId);
                send(exchange, 204, null);
                break;
            case "GET /v1/users/0":
                User copy = gson.fromJson(gson.toJson(user), User.class);
                copy.Password = null;
                send(exchange, 200, gson.toJson(copy));
                break;
            case "PUT /v1/users/0":
                updateUser(exchange, user, gson.fromJson(json, User.class));
                break;
            case "POST /v1/trips":
                TripLog trip = gson.fromJson(json, TripLog.class);
                trip.Id = ++lastId;
                trip.State = LogState.New.getValue();
                trips.put(trip.Id, trip);
                tripOwners.put(trip.Id, user.Username);
                activeTrips.put(user.Username, trip.Id);
                send(exchange, 200, gson.toJson(trip));
                break;
            case "GET /v1/trips/0":
                Integer activeId = activeTrips.get(user.Username);
                send(exchange, activeId == null ? 404 : 200, activeId == null ? null : gson.toJson(trips.get(activeId)));
                break;
            case "GET /v1/trips":
                List<TripLog> own = new ArrayList<>();
                for (Map.Entry<Integer, String> owner : tripOwners.entrySet()) {
                    if (owner.getValue().equals(user.Username)) {
                        own.add(trips.get(owner.getKey()));
                    }
                }
                send(exchange, 200, gson.toJson(own));
                break;
            case "PUT /v1/trips/{id}":
            case "DELETE /v1/trips/{id}":
                int id = Integer.parseInt(path.substring("/v1/trips/".length()));
                if (!user.Username.equals(tripOwners.get(id))) {
                    send(exchange, 404, null);
                } else if (method.equals("DELETE")) {
                    trips.remove(id);
                    tripOwners.remove(id);
                    activeTrips.remove(user.Username, id);
                    send(exchange, 204, null);
                } else {
                    editTrip(exchange, user, id, gson.fromJson(json, JsonObject.class));
                }
                break;
            case "GET /v1/vehicles":
                send(exchange, 200, gson.toJson(data.get("Vehicles")));
                break;
            case "GET /v1/tripstoptypes":
                send(exchange, 200, gson.toJson(data.get("TripStopTypes")));
                break;
            case "POST /v1/tripstops":
                TripStop stop = gson.fromJson(json, TripStop.class);
                stop.Id = ++lastId;
                tripStops.put(stop.Id, stop);
                send(exchange, 200, gson.toJson(stop));
                break;
            case "POST /v1/bundles":
                saveBundle(exchange, body);
                break;
            default:
                send(exchange, 404, null);
        }
    }

    private void register(HttpExchange exchange, User user) throws IOException {
        RegistrationResult result = new RegistrationResult();
        if (users.containsKey(user.Username)) {
            result.Success = false;
            result.Error = RegistrationError.EmailAlreadyExists.getValue();
            result.Message = "Username " + user.Username + " is taken.";
        } else {
            user.Id = ++lastId;
            user.Password = decode(user.Password);
            if (user.Profile == null) {
                user.Profile = new UserProfile();
            }
            users.put(user.Username, user);
            result.Success = true;
            result.Error = RegistrationError.None.getValue();
        }
        send(exchange, 200, gson.toJson(result));
    }

    private void login(HttpExchange exchange, User credentials) throws IOException {
        User user = users.get(decode(credentials.Username));
        if (user == null || !user.Password.equals(decode(credentials.Password))) {
            send(exchange, 401, null);
            return;
        }
        Session session = new Session();
        session.Id = UUID.randomUUID().toString();
        sessions.put(session.Id, user);
        send(exchange, 200, gson.toJson(session));
    }

    private void updateUser(HttpExchange exchange, User user, User update) throws IOException {
        UserUpdateResult result = new UserUpdateResult();
        if (!user.Password.equals(decode(update.Password))) {
            result.Success = false;
            result.Error = UserUpdateError.WrongPassword.getValue();
            result.Message = "Wrong password.";
        } else {
            user.Name = update.Name;
            String newPassword = decode(update.NewPassword);
            if (newPassword != null && !newPassword.isEmpty()) {
                user.Password = newPassword;
            }
            if (update.Profile != null) {
                user.Profile.FlickrUsername = update.Profile.FlickrUsername;
                user.Profile.MapStyle = update.Profile.MapStyle;
            }
            result.Success = true;
            result.Error = UserUpdateError.None.getValue();
        }
        send(exchange, 200, gson.toJson(result));
    }

    private void editTrip(HttpExchange exchange, User user, int id, JsonObject fields) throws IOException {
        JsonObject saved = gson.toJsonTree(trips.get(id)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!field.getKey().equals("Id")) {
                saved.add(field.getKey(), field.getValue());
            }
        }
        TripLog trip = gson.fromJson(saved, TripLog.class);
        trips.put(id, trip);
        if (trip.State == LogState.Closed.getValue()) {
            activeTrips.remove(user.Username, id);
        }
        send(exchange, 200, gson.toJson(trip));
    }

    /** Saves the "bundle" part of a multipart/form-data body under its file name. */
    private void saveBundle(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"bundle\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int nameStart = headers.indexOf("filename=\"") + "filename=\"".length();
            String fileName = new File(headers.substring(nameStart, headers.indexOf('"', nameStart))).getName();
            String content = part.substring(headerEnd + 4, part.length() - 2);
            bundleDir.mkdirs();
            Files.write(new File(bundleDir, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            send(exchange, 204, null);
            return;
        }
        send(exchange, 400, "No bundle field.");
    }

    /** The session id from Basic auth with the user "S", or null. */
    private static String sessionId(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.startsWith("S:") ? credentials.substring(2) : null;
    }

    /** RestApi sends some values as MIME Base64 ending with a newline. */
    private static String decode(String value) {
        return value == null ? null : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        answer(exchange, status, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        boolean empty = bytes == null || status == 204 || exchange.getRequestMethod().equals("HEAD");
        if (!empty) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
