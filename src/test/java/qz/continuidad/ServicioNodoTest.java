/*
 * Checks each title ServicioNodo.estado can return. The test server drives "listo", the rejected
 * key and, once it is stopped, "no disponible". The inactive and incomplete cases are checked
 * without any server.
 */
package qz.continuidad;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import qz.ServidorDePrueba;

public class ServicioNodoTest {

    @Test
    public void listoRechazadoONoDisponibleSegunElServidor() throws Exception {
        ServidorDePrueba servidor = new ServidorDePrueba();
        try {
            assertEquals("listo", ServicioNodo.estado(nodo("true", servidor.url("/nodo"), ServidorDePrueba.CLAVE_NODO)).titulo);
            assertEquals("usuario o clave rechazados", ServicioNodo.estado(nodo("true", servidor.url("/nodo"), "otra")).titulo);
        } finally {
            servidor.detener();
        }
        // The server has been stopped, so the same valid settings can no longer connect and fall
        // through to "no disponible".
        ServicioNodo.Estado estado = ServicioNodo.estado(nodo("true", servidor.url("/nodo"), ServidorDePrueba.CLAVE_NODO));
        assertEquals("no disponible", estado.titulo);
        assertThat(estado.detalle, containsString("espera a que Estado muestre que está listo"));
    }

    @Test
    public void inactivoOIncompletoSinPreguntarAlServidor() {
        // Both cases return before any connection is opened, so the port 1 address is never tried.
        assertEquals("inactivo", ServicioNodo.estado(nodo("false", "http://127.0.0.1:1/nodo", "clave")).titulo);
        assertEquals("configuración incompleta", ServicioNodo.estado(nodo("true", "http://127.0.0.1:1/nodo", "")).titulo);
    }

    /**
     * Node settings that always use the test server's node user; only the active flag, the address
     * and the key vary.
     */
    private static Properties nodo(String activo, String url, String clave) {
        Properties prefs = new Properties();
        prefs.setProperty("nodo.activo", activo);
        prefs.setProperty("nodo.url", url);
        prefs.setProperty("nodo.usuario", ServidorDePrueba.USUARIO_NODO);
        prefs.setProperty("nodo.clave", clave);
        return prefs;
    }
}
