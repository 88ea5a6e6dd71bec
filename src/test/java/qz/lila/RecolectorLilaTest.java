package qz.lila;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qz.ServidorDePrueba;
import qz.common.PropertyHelper;

/** Needs the CUPS queue Prueba on socket://127.0.0.1:9100, as the README sets it up. */
public class RecolectorLilaTest {

    private static ServidorDePrueba servidor;

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @BeforeClass
    public static void arrancarServidor() throws Exception {
        servidor = new ServidorDePrueba();
    }

    @AfterClass
    public static void detenerServidor() throws Exception {
        servidor.detener();
    }

    @After
    public void detenerRecolector() {
        RecolectorLila.arrancar(new PropertyHelper(new File(carpeta.getRoot(), "vacio")));
    }

    @Test
    public void imprimeLosTrabajosEnOrdenEnLaImpresoraElegida() throws Exception {
        // Bound before any job is queued or the collector starts, so the queue's connection finds
        // a listener.
        try (ServerSocket impresora = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"))) {
            // Each accept waits at most 60 seconds, so a job that never arrives fails the test
            // instead of hanging it.
            impresora.setSoTimeout(60000);
            servidor.encolar("\u001b@ticket 1\n");
            servidor.encolar("\u001b@ticket 2\n");
            File archivo = carpeta.newFile();
            RecolectorLila.arrancar(configuracion(archivo, "Prueba", ServidorDePrueba.TOKEN));
            // The server hands out the oldest job first, and the test expects the jobs in queued
            // order, one connection each.
            for (String esperado : new String[]{"\u001b@ticket 1\n", "\u001b@ticket 2\n"}) {
                try (Socket trabajo = impresora.accept()) {
                    assertEquals(esperado, new String(trabajo.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            esperarEstado("imprimió 2 trabajos en Prueba");
            // arrancar found no lila.equipo_id, generated one and saved it, so a fresh read of the
            // file finds it.
            assertNotNull(new PropertyHelper(archivo).getProperty("lila.equipo_id"));
        }
    }

    @Test
    public void sinCredencialValidaOSinLaImpresoraNoTomaTrabajos() throws Exception {
        String[][] casos = {{"Prueba", "otra", "rechazó la credencial"}, {"NoInstalada", ServidorDePrueba.TOKEN, "no se encuentra la impresora NoInstalada"}};
        for (String[] caso : casos) {
            servidor.encolar("ticket");
            RecolectorLila.arrancar(configuracion(carpeta.newFile(), caso[0], caso[1]));
            esperarEstado(caso[2]);
            // The job is still queued. Taking it back proves this and leaves the queue empty for
            // the next case.
            assertEquals("ticket", servidor.tomar());
        }
    }

    private static PropertyHelper configuracion(File archivo, String impresora, String token) {
        PropertyHelper prefs = new PropertyHelper(archivo);
        prefs.setProperty("lila.url", servidor.url("/lila"));
        prefs.setProperty("lila.token", token);
        prefs.setProperty("lila.impresora", impresora);
        // A 60-second interval means only the immediate first poll runs within a test.
        prefs.setProperty("lila.intervalo_s", "60");
        return prefs;
    }

    private static void esperarEstado(String fragmento) throws InterruptedException {
        // Polls every 200 ms for up to 150 tries, about 30 seconds, then asserts on whatever the
        // line says.
        for (int i = 0; i < 150 && !RecolectorLila.estadoActual().contains(fragmento); i++) Thread.sleep(200);
        assertThat(RecolectorLila.estadoActual(), containsString(fragmento));
    }
}
