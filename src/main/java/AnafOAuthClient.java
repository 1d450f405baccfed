/*
 * Runs the OAuth 2.0 authorization-code flow against the ANAF login server, authenticating TLS
 * with a certificate held on a PKCS#11 token. The constructor registers a PKCS#11 provider, opens
 * the token as a key store unlocked by the PIN and builds an SSL context that presents that key.
 * Calls must come in order: the caller hands out the link from getAuthorizationLink, passes the
 * code sent to the redirect address to setCode, and only then calls getToken, which posts a form
 * to the token endpoint over that context and returns the raw response body.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnafOAuthClient {
    private static final String AUTHORIZE_URL = "https://logincert.anaf.ro/anaf-oauth2/v1/authorize";
    private static final String TOKEN_URL = "https://logincert.anaf.ro/anaf-oauth2/v1/token";

    private final String clientID;
    private final String clientSecret;
    private final String redirectURI;
    private final SSLContext sslContext;
    /**
     * The only mutable field: it stays null until setCode runs, and getToken sends whatever it
     * holds, so a getToken call before setCode makes encode fail.
     */
    private String code;

    public AnafOAuthClient(String clientID, String clientSecret, String redirectURI, String pkcs11Pin, String pkcs11LibPath)
            throws GeneralSecurityException, IOException {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.redirectURI = redirectURI;

        // Provider-ul PKCS#11 trebuie înregistrat, altfel TLS nu poate semna cu cheia de pe token
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=ANAF\nlibrary=" + pkcs11LibPath);
        Security.addProvider(provider);

        // Certificatul calificat de pe token, deblocat cu PIN-ul (dacă există)
        char[] pin = pkcs11Pin == null ? null : pkcs11Pin.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, pin);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pin);
        sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the JDK defaults, so the server certificate
        // is checked against the default trust store, which javax.net.ssl.trustStore overrides
        // when set.
        sslContext.init(kmf.getKeyManagers(), null, null);
    }

    public String getAuthorizationLink(String state) {
        return AUTHORIZE_URL + "?response_type=code"
                + "&client_id=" + encode(clientID)
                + "&redirect_uri=" + encode(redirectURI)
                + "&state=" + encode(state)
                + "&token_content_type=jwt";
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getToken() throws IOException {
        String body = "grant_type=authorization_code"
                + "&code=" + encode(code)
                + "&client_id=" + encode(clientID)
                + "&client_secret=" + encode(clientSecret)
                + "&redirect_uri=" + encode(redirectURI)
                + "&token_content_type=jwt";

        HttpsURLConnection con = (HttpsURLConnection) new URL(TOKEN_URL).openConnection();
        con.setSSLSocketFactory(sslContext.getSocketFactory()); // autentificare cu certificatul de pe token
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }

        // Răspunsul se întoarce așa cum a venit, și la eroare (main caută "error" în el); eroare fără corp: IOException
        int responseCode = con.getResponseCode();
        try (InputStream in = (responseCode >= 400 && con.getErrorStream() != null) ? con.getErrorStream() : con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            con.disconnect();
        }
    }

    /**
     * Form encoding, so "a b&c" becomes "a+b%26c"; every value in both the link and the token body
     * goes through here, so none may be null.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
