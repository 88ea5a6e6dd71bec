package qz.lila;

import java.util.Properties;

/** Central printing settings as they were read; an empty stored value reads as null. */
public final class ConfiguracionLila {

    private final String url;
    private final String token;
    private final String equipoId;
    private final String impresora;
    private final int intervaloS;

    /**
     * Reads the values once; later changes to prefs don't reach this object, so call leer() again
     * after saving.
     */
    private ConfiguracionLila(Properties prefs) {
        url = valor(prefs, "lila.url");
        token = valor(prefs, "lila.token");
        equipoId = valor(prefs, "lila.equipo_id");
        impresora = valor(prefs, "lila.impresora");
        String intervalo = valor(prefs, "lila.intervalo_s");
        // Defaults to 15 seconds when missing or empty; any other text must parse as an int, or
        // leer() throws NumberFormatException.
        intervaloS = intervalo == null ? 15 : Integer.parseInt(intervalo);
    }

    public static ConfiguracionLila leer(Properties prefs) {
        return new ConfiguracionLila(prefs);
    }

    /** Central printing is active when an address is stored; unticking the box saves it empty. */
    public boolean activa() {
        return url != null;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public String getEquipoId() {
        return equipoId;
    }

    /** The printer's name, or null for the system default printer. */
    public String getImpresora() {
        return impresora;
    }

    public int getIntervaloS() {
        return intervaloS;
    }

    /**
     * Missing and empty both give null, so the getters never return an empty string.
     */
    private static String valor(Properties prefs, String clave) {
        String valor = prefs.getProperty(clave, "");
        return valor.isEmpty() ? null : valor;
    }
}
