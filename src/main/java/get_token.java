/*
 * Runs a one-shot OAuth authorization-code login from the command line. It reads settings from
 * .env, opens the browser at the client's authorization link for a random state, then polls a
 * companion server endpoint for the code stored under that state. Once a code arrives it is handed
 * to the client and a token response is fetched; on success that response is written to token.json
 * and its access and refresh tokens are merged into .env. The same state value must reach both
 * getAuthorizationLink and pollForCode, since it is the only key linking the browser redirect to
 * the polling requests.
 */
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class get_token {
    public static void main(String[] args) throws InterruptedException {
        try {
            Properties properties = new Properties();
            // Properties.load keeps surrounding quotes as part of the value, which is why every
            // key is read back through getCleanProperty.
            try (InputStream envStream = Files.newInputStream(Paths.get(".env"))) {
                properties.load(envStream);
            }

            String clientID = getCleanProperty(properties, "ANAF_CLIENT_ID");
            String clientSecret = getCleanProperty(properties, "ANAF_CLIENT_SECRET");
            String redirectURI = getCleanProperty(properties, "ANAF_REDIRECT_URI");
            
            String pkcs11LibPath = getCleanProperty(properties, "PKCS11_LIB_PATH");
            String pkcs11Pin = getCleanProperty(properties, "PKCS11_PIN");


            // PKCS11_PIN is not part of this check, so a missing PIN is passed to the client as
            // null.
            if (clientID == null || clientSecret == null || redirectURI == null || pkcs11LibPath == null) {
                System.err.println("Eroare: Una sau mai multe proprietăți necesare (ANAF_CLIENT_ID, ANAF_CLIENT_SECRET, ANAF_REDIRECT_URI, PKCS11_LIB_PATH) lipsesc din fișierul .env.");
                return;
            }

            AnafOAuthClient client = new AnafOAuthClient(clientID, clientSecret, redirectURI, pkcs11Pin, pkcs11LibPath);
            String state = generateSecureState();
            String authLink = client.getAuthorizationLink(state);

            System.out.println("Se deschide browser-ul pentru autorizare...");
            // browse throws when the platform has no desktop or browser support; the catch then
            // prints the link for manual use instead of stopping.
            try {
                Desktop.getDesktop().browse(new URI(authLink));
            } catch (Exception e) {
                System.err.println("Nu s-a putut deschide browser-ul automat. Vă rugăm deschideți manual următorul link:");
                System.err.println(authLink);
            }

            System.out.println("\nVă rugăm finalizați autentificarea în browser.");
            System.out.println("Aplicația va aștepta codul de autorizare de la serverul dumneavoastră.");
            
            String authCode = null;
            long startTime = System.currentTimeMillis();
            // With the 5-second sleep below, this allows roughly twelve polls before giving up.
            long timeoutMillis = TimeUnit.MINUTES.toMillis(1); // 1 minut timeout

            // The polling endpoint is found by swapping the script name in the redirect URI; if
            // that name is absent, the URI is unchanged and the redirect URI itself is polled.
            String pollingUrl = redirectURI.replace("get_anaf_token.php", "get_anaf_code_by_state.php");

            int dots = 0;
            // The timeout is checked only before each poll, so a poll started just under the
            // minute, plus its sleep, can run past it.
            while (authCode == null && (System.currentTimeMillis() - startTime) < timeoutMillis) {
            	// The carriage return redraws the same console line, dots % 4 cycles through 0 to
            	// 3 dots, and the trailing spaces blank out dots left from a longer frame.
            	System.out.print("\rAșteptare cod" + ".".repeat(dots % 4) + "   ");
            	dots++;
            	try {
            		// A network failure is treated like "no code yet", so a server that is briefly
            		// unreachable only costs one polling round.
            		authCode = pollForCode(pollingUrl, state);
            	} catch (IOException e) {
            		// Ignoră eroarea și reîncearcă la următoarea verificare
            	}
            	if (authCode == null) {
            		Thread.sleep(5000); // Așteaptă 5 secunde între verificări
            	}
            }
           
            if (authCode == null) {
                System.out.println(); // Linie nouă pentru a nu suprascrie punctele
                System.err.println("EROARE: Timpul de așteptare pentru codul de autorizare a expirat (1 minute).");
                System.err.println("Asigurați-vă că ați finalizat autentificarea în browser și că scriptul PHP salvează codul în baza de date.");
                return;
            }
            
            System.out.println("Cod de autorizare obținut: " + authCode);

            if (authCode == null) {
                System.err.println("EROARE: Nu s-a putut extrage codul de autorizare din răspunsul ANAF.");
                return;
            }

            System.out.println("Cod de autorizare extras cu succes: " + authCode);
            
            // setCode must come before getToken, because the token request uses the code set here.
            client.setCode(authCode);
            
            System.out.println("\nSe încearcă obținerea token-ului de la ANAF...");
            String jsonResponse = client.getToken();
            
            // Success is judged by the absence of the quoted key "error" anywhere in the body,
            // without parsing it.
            if(jsonResponse.contains("\"error\"")) {
                System.err.println("\nEROARE la obținerea token-ului. Răspuns de la ANAF:");
                System.err.println(jsonResponse);
            } else {
                System.out.println("\nSUCCES! Token obținut:");
                System.out.println(jsonResponse);

                // Salvarea token-ului în fișierul token.json
                String outputFile = "token.json";
                try {
                    // writeString creates token.json or replaces its whole contents.
                    Files.writeString(Paths.get(outputFile), jsonResponse);
                    System.out.println("\nToken-ul a fost salvat cu succes în fișierul: " + outputFile);
                } catch (IOException e) {
                    System.err.println("\nEROARE la salvarea token-ului în fișierul JSON: " + e.getMessage());
                }

                // Salvarea token-ului în fișierul .env
                try {
                    // getString throws if either token key is missing; the catch reports it, while
                    // token.json has already been written above.
                    JSONObject jsonTokens = new JSONObject(jsonResponse);
                    updateEnvFile(jsonTokens.getString("access_token"), jsonTokens.getString("refresh_token"));
                    System.out.println("Token-ul a fost actualizat cu succes și în fișierul: .env");
                } catch (Exception e) {
                    System.err.println("\nEROARE la salvarea token-ului în fișierul .env: " + e.getMessage());
                }
            }

        } catch (IOException e) {
            System.err.println("Eroare de I/O (ex: fișierul .env nu a fost găsit): " + e.getMessage());
        } catch (GeneralSecurityException e) {
            System.err.println("Eroare de securitate (PIN greșit, certificat invalid, etc.): " + e.getMessage());
        } catch (Exception e) {
            System.err.println("O eroare neașteptată a apărut: " + e.getMessage());
        }
    }

    /**
     * Trims, then removes at most one leading and one trailing double quote, so  "abc"  becomes
     * abc while quotes inside the value stay; a missing key stays null for the caller's check.
     */
    private static String getCleanProperty(Properties props, String key) {
        String property = props.getProperty(key);
        if (property != null) {
            return property.trim().replaceAll("^\"|\"$", "");
        }
        return null;
    }

    private static String pollForCode(String urlString, String state) throws IOException {
        // The state is base64url text, so URL-encoding leaves it unchanged, but it keeps the query
        // valid for any other value.
        URL url = new URL(urlString + "?state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Safari/537.36");
        con.setRequestProperty("Accept", "application/json");

        int responseCode = con.getResponseCode();
        // For 4xx and 5xx statuses the body comes from the error stream, which can be null when
        // the server sent none.
        InputStream isToUse = (responseCode >= 400) ? con.getErrorStream() : con.getInputStream();

        if (isToUse == null) {
            return null;
        }

        try (BufferedReader in = new BufferedReader(new InputStreamReader(isToUse, StandardCharsets.UTF_8))) {
            String responseBody = in.lines().collect(Collectors.joining("\n"));

            // Only a 200 response whose JSON has a non-null "code" yields a value; any other
            // status, a non-JSON body or a missing code returns null so the caller keeps polling.
            if (responseCode == 200) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("code") && !json.isNull("code")) {
                        return json.getString("code");
                    }
                } catch (JSONException e) {
                    // Ignoră eroarea dacă răspunsul nu este un JSON valid
                }
            }
            return null; // Codul nu este disponibil încă sau a apărut o eroare
        } finally {
            // disconnect runs after the reader closes, on both the return and exception paths.
            con.disconnect();
        }
    }

    /**
     * 32 random bytes encode to 43 base64url characters without padding (256 bits / 6 bits per
     * character, rounded up), all URL-safe.
     */
    private static String generateSecureState() {
        SecureRandom sr = new SecureRandom();
        byte[] stateBytes = new byte[32];
        sr.nextBytes(stateBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);
    }
    
    /**
     * Rebuilds .env line by line, keeping other lines in order; each line whose trimmed text
     * starts with a token key is replaced, losing its leading whitespace, so duplicate entries are
     * all overwritten.
     */
    private static void updateEnvFile(String accessToken, String refreshToken) throws IOException {
        String envFilePath = ".env";
        List<String> lines = new ArrayList<>();
        boolean accessTokenFound = false;
        boolean refreshTokenFound = false;

        if (Files.exists(Paths.get(envFilePath))) {
            for (String line : Files.readAllLines(Paths.get(envFilePath), StandardCharsets.UTF_8)) {
                if (line.trim().startsWith("ANAF_ACCESS_TOKEN=")) {
                    lines.add("ANAF_ACCESS_TOKEN=" + accessToken);
                    accessTokenFound = true;
                } else if (line.trim().startsWith("ANAF_REFRESH_TOKEN=")) {
                    lines.add("ANAF_REFRESH_TOKEN=" + refreshToken);
                    refreshTokenFound = true;
                } else {
                    lines.add(line);
                }
            }
        }

        // Keys that were never found, including when .env does not exist, are appended at the end.
        if (!accessTokenFound) {
            lines.add("ANAF_ACCESS_TOKEN=" + accessToken);
        }
        if (!refreshTokenFound) {
            lines.add("ANAF_REFRESH_TOKEN=" + refreshToken);
        }

        // Files.write creates the file or truncates it before writing, so the whole .env is
        // replaced by the rebuilt list.
        Files.write(Paths.get(envFilePath), lines, StandardCharsets.UTF_8);
    }
}
