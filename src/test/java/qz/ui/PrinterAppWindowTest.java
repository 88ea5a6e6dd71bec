/*
 * Drives PrinterAppWindow as a user does: it finds components by their text, clicks buttons, fills
 * fields and reads the message of each dialog that opens. Work on components goes through
 * invokeAndWait, so it finishes on the event thread before the test continues.
 * pulsarYCerrarDialogo uses invokeLater instead, so the test thread stays free to find and close
 * the dialog the click opens. Each test has its own settings file in a temporary folder. After
 * each test the window is disposed and the collector is restarted from an empty file.
 */
package qz.ui;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qz.common.PropertyHelper;
import qz.lila.RecolectorLila;

/** Drives the window as a user does; needs a display (xvfb-run) and the CUPS queue Prueba. */
public class PrinterAppWindowTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private PrinterAppWindow ventana;

    @After
    public void cerrar() throws Exception {
        SwingUtilities.invokeAndWait(ventana::dispose);
        // Restarting from a file with no lila.url leaves no collector polling into the next test.
        RecolectorLila.arrancar(new PropertyHelper(new File(carpeta.getRoot(), "vacio")));
    }

    @Test
    public void estadoListaLasImpresorasYLosModulos() throws Exception {
        // An empty settings file: the test expects Odoo printing active and the central and node
        // modules off.
        PropertyHelper prefs = abrir(carpeta.newFile());
        String texto = estado();
        assertThat(texto, containsString("• Prueba — disponible para imprimir"));
        assertThat(texto, containsString("Impresión desde Odoo — activa"));
        assertThat(texto, containsString("Impresión central — no está configurada en este equipo"));
        assertThat(texto, containsString("Nodo del offline — inactivo"));
        // Changed only in the shared settings object, without restarting the collector. After the
        // refresh, central printing reads as active while the collector line still says it isn't
        // running.
        prefs.setProperty("lila.url", "http://127.0.0.1:1/lila");
        prefs.setProperty("nodo.activo", "true");
        SwingUtilities.invokeAndWait(() -> boton("Actualizar estado").doClick());
        assertThat(estado(), containsString("Impresión central — activa: el recolector no está en marcha"));
        assertThat(estado(), containsString("Nodo del offline — configuración incompleta"));
    }

    @Test
    public void guardarEscribeLoEscritoYComprobarSigueLasCasillas() throws Exception {
        File archivo = carpeta.newFile();
        abrir(archivo);
        SwingUtilities.invokeAndWait(() -> {
            boton("Configuración").doClick();
            boton("Activar impresión central").setSelected(true);
            ((JTextField) campo("Dirección:")).setText("http://127.0.0.1:1/lila");
            ((JTextField) campo("Clave o credencial:")).setText("credencial");
            ((JComboBox<?>) campo("Impresora:")).setSelectedItem("Prueba");
            ((JSpinner) campo("Consultar cada (s):")).setValue(30);
            boton("Activar nodo del offline").setSelected(true);
            ((JTextField) campo("Dirección del servidor central:")).setText("http://127.0.0.1:1/nodo");
            ((JTextField) campo("Usuario del nodo:")).setText("caja-1");
            ((JTextField) campo("Clave del nodo:")).setText("clave-1");
        });
        assertEquals("Cambios guardados. Los dos papeles se mantienen separados.", pulsarYCerrarDialogo("Guardar cambios"));
        PropertyHelper guardadas = new PropertyHelper(archivo);
        // The generated machine id is random, so the test only checks that it exists and removes
        // it before comparing the rest.
        assertNotNull(guardadas.remove("lila.equipo_id"));
        // A TreeMap sorts the keys, so the expected text doesn't depend on the Properties hash
        // order.
        assertEquals("{lila.impresora=Prueba, lila.intervalo_s=30, lila.token=credencial, lila.url=http://127.0.0.1:1/lila, nodo.activo=true, "
                + "nodo.clave=clave-1, nodo.url=http://127.0.0.1:1/nodo, nodo.usuario=caja-1}", new TreeMap<>(guardadas).toString());

        // Both addresses point at port 1 on localhost. The expected lines are the ones for a
        // central server and a node that can't be reached.
        assertEquals("Impresión central: revisa dirección y credencial al guardar\nNodo del offline: no disponible",
                pulsarYCerrarDialogo("Comprobar configuración"));
        SwingUtilities.invokeAndWait(() -> {
            boton("Activar impresión central").setSelected(false);
            boton("Activar nodo del offline").setSelected(false);
        });
        // The check follows the boxes as they now stand, not the saved file, so both modules read
        // as inactive.
        assertEquals("Impresión central: inactiva\nNodo del offline: inactivo", pulsarYCerrarDialogo("Comprobar configuración"));
    }

    @Test
    public void unArchivoQueNoSePuedeEscribirMuestraElError() throws Exception {
        // The parent folder doesn't exist, so nothing is loaded, and save fails and returns false.
        // The test expects the error dialog.
        abrir(new File(carpeta.getRoot(), "no-existe/demo-printer.properties"));
        SwingUtilities.invokeAndWait(() -> boton("Configuración").doClick());
        assertEquals("No se pudieron guardar los cambios en este equipo.", pulsarYCerrarDialogo("Guardar cambios"));
    }

    private PropertyHelper abrir(File archivo) throws Exception {
        PropertyHelper prefs = new PropertyHelper(archivo);
        SwingUtilities.invokeAndWait(() -> {
            ventana = new PrinterAppWindow(prefs);
            ventana.abrirEstado();
        });
        return prefs;
    }

    private String estado() {
        // The status view is the text area whose text starts with CONEXIÓN.
        return buscar(ventana, JTextArea.class, area -> area.getText().startsWith("CONEXIÓN")).getText();
    }

    private AbstractButton boton(String texto) {
        return buscar(ventana, AbstractButton.class, boton -> texto.equals(boton.getText()));
    }

    /** The field on the label's right; a key's field sits in a panel beside its Mostrar button. */
    private Component campo(String etiqueta) {
        JLabel label = buscar(ventana, JLabel.class, l -> etiqueta.equals(l.getText()));
        // getComponentZOrder gives the label's index in its parent, so index + 1 is the next
        // child. When that child is a panel, its first child is taken as the field.
        Component campo = label.getParent().getComponent(label.getParent().getComponentZOrder(label) + 1);
        return campo instanceof JPanel ? ((JPanel) campo).getComponent(0) : campo;
    }

    /** Presses the button, waits for the dialog that it opens, closes it and answers its message. */
    private String pulsarYCerrarDialogo(String texto) throws Exception {
        SwingUtilities.invokeLater(() -> boton(texto).doClick());
        // Looks every 100 ms, up to 200 times (about 20 seconds), for a showing JDialog. The first
        // one found is taken as the dialog the button opened.
        for (int intento = 0; intento < 200; intento++, Thread.sleep(100)) {
            for (Window dialogo : Window.getWindows()) {
                if (dialogo instanceof JDialog && dialogo.isShowing()) {
                    // The message is read before the dialog is disposed. String.valueOf turns a
                    // non-string message into text.
                    Object mensaje = buscar(dialogo, JOptionPane.class, panel -> true).getMessage();
                    SwingUtilities.invokeAndWait(dialogo::dispose);
                    return String.valueOf(mensaje);
                }
            }
        }
        throw new AssertionError("No se abrió ningún diálogo al pulsar " + texto);
    }

    /**
     * Depth-first search in component order. Each child is tested before its own children, the
     * first match is returned, and the result is null when nothing matches.
     */
    private static <T extends Component> T buscar(Container raiz, Class<T> tipo, Predicate<T> condicion) {
        for (Component hijo : raiz.getComponents()) {
            if (tipo.isInstance(hijo) && condicion.test(tipo.cast(hijo))) return tipo.cast(hijo);
            T encontrado = hijo instanceof Container ? buscar((Container) hijo, tipo, condicion) : null;
            if (encontrado != null) return encontrado;
        }
        return null;
    }
}
