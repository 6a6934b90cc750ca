// Stand-in for the cloud management server (a server that commands other machines is not rebuilt: a plain
// in-memory stand-in). HTTP on 127.0.0.1: /client/api (signed, session or login requests, XML or JSON replies)
// and /client/console (a redirect to a VM thumbnail).
package com.pelvaro.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class CloudServerStub {

    private static final String UNABLE_TO_VERIFY = "unable to verify user credentials and/or request signature";
    private static final Logger logger = Logger.getLogger(CloudServerStub.class);

    private final int port;
    private final String ssoKey;
    private final CloudState state;
    private HttpServer server;

    public CloudServerStub(int port, String adminApiKey, String adminSecretKey, String ssoKey) {
        this.port = port;
        // The single sign-on key comes from this constructor, whereas the real management server
        // reads it from its security.singlesignon.key configuration entry; the tolerance is still
        // read from this stub's configuration records.
        this.ssoKey = ssoKey;
        this.state = new CloudState(adminApiKey, adminSecretKey);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/client/api")) {
                    api(ex);
                } else if (path.startsWith("/client/console")) {
                    console(ex);
                } else {
                    send(ex, 404, "text/plain", "not found", null);
                }
            }
        });
        server.start();
        logger.info("Stand-in cloud management server listening on 127.0.0.1:" + getPort());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void api(HttpExchange ex) throws IOException {
        Call c = new Call(params(ex));
        boolean json = "json".equalsIgnoreCase(c.get("response"));
        String root = (c.command == null ? "error" : c.command.toLowerCase()) + "response";
        int status = 200;
        StringBuilder sb = new StringBuilder(json ? "{\"" + root + "\":" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Every API request runs one at a time under the lock on the state, so commands never
        // overlap here as concurrent calls to the real server can.
        synchronized (state) {
            Node body;
            try {
                c.req("command");
                if ("login".equals(c.command)) {
                    verifyLogin(c);
                } else {
                    authenticate(c);
                }
                body = state.execute(c);
            } catch (ApiError e) {
                status = e.code;
                body = error(e);
            } catch (RuntimeException e) {
                logger.error("Stand-in cloud server failed on " + c.command, e);
                status = 530;
                body = error(new ApiError(530, String.valueOf(e), false));
            }
            if (json) {
                body.json(sb);
                sb.append('}');
            } else {
                body.xml(sb, root);
            }
        }
        send(ex, status, json ? "application/json; charset=UTF-8" : "text/xml; charset=UTF-8", sb.toString(), null);
    }

    /** cmd=thumbnail (with vm, w, h) redirects to the VM's thumbnail; any other cmd answers a page for the VM. */
    private void console(HttpExchange ex) throws IOException {
        Call c = new Call(params(ex));
        Node vm;
        try {
            synchronized (state) {
                authenticate(c);
                vm = state.find(c, "virtualmachine", c.req("vm"));
            }
        } catch (ApiError e) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            error(e).xml(sb, "consoleresponse");
            send(ex, e.code, "text/xml; charset=UTF-8", sb.toString(), null);
            return;
        }
        if ("thumbnail".equalsIgnoreCase(c.get("cmd"))) {
            send(ex, 302, null, null, "http://127.0.0.1:" + getPort() + "/thumbnails/" + vm.get("id") + ".png?w="
                    + c.num("w", 320) + "&h=" + c.num("h", 240));
        } else {
            // Any other console command gets a plain HTML page with the VM's name and state, not
            // the remote screen session the real console proxy opens.
            send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>Console of " + vm.get("name") + "</h1><p>"
                    + vm.get("state") + "</p></body></html>", null);
        }
    }

    /** A valid session key, or an apikey whose secret key signs the request. Sets the caller. */
    private void authenticate(Call c) {
        // A sessionkey parameter alone is accepted; the real server also requires the session
        // cookie it sets at login, and this stub never sets one.
        Node user = c.get("sessionkey") == null ? null : state.sessionUser(c.get("sessionkey"));
        if (user == null && c.get("apikey") != null && c.get("signature") != null) {
            user = state.userByApiKey(c.get("apikey"));
            // No expires parameter is enforced, so a correctly signed request never goes stale
            // here, unlike the real server with signature version 3.
            user = user != null && signed(c.pairs, user.get("secretkey"), c.get("signature"), null) ? user : null;
        }
        setCaller(c, user);
    }

    /**
     * A login carries username and password, or (single sign-on) username, domainid and timestamp signed with the
     * ssoKey.
     */
    private void verifyLogin(Call c) {
        Node user = state.loginUser(c.req("username"), c.get("domainid"), c.get("domain"));
        String signature = c.get("signature");
        if (c.get("password") != null) {
            user = user != null && c.get("password").equals(user.get("_password")) ? user : null;
        } else if (signature == null || c.get("timestamp") == null || !signed(c.pairs, ssoKey, signature,
                Arrays.asList("username", "domainid", "timestamp"))) {
            user = null;
        } else if (Math.abs(System.currentTimeMillis() - c.num("timestamp", 0))
                > state.config("security.singlesignon.tolerance.millis", 300000)) {
            throw new ApiError(401, "Expired timestamp in the single sign-on request", false);
        }
        setCaller(c, user);
    }

    /** The caller's user and account must exist and be enabled. */
    private void setCaller(Call c, Node user) {
        Node account = user == null ? null : state.all("account").get(user.get("accountid"));
        if (account == null || !"enabled".equals(account.get("state")) || !"enabled".equals(user.get("state"))) {
            throw new ApiError(401, UNABLE_TO_VERIFY, false);
        }
        c.user = user;
        c.account = account;
    }

    /**
     * HMAC-SHA1 with the secret over the parameters but the signature (only those named in {@code only}, when
     * given): values URL-encoded ('+' as %20), sorted by name, joined k=v with '&', lower-cased; Base64.
     */
    private static boolean signed(List<String[]> pairs, String secret, String signature, Collection<String> only) {
        if (secret == null) {
            return false;
        }
        List<String[]> l = new ArrayList<String[]>();
        for (String[] kv : pairs) {
            if (!"signature".equalsIgnoreCase(kv[0]) && (only == null || only.contains(kv[0].toLowerCase()))) {
                l.add(kv);
            }
        }
        Collections.sort(l, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return a[0].toLowerCase().compareTo(b[0].toLowerCase());
            }
        });
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] kv : l) {
                sb.append(sb.length() > 0 ? "&" : "").append(kv[0]).append('=')
                        .append(URLEncoder.encode(kv[1], "UTF-8").replace("+", "%20"));
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().toLowerCase()
                    .getBytes(StandardCharsets.UTF_8)));
            // A '+' sent unencoded arrives as a space.
            return expected.equals(signature) || expected.equals(signature.replace(' ', '+'));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query's parameters, then those of a form body. */
    private static List<String[]> params(HttpExchange ex) throws IOException {
        List<String[]> pairs = new ArrayList<String[]>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            body.write(b, 0, n);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + new String(body.toByteArray(), StandardCharsets.UTF_8))
                .split("&")) {
            int eq = part.indexOf('=');
            if (eq != 0 && !part.trim().isEmpty()) {
                pairs.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)),
                    eq < 0 ? "" : decode(part.substring(eq + 1))});
            }
        }
        return pairs;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Node error(ApiError e) {
        return new Node("error").set("errorcode", e.code).set("errortext", e.getMessage());
    }

    private static void send(HttpExchange ex, int status, String type, String body, String location)
            throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
