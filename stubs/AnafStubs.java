// STAND-IN pentru rulări și teste locale, doar JDK: serverul OAuth ANAF (logincert.anaf.ro, HTTPS pe 443) cu o aplicație
// înregistrată, și serverul de redirect al utilizatorului (scripturile PHP, HTTP pe portul din redirect_uri).
// Pornire (vezi start.sh): java stubs/AnafStubs.java <client_id> <client_secret> <redirect_uri> <keystore.p12> <parolă>
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class AnafStubs {
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> issuedCodes = new ConcurrentHashMap<>(); // cod -> client_id redirect_uri
    static final Map<String, String> codesByState = new ConcurrentHashMap<>(); // serverul de redirect

    public static void main(String[] args) throws Exception {
        String clientId = args[0], clientSecret = args[1], redirectUri = args[2];
        char[] password = args[4].toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(args[3]), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer anaf = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        anaf.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        // This stub issues a code at once, with no sign-in and no certificate check; the ANAF
        // server first has the user authenticate with a certificate in the browser.
        anaf.createContext("/anaf-oauth2/v1/authorize", ex -> {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if (!clientId.equals(q.get("client_id")) || !redirectUri.equals(q.get("redirect_uri"))) {
                send(ex, 400, error("invalid_client", "redirect_uri necunoscut"));
                return;
            }
            String code = randomValue();
            issuedCodes.put(code, clientId + " " + redirectUri);
            ex.getResponseHeaders().add("Location", redirectUri + "?code=" + code
                    + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
            send(ex, 302, "");
        });
        anaf.createContext("/anaf-oauth2/v1/token", ex -> {
            Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                ((HttpsExchange) ex).getSSLSession().getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                send(ex, 401, error("invalid_client", "fără certificat"));
                return;
            }
            if (!"authorization_code".equals(f.get("grant_type"))) {
                send(ex, 400, error("unsupported_grant_type", "grant_type necunoscut"));
            } else if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) {
                send(ex, 401, error("invalid_client", "client_secret greșit"));
            } else if (!(clientId + " " + f.get("redirect_uri")).equals(issuedCodes.remove(f.getOrDefault("code", "")))) {
                send(ex, 400, error("invalid_grant", "cod invalid"));
            } else {
                // Ignores token_content_type and returns random opaque strings, whereas ANAF
                // returns JWT tokens when jwt is requested.
                send(ex, 200, "{\"access_token\":\"" + randomValue() + "\",\"refresh_token\":\"" + randomValue()
                        + "\",\"token_type\":\"Bearer\",\"expires_in\":7776000}");
            }
        });

        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(redirectUri).getPort()), 0);
        redirect.createContext("/get_anaf_token.php", ex -> {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            codesByState.put(q.getOrDefault("state", ""), q.getOrDefault("code", ""));
            send(ex, 200, "Cod primit.");
        });
        redirect.createContext("/get_anaf_code_by_state.php", ex -> {
            String code = codesByState.get(parse(ex.getRequestURI().getRawQuery()).getOrDefault("state", ""));
            send(ex, 200, code == null ? "{\"code\":null}" : "{\"code\":\"" + code + "\"}");
        });
        anaf.start();
        redirect.start();
    }

    static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static String error(String error, String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}";
    }

    static String randomValue() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
