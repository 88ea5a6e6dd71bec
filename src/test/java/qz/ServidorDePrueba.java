/*
 * Starts stubs/ServidorCentral.java in a child JVM, takes its address from the first line it
 * prints, and lets tests queue a job with a POST to /lila, take one back with the right token, and
 * stop the process. The token and node credentials passed at start are the only ones the server
 * accepts afterwards.
 */
package qz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Runs stubs/ServidorCentral.java as its own process, on a port that the system picks. */
public final class ServidorDePrueba {

    public static final String TOKEN = "token-de-prueba";
    public static final String USUARIO_NODO = "nodo-de-prueba";
    public static final String CLAVE_NODO = "clave-de-prueba";

    private final Process proceso;
    private final String direccion;

    public ServidorDePrueba() throws IOException {
        // Port 0 lets the system pick a free port. Error output is merged into standard output, so
        // only one stream needs reading.
        proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidorCentral.java", "0",
                TOKEN, USUARIO_NODO, CLAVE_NODO).redirectErrorStream(true).start();
        String linea = new BufferedReader(new InputStreamReader(proceso.getInputStream())).readLine();
        direccion = linea.substring(linea.lastIndexOf(' ') + 1);
    }

    public String url(String ruta) {
        return direccion + ruta;
    }

    public void encolar(String trabajo) throws IOException {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url("/lila")).openConnection();
        conexion.setDoOutput(true);
        try (OutputStream cuerpo = conexion.getOutputStream()) {
            cuerpo.write(trabajo.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits until the server has queued the
        // body.
        conexion.getResponseCode();
    }

    /** Takes the oldest queued job with the right credential. */
    public String tomar() throws IOException {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url("/lila")).openConnection();
        // The user part is left empty because the server compares only the password after the
        // colon with TOKEN.
        conexion.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((":" + TOKEN).getBytes(StandardCharsets.UTF_8)));
        return new String(conexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public void detener() throws InterruptedException {
        proceso.destroy();
        proceso.waitFor();
    }
}
