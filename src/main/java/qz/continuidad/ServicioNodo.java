package qz.continuidad;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/** Status of the offline node, as Estado and Comprobar configuración show it. */
public final class ServicioNodo {

    /** A short title for the status line and a sentence on what to do. */
    public static final class Estado {
        public final String titulo;
        public final String detalle;

        /**
         * Package-private, so only this package builds an Estado.
         */
        Estado(String titulo, String detalle) {
            this.titulo = titulo;
            this.detalle = detalle;
        }
    }

    private ServicioNodo() { }

    /** Asks the server at nodo.url whether it recognises the node's user and key, when the node is set up. */
    public static Estado estado(Properties prefs) {
        if (!ConfiguracionNodo.activo(prefs)) {
            return new Estado("inactivo", "Este equipo no mantiene el nodo del offline.");
        }
        String url = prefs.getProperty("nodo.url", "");
        String usuario = prefs.getProperty("nodo.usuario", "");
        String clave = prefs.getProperty("nodo.clave", "");
        // Any empty field ends here, before any network call.
        if (url.isEmpty() || usuario.isEmpty() || clave.isEmpty()) {
            return new Estado("configuración incompleta", "Completa la dirección, el usuario y la clave del nodo en Configuración.");
        }
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            // Estado waits for this answer, so the node gets a few seconds at most.
            conexion.setConnectTimeout(3000);
            conexion.setReadTimeout(3000);
            String credencial = usuario + ":" + clave;
            // Basic credentials: "usuario:clave" as UTF-8 bytes, Base64-encoded.
            conexion.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credencial.getBytes(StandardCharsets.UTF_8)));
            // This sends the request; an unreachable host or a timeout throws IOException here.
            int codigo = conexion.getResponseCode();
            conexion.disconnect();
            // Any 2xx, such as 200 or 204, counts as listo.
            if (codigo / 100 == 2) {
                return new Estado("listo", "El servidor central reconoce este nodo.");
            }
            // Only 401 and 403 mean rejected credentials; other codes, such as 404 or 500, fall
            // through to no disponible.
            if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED || codigo == HttpURLConnection.HTTP_FORBIDDEN) {
                return new Estado("usuario o clave rechazados", "El servidor central no aceptó el usuario o la clave del nodo. Revísalos en Configuración.");
            }
        } catch (IOException | RuntimeException e) {
            // No connection, or an address that isn't HTTP: the node isn't available either way.
        }
        // Reached after any failure and after any code not handled above.
        return new Estado("no disponible", "Enciende el equipo que mantiene el nodo y espera a que Estado muestre que está listo. No intentes asignar otro nodo ni numerar manualmente.");
    }
}
