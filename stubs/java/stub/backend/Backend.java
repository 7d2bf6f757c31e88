// Stand-in replacement for the app's backend (in-memory, for local runs and tests): HTTP server and routing.
package stub.backend;

import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /qzy/{group}/{name}.html (GET or POST) and uploaded pictures at /qzy/upload/{n}.{ext};
 * 1.png is the default picture of users who have not uploaded one.
 */
public class Backend extends NanoHTTPD {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern API_PATH = Pattern.compile("/qzy/(\\w+/\\w+)\\.html");
    private static final Pattern UPLOAD_PATH = Pattern.compile("/qzy/upload/(\\d{1,9})\\.(\\w+)");

    private final Api api = new Api(cities(), resource("default.png"));

    public Backend(int port) {
        super(port);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        backend.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Backend listening on port " + backend.getListeningPort());
        Thread.currentThread().join();
    }

    private static List<String> cities() {
        List<String> out = new ArrayList<>();
        for (String line : new String(resource("cities.txt"), StandardCharsets.UTF_8).split("\\R")) {
            if (!line.isBlank()) out.add(line.strip());
        }
        return out;
    }

    private static byte[] resource(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the class path");
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Matcher upload = UPLOAD_PATH.matcher(uri);
        if (upload.matches()) {
            String ext = upload.group(2);
            byte[] image = api.image(Integer.parseInt(upload.group(1)), ext);
            if (image == null) return json(Response.Status.NOT_FOUND, Json.obj("Error", "图片不存在"));
            String type = "image/" + (ext.equals("jpg") ? "jpeg" : ext);
            return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(image), image.length);
        }
        Matcher route = API_PATH.matcher(uri);
        if (!route.matches()) return json(Response.Status.NOT_FOUND, Json.obj("Error", "接口不存在"));
        Map<String, String> files = new HashMap<>();
        byte[] pic = null;
        Map<String, String> fields = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST) session.parseBody(files);
            // NanoHTTPD deletes its temp files once the answer is sent: copy the upload now.
            if (files.containsKey("Pic")) pic = Files.readAllBytes(Paths.get(files.get("Pic")));
            // Text parts sent with a Content-Type (android-async-http does) land in files: read them back.
            for (Map.Entry<String, String> f : files.entrySet())
                if (!f.getKey().equals("Pic")) fields.put(f.getKey(), Files.readString(Paths.get(f.getValue()), StandardCharsets.UTF_8));
        } catch (IOException | ResponseException e) {
            return json(Response.Status.BAD_REQUEST, Json.obj("Error", "请求无法解析"));
        }
        Map<String, String> params = new HashMap<>();
        session.getParameters().forEach((k, v) -> params.put(k, v.isEmpty() || v.get(0) == null ? "" : v.get(0)));
        params.putAll(fields);
        String host = session.getHeaders().getOrDefault("host", "127.0.0.1:" + getListeningPort());
        Map<String, Object> answer = api.call(route.group(1), params, host, pic);
        if (answer == null) return json(Response.Status.NOT_FOUND, Json.obj("Error", "接口不存在"));
        return json(Response.Status.OK, answer);
    }

    private static Response json(Response.Status status, Map<String, Object> body) {
        return newFixedLengthResponse(status, JSON, Json.write(body));
    }
}
