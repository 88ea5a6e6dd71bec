package qz.lila;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import qz.common.PropertyHelper;
import qz.printer.PrintServiceMatcher;
import qz.printer.info.NativePrinter;

/**
 * Collector for central printing: fetches the print jobs that the central server holds for this
 * machine and prints each one, as it came, on the chosen printer.
 */
public final class RecolectorLila {

    private static final String DETENIDO = "el recolector no está en marcha";

    /**
     * Changed only under the class lock; estado is volatile because estadoActual reads it without
     * the lock.
     */
    private static ScheduledExecutorService ejecutor;
    private static volatile String estado = DETENIDO;

    private RecolectorLila() { }

    /**
     * Stops the collector that runs, if any, and starts it anew from the settings as they stand
     * when central printing is active: it polls at once and then every getIntervaloS() seconds.
     */
    public static synchronized void arrancar(PropertyHelper prefs) {
        // shutdownNow interrupts a poll under way; the isShutdown check below drops that poll's
        // line.
        if (ejecutor != null) ejecutor.shutdownNow();
        ejecutor = null;
        estado = DETENIDO;
        ConfiguracionLila config = ConfiguracionLila.leer(prefs);
        // When inactive the collector stays stopped and the line says so.
        if (!config.activa()) return;
        if (config.getEquipoId() == null) {
            // The service user of this machine is generated once and kept with the settings.
            prefs.setProperty("lila.equipo_id", UUID.randomUUID().toString());
            prefs.save();
            // Read again so that the polls' copy carries the new id.
            config = ConfiguracionLila.leer(prefs);
        }
        ConfiguracionLila activa = config;
        estado = "esperando la primera consulta";
        ScheduledExecutorService propio = Executors.newSingleThreadScheduledExecutor(tarea -> {
            Thread hilo = new Thread(tarea, "RecolectorLila");
            // A daemon thread, so a poll under way never keeps the JVM from exiting.
            hilo.setDaemon(true);
            return hilo;
        });
        ejecutor = propio;
        // The delay counts from the end of a poll, so a poll that drains many jobs never overlaps
        // the next one.
        propio.scheduleWithFixedDelay(() -> {
            String linea = consultar(activa);
            // A poll that was under way when the collector was restarted doesn't overwrite the new line.
            synchronized (RecolectorLila.class) {
                if (!propio.isShutdown()) estado = linea;
            }
        }, 0, activa.getIntervaloS(), TimeUnit.SECONDS);
    }

    /** One line on the last poll, as Estado shows it. */
    public static String estadoActual() {
        return estado;
    }

    /** Fetches and prints jobs until the server has none left (204); answers the line on how it went. */
    private static String consultar(ConfiguracionLila config) {
        // Looked up on every poll, so a printer installed later is found without a restart.
        PrintService impresora = buscarImpresora(config.getImpresora());
        if (impresora == null) {
            return config.getImpresora() == null ? "no hay impresora predeterminada en este equipo"
                    : "no se encuentra la impresora " + config.getImpresora() + " en este equipo";
        }
        // The machine id is the user and the token the password; with no token the password is
        // empty, as in "id:".
        String credencial = config.getEquipoId() + ":" + Objects.toString(config.getToken(), "");
        String autorizacion = "Basic " + Base64.getEncoder().encodeToString(credencial.getBytes(StandardCharsets.UTF_8));
        int impresos = 0;
        try {
            // One GET per job; the loop ends on 204, 401, any other error or a failed print.
            while (true) {
                HttpURLConnection conexion = (HttpURLConnection) new URL(config.getUrl()).openConnection();
                conexion.setConnectTimeout(5000);
                conexion.setReadTimeout(15000);
                conexion.setRequestProperty("Authorization", autorizacion);
                int codigo = conexion.getResponseCode();
                if (codigo == HttpURLConnection.HTTP_NO_CONTENT) break;
                if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED) return "el servidor central rechazó la credencial de este equipo";
                // Any other code, including other 2xx codes, ends the poll as a connection error.
                if (codigo != HttpURLConnection.HTTP_OK) throw new IOException("respuesta " + codigo);
                byte[] trabajo;
                try (InputStream cuerpo = conexion.getInputStream()) {
                    trabajo = cuerpo.readAllBytes();
                }
                // The bytes go to the printer unchanged; AUTOSENSE leaves the format for the print
                // service to detect.
                impresora.createPrintJob().print(new SimpleDoc(trabajo, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
                impresos++;
            }
        } catch (IOException e) {
            return "no se puede conectar con el servidor central (" + e.getMessage() + ")";
        } catch (PrintException e) {
            return "no se pudo imprimir en " + impresora.getName() + " (" + e.getMessage() + ")";
        }
        // For example, 2 jobs on Prueba every 60 s gives "consulta cada 60 s; la última consulta
        // imprimió 2 trabajos en Prueba".
        return "consulta cada " + config.getIntervaloS() + " s; la última consulta imprimió " + impresos
                + (impresos == 1 ? " trabajo en " : " trabajos en ") + impresora.getName();
    }

    /** The stored printer among this machine's printers, or the system default when none is stored. */
    private static PrintService buscarImpresora(String nombre) {
        if (nombre == null) return PrintServiceLookup.lookupDefaultPrintService();
        // Needs an exact name match against a list queried anew on each call.
        NativePrinter impresora = PrintServiceMatcher.getNativePrinterList(true).get(nombre);
        return impresora == null ? null : impresora.getPrintService();
    }
}
