/*
 * Checks the get_token program end to end: each run starts it in a fresh JVM inside a temporary
 * folder holding a chosen .env, follows the authorization link it prints as a browser would, and
 * then inspects its output, token.json and .env. The child gets the test JVM's class path, hosts
 * file and trust store, and its error output is merged into the returned text so failures show in
 * assertion messages.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

// Rulează programul ca un utilizator, împotriva stand-in-urilor pornite de stubs/start.sh
public class GetTokenTest {
    static final String ENV = "ANAF_CLIENT_ID=aplicatie-test\nANAF_CLIENT_SECRET=secret-test\n"
            + "ANAF_REDIRECT_URI=http://localhost:8080/get_anaf_token.php\n"
            + "PKCS11_LIB_PATH=/usr/lib/softhsm/libsofthsm2.so\nPKCS11_PIN=1234\n";

    // Un proces nou în dosarul dir (provider-ul PKCS#11 trăiește cât procesul); linkul tipărit e deschis ca în browser
    static String run(Path dir, String env) throws Exception {
        Files.writeString(dir.resolve(".env"), env);
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", System.getProperty("java.class.path"), "get_token")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = program.inputReader()) {
            // Each line is checked before it is appended; the authorization-link line is requested
            // while the program is still running, following the 302 to the redirect address so the
            // code is recorded there.
            for (String line; (line = reader.readLine()) != null; output.append(line).append('\n')) {
                if (line.startsWith("https://logincert.anaf.ro/")) {
                    HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
                    browser.send(HttpRequest.newBuilder(URI.create(line)).build(), HttpResponse.BodyHandlers.discarding());
                }
            }
        }
        // readLine returns null once the output closes; waitFor then makes sure the process has
        // ended before the test reads token.json and .env.
        program.waitFor();
        return output.toString();
    }

    @Test
    public void savesTheNewTokenInTokenJsonAndEnv() throws Exception {
        Path dir = Files.createTempDirectory("get_token");
        String output = run(dir, "# comentariu\nANAF_ACCESS_TOKEN=vechi\n" + ENV);

        assertTrue(output, output.contains("SUCCES"));
        JSONObject token = new JSONObject(Files.readString(dir.resolve("token.json")));
        // Expected lines: the comment, the access-token line with the new value in its old place,
        // the five ENV lines, then the refresh token appended last, 8 in all; the ArrayList is
        // needed because List.of rejects add.
        List<String> expected = new ArrayList<>(List.of(("# comentariu\nANAF_ACCESS_TOKEN="
                + token.getString("access_token") + "\n" + ENV).split("\n")));
        expected.add("ANAF_REFRESH_TOKEN=" + token.getString("refresh_token"));
        assertEquals(expected, Files.readAllLines(dir.resolve(".env")));
    }

    @Test
    public void errorsWriteNothing() throws Exception {
        // Each pair is a .env content and text the output must show: missing client id, wrong
        // secret, wrong PIN.
        String[][] cases = {
            {ENV.replace("ANAF_CLIENT_ID=aplicatie-test\n", ""), "ANAF_CLIENT_ID"},
            {ENV.replace("secret-test", "alt-secret"), "invalid_client"},
            {ENV.replace("PKCS11_PIN=1234", "PKCS11_PIN=0000"), "load failed"},
        };
        for (String[] c : cases) {
            Path dir = Files.createTempDirectory("get_token");
            String output = run(dir, c[0]);

            assertTrue(output, output.contains(c[1]) && !output.contains("SUCCES"));
            // Exact string equality proves the .env was not rewritten at all, not even with
            // identical lines.
            assertEquals(c[0], Files.readString(dir.resolve(".env")));
            assertFalse(Files.exists(dir.resolve("token.json")));
        }
    }
}
