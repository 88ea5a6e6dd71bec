package qz.continuidad;

import java.util.Properties;

public final class ConfiguracionNodo {

    private ConfiguracionNodo() { }

    /** Whether this machine keeps the offline node: "nodo.activo" saved as true. */
    public static boolean activo(Properties prefs) {
        // Missing, empty or anything but "true" (case ignored) reads as false.
        return Boolean.parseBoolean(prefs.getProperty("nodo.activo"));
    }
}
