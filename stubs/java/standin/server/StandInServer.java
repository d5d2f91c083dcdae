/*
 * Stand-in for the app's server (Settings.getServerURL(), http://localhost:8089): a small working
 * HTTP server on this machine only. It pairs devices and checks their OTP on every business request
 * (DeviceRegistry), verifies products against the data file stubs/server/products.json, serves the
 * product images of stubs/server/images/, and answers and keeps reports, feedback and statistics.
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.server.StandInServer
 * -Dexec.classpathScope=compile [-Dexec.args="<port> <data file>"]; tests: new StandInServer(port,
 * dataFile).start() ... stop().
 */
package standin.server;

import com.belnovik.ssavp.sclib.net.protocol.api.AuthenticationApi;
import com.belnovik.ssavp.sclib.net.protocol.api.ProductApiParams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NanoHTTPD writes response header names as given (X-AUTH-OTP, X-AUTH-NEXT-ACTION, Retry-After,
 * the case the app looks them up in); request header names come lowercased. One request is served
 * at a time. Refused authentication answers 401 with X-AUTH-NEXT-ACTION; every authenticated
 * business request, whatever its status (200, 404, 429), carries the next X-AUTH-OTP.
 */
public class StandInServer extends NanoHTTPD {

    public static final int DEFAULT_PORT = 8089;
    public static final File DEFAULT_DATA_FILE = new File("stubs/server/products.json");

    private static final String HEADER_DEVICE_ID = "x-auth-device-id";
    private static final String HEADER_OTP = "x-auth-otp";
    private static final String HEADER_SYNC_TOKEN = "x-auth-sync-token";
    private static final String RESPONSE_HEADER_OTP = "X-AUTH-OTP";
    private static final String MIME_JSON = "application/json; charset=utf-8";

    private final DeviceRegistry registry = new DeviceRegistry();
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Map<String, Integer> checks = new HashMap<>();
    private final Map<String, String> verdicts = new HashMap<>();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final File imagesDir;
    private final int requestsPerMinute;
    private final int checksPerProduct;
    private int lastVerificationId;
    private int lastIncident;

    /**
     * Listens on localhost:port once started (start(), inherited: daemon threads). The data file
     * holds {"allowance":{"requestsPerMinute","checksPerProduct"},"products":[{"hrc","productId",
     * "skuId","description","barcode","producer","image","activationStatus","activationDate",
     * "authenticity"}]}; images are read from the folder "images" next to it.
     */
    public StandInServer(int port, File dataFile) throws IOException, JSONException {
        super("localhost", port);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONObject allowance = data.getJSONObject("allowance");
        requestsPerMinute = allowance.getInt("requestsPerMinute");
        checksPerProduct = allowance.getInt("checksPerProduct");
        JSONArray list = data.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            JSONObject product = list.getJSONObject(i);
            products.put(product.getString("hrc").toLowerCase(Locale.ROOT), product);
        }
        imagesDir = new File(dataFile.getParentFile(), "images");
    }

    /**
     * Arguments: [port [data file]]; defaults 8089 and stubs/server/products.json. Runs until the
     * process ends.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataFile = args.length > 1 ? new File(args[1]) : DEFAULT_DATA_FILE;
        StandInServer server = new StandInServer(port, dataFile);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Stand-in server on http://localhost:" + server.getListeningPort() + ", data " + dataFile);
    }

    /**
     * The JSON bodies received on "/reporting/", "/feedback/" or "/statistics/", oldest first.
     */
    public synchronized List<JSONObject> getReceived(String path) {
        List<JSONObject> bodies = received.get(path);
        return bodies == null ? new ArrayList<JSONObject>() : new ArrayList<>(bodies);
    }

    /**
     * The licence data (confirm's form field "nonce") a paired device sent, as sent; null for an
     * unknown device.
     */
    public synchronized String getLicence(String deviceID) {
        return registry.licence(deviceID);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Response response;
        try {
            byte[] body = session.getMethod() == Method.POST ? readBody(session) : new byte[0];
            response = route(session.getUri(), session.getHeaders(), body);
        } catch (DeviceRegistry.Refused e) {
            System.out.println("refused: " + e.getMessage());
            response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "");
            response.addHeader(AuthenticationApi.HEADER_X_AUTH_NEXT_ACTION, String.valueOf(e.nextAction));
        } catch (Exception e) {
            e.printStackTrace();
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
        System.out.println(session.getMethod() + " " + session.getUri() + " -> " + response.getStatus().getRequestStatus());
        return response;
    }

    private Response route(String uri, Map<String, String> headers, byte[] body) throws Exception {
        Map<String, String> form;
        switch (uri) {
            case "/srp/auth/init":
                form = form(body);
                return json(registry.init(form.get("token"), form.get("footprint")));
            case "/srp/auth/confirm":
                form = form(body);
                return json(registry.confirm(form.get("sessionID"), form.get("nonce")));
            case "/srp/auth/finish":
                form = form(body);
                return json(registry.finish(form.get("sessionID"), form.get("b"), form.get("m1")));
            case "/srp/auth/sync":
                Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
                response.addHeader(RESPONSE_HEADER_OTP, registry.sync(headers.get(HEADER_DEVICE_ID), headers.get(HEADER_SYNC_TOKEN)));
                return response;
            case "/product/":
            case "/product/history":
            case "/reporting/":
            case "/feedback/":
            case "/statistics/":
                return authenticated(uri, headers, body);
            default:
                if (uri.startsWith("/images/")) {
                    return image(uri.substring("/images/".length()));
                }
                return notFound();
        }
    }

    /**
     * OTP check and roll, then the device's allowance, then the request itself.
     */
    private Response authenticated(String uri, Map<String, String> headers, byte[] body) throws Exception {
        String deviceID = headers.get(HEADER_DEVICE_ID);
        String nextOtp = registry.authenticate(deviceID, headers.get(HEADER_OTP));
        Response response;
        int retryAfter = registry.retryAfter(deviceID, requestsPerMinute);
        if (retryAfter > 0) {
            response = newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, MIME_PLAINTEXT, "");
            response.addHeader(AuthenticationApi.HEADER_RETRY_AFTER, String.valueOf(retryAfter));
        } else {
            response = business(uri, headers, body);
        }
        response.addHeader(RESPONSE_HEADER_OTP, nextOtp);
        return response;
    }

    private Response business(String uri, Map<String, String> headers, byte[] body) throws Exception {
        String host = headers.get("host");
        switch (uri) {
            case "/product/":
                // JSON {"verificationRequest":{"productId": hrc, ...}} or the form field "hrc".
                String hrc;
                String contentType = headers.get("content-type");
                if (contentType != null && contentType.contains("json")) {
                    hrc = new JSONObject(new String(body, StandardCharsets.UTF_8))
                            .getJSONObject(ProductApiParams.ProductInformation.PRODUCT_VERIFICATION.toString())
                            .getString(ProductApiParams.ProductInformation.PRODUCT_ID.toString());
                } else {
                    hrc = form(body).get(ProductApiParams.ProductInformation.HRC.toString());
                }
                return verify(hrc, host);
            case "/product/history":
                Map<String, String> form = form(body);
                return history(form.get(ProductApiParams.ProductInformation.HRC.toString()),
                        form.get(ProductApiParams.ProductInformation.VERIFICATION_ID.toString()), host);
            case "/reporting/":
                store(uri, body);
                lastIncident++;
                return json(new JSONObject().put("reportingResponse", new JSONObject()
                        .put("incidentNumber", String.format(Locale.ROOT, "INC-%06d", lastIncident))
                        .put("message", "Report received")));
            default:
                store(uri, body);
                return json(new JSONObject());
        }
    }

    /**
     * A check of the product: its record's verdict, or TOO_FREQUENT once it has been checked more
     * than checksPerProduct times; 404 for an unknown code.
     */
    private Response verify(String hrc, String host) throws JSONException {
        String key = hrc.toLowerCase(Locale.ROOT);
        JSONObject product = products.get(key);
        if (product == null) {
            return notFound();
        }
        int count = checks.containsKey(key) ? checks.get(key) + 1 : 1;
        checks.put(key, count);
        String authenticity = count > checksPerProduct ? "TOO_FREQUENT" : product.getString("authenticity");
        String verificationId = String.valueOf(++lastVerificationId);
        verdicts.put(key + " " + verificationId, authenticity);
        return json(productVerification(product, verificationId, authenticity, host));
    }

    /**
     * A history entry shown again: the verdict given then (the record's if the id is unknown); not
     * counted as a check.
     */
    private Response history(String hrc, String verificationId, String host) throws JSONException {
        String key = hrc.toLowerCase(Locale.ROOT);
        JSONObject product = products.get(key);
        if (product == null) {
            return notFound();
        }
        String authenticity = verdicts.get(key + " " + verificationId);
        if (authenticity == null) {
            authenticity = product.getString("authenticity");
        }
        return json(productVerification(product, verificationId, authenticity, host));
    }

    /**
     * The answer ProductInformation.fromJsonObject reads; imageUrl is absolute, on the host the
     * request came to, because the app fetches it as given.
     */
    private JSONObject productVerification(JSONObject product, String verificationId, String authenticity, String host) throws JSONException {
        return new JSONObject().put("productVerification", new JSONObject()
                .put("verificationId", verificationId)
                .put("product", new JSONObject()
                        .put("productId", product.getString("productId"))
                        .put("skuId", product.getString("skuId"))
                        .put("hrcSerial", product.getString("hrc"))
                        .put("activationStatus", product.getString("activationStatus"))
                        .put("activationDate", product.getString("activationDate"))
                        .put("sku", new JSONObject()
                                .put("description", product.getString("description"))
                                .put("imageUrl", "http://" + host + "/images/" + product.getString("image"))
                                .put("barcode", product.getString("barcode")))
                        .put("subsystem", new JSONObject()
                                .put("site", new JSONObject().put("description", product.getString("producer")))))
                .put("materialResult", new JSONObject().put("authenticity", authenticity)));
    }

    /**
     * Only the images the products name are served.
     */
    private Response image(String name) throws IOException, JSONException {
        for (JSONObject product : products.values()) {
            if (product.getString("image").equals(name)) {
                byte[] png = Files.readAllBytes(new File(imagesDir, name).toPath());
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            }
        }
        return notFound();
    }

    private void store(String path, byte[] body) throws JSONException {
        List<JSONObject> bodies = received.get(path);
        if (bodies == null) {
            bodies = new ArrayList<>();
            received.put(path, bodies);
        }
        bodies.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
    }

    private static Response json(JSONObject answer) {
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, answer.toString());
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    /**
     * Read here rather than through parseBody, which decodes bodies without a charset as ASCII.
     */
    private static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(session.getInputStream()).readFully(body);
        return body;
    }

    /**
     * application/x-www-form-urlencoded, UTF-8.
     */
    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
