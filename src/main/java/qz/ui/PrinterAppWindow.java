/*
 * Builds the app's main window: a left column of buttons switches a card layout between a status
 * page, a settings form and a help page. The status page rebuilds its text on each visit from the
 * printer list, ConfiguracionLila, RecolectorLila and ServicioNodo. The settings form is filled
 * from the shared PropertyHelper when its button is pressed, and written back only by the save
 * button. After a save succeeds, RecolectorLila is restarted. Static helpers lay the form out row
 * by row on one GridBagConstraints object that they all share.
 */
package qz.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import qz.common.Constants;
import qz.common.PropertyHelper;
import qz.continuidad.ConfiguracionNodo;
import qz.continuidad.ServicioNodo;
import qz.lila.ConfiguracionLila;
import qz.lila.RecolectorLila;
import qz.printer.PrintServiceMatcher;
import qz.printer.info.NativePrinter;

/**
 * Ventana principal con estado, configuración y ayuda; la configuración
 * separa la impresión central y el nodo del offline.
 */
public final class PrinterAppWindow extends JFrame {

    /**
     * Label for the first entry of the printer combo box. Saving turns it into an empty
     * "lila.impresora" value, and loading a null printer selects it again.
     */
    private static final String PREDETERMINADA = "Predeterminada del sistema";

    /**
     * The same preferences object is read to fill the form and the status text, and written by the
     * save button.
     */
    private final PropertyHelper prefs;
    private final CardLayout tarjetas = new CardLayout();
    private final JPanel contenido = new JPanel(tarjetas);
    private final JTextArea estado = area();

    private final JCheckBox centralActiva = new JCheckBox("Activar impresión central");
    private final JTextField centralUrl = new JTextField(30);
    private final JTextField centralUsuario = new JTextField(30);
    private final JPasswordField centralClave = new JPasswordField(30);
    private final JComboBox<String> centralImpresora = new JComboBox<>();
    /**
     * The polling interval in seconds starts at 15, may range from 5 to 3600, and moves in steps
     * of 5.
     */
    private final JSpinner centralIntervalo = new JSpinner(new SpinnerNumberModel(15, 5, 3600, 5));
    private final JCheckBox nodoActivo = new JCheckBox("Activar nodo del offline");
    private final JTextField nodoUrl = new JTextField(30);
    private final JTextField nodoUsuario = new JTextField(30);
    private final JPasswordField nodoClave = new JPasswordField(30);

    public PrinterAppWindow(PropertyHelper prefs) {
        super("Demo Printer · v" + Constants.GPSTECH_VERSION);
        this.prefs = prefs;
        // Closing the window only hides it, so abrirEstado can show the same instance again with
        // its state intact.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setMinimumSize(new Dimension(760, 510));
        setSize(860, 590);
        setLocationByPlatform(true);
        setLayout(new BorderLayout());

        add(navegacion(), BorderLayout.WEST);
        // The card keys must match the button labels in navegacion exactly, because each button
        // passes its own label to tarjetas.show.
        contenido.add(panelEstado(), "Estado");
        contenido.add(panelConfiguracion(), "Configuración");
        contenido.add(panelAyuda(), "Ayuda");
        add(contenido, BorderLayout.CENTER);
    }

    /**
     * Refreshes the status text before showing the card, so the window never opens on stale
     * information, then brings the window to the front.
     */
    public void abrirEstado() {
        actualizarEstado();
        tarjetas.show(contenido, "Estado");
        setVisible(true);
        toFront();
    }

    private JComponent navegacion() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(18, 14, 18, 14));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel titulo = new JLabel("Demo Printer");
        titulo.setFont(titulo.getFont().deriveFont(Font.BOLD, 16f));
        panel.add(titulo);
        panel.add(Box.createVerticalStrut(22));
        for (String seccion : new String[]{"Estado", "Configuración", "Ayuda"}) {
            JButton boton = new JButton(seccion);
            boton.setAlignmentX(LEFT_ALIGNMENT);
            boton.setMaximumSize(new Dimension(160, 34));
            // The lambda captures the loop's label, which doubles as the card key. Status and
            // settings are reloaded each time they are opened, and help is just shown.
            boton.addActionListener(e -> {
                if ("Estado".equals(seccion)) actualizarEstado();
                if ("Configuración".equals(seccion)) cargarConfiguracion();
                tarjetas.show(contenido, seccion);
            });
            panel.add(boton);
            panel.add(Box.createVerticalStrut(8));
        }
        return panel;
    }

    private JComponent panelEstado() {
        JPanel panel = base("Estado de impresión", "Aquí puedes ver qué necesita atención antes de volver a imprimir.");
        JButton actualizar = new JButton("Actualizar estado");
        actualizar.addActionListener(e -> actualizarEstado());
        panel.add(actualizar);
        panel.add(Box.createVerticalStrut(12));
        // The border goes on the text area itself, so it sits inside the scroll pane's viewport.
        estado.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(210, 210, 210)), BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        panel.add(new JScrollPane(estado));
        return panel;
    }

    private JComponent panelConfiguracion() {
        JPanel panel = base("Configuración", "Los dos papeles son independientes: puedes activar ambos, uno solo o ninguno.");
        JPanel formulario = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The row index is threaded through each helper, which returns the next free row. The
        // central section uses rows 0 to 6, the node section rows 7 to 11, and the notice row 12.
        int fila = 0;

        fila = encabezado(formulario, c, fila, "Impresión central");
        fila = campo(formulario, c, fila, centralActiva, null);
        fila = campo(formulario, c, fila, new JLabel("Dirección:"), centralUrl);
        fila = campo(formulario, c, fila, new JLabel("Usuario de servicio:"), centralUsuario);
        fila = clave(formulario, c, fila, "Clave o credencial:", centralClave);
        fila = campo(formulario, c, fila, new JLabel("Impresora:"), centralImpresora);
        fila = campo(formulario, c, fila, new JLabel("Consultar cada (s):"), centralIntervalo);

        fila = encabezado(formulario, c, fila, "Nodo del offline");
        fila = campo(formulario, c, fila, nodoActivo, null);
        fila = campo(formulario, c, fila, new JLabel("Dirección del servidor central:"), nodoUrl);
        fila = campo(formulario, c, fila, new JLabel("Usuario del nodo:"), nodoUsuario);
        fila = clave(formulario, c, fila, "Clave del nodo:", nodoClave);
        // The notice spans both columns. The row helpers leave gridwidth at 1, so it has to be set
        // again here.
        c.gridy = fila; c.gridx = 0; c.gridwidth = 2; c.weightx = 1;
        JLabel aviso = new JLabel("Estado avisará si el nodo no está disponible. El servicio supervisado requiere el protocolo del servidor.");
        aviso.setForeground(new Color(120, 70, 0));
        formulario.add(aviso, c);

        panel.add(new JScrollPane(formulario));
        JPanel acciones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton probar = new JButton("Comprobar configuración");
        // The check only builds a text summary. It saves nothing and does not touch the form
        // fields.
        probar.addActionListener(e -> JOptionPane.showMessageDialog(this, resumenPrueba(), "Comprobación", JOptionPane.INFORMATION_MESSAGE));
        JButton guardar = new JButton("Guardar cambios");
        guardar.addActionListener(e -> guardarConfiguracion());
        acciones.add(probar);
        acciones.add(guardar);
        panel.add(acciones);
        return panel;
    }

    private JComponent panelAyuda() {
        JPanel panel = base("Ayuda y diagnóstico", "Qué hacer cuando una caja no puede imprimir o numerar.");
        JTextArea ayuda = area();
        ayuda.setText("1. Abre Estado y pulsa Actualizar estado.\n\n2. Si una impresora requiere atención, revisa papel, tapa y conexión.\n\n3. Si el nodo no está disponible, enciende el equipo que lo mantiene y espera a que Estado muestre que está listo. No intentes asignar otro nodo ni numerar manualmente.\n\n4. Si persiste el problema, copia esta información para soporte:\nDemo Printer " + Constants.GPSTECH_VERSION);
        panel.add(new JScrollPane(ayuda));
        return panel;
    }

    private void actualizarEstado() {
        StringBuilder texto = new StringBuilder();
        texto.append("CONEXIÓN CON ODOO\nListo para recibir solicitudes de impresión en este equipo.\n\n");
        texto.append("IMPRESORAS\n");
        try {
            // The text is rebuilt from scratch each time. If the lookup throws a RuntimeException,
            // one error line replaces the printer list and the rest of the report is still
            // produced.
            List<NativePrinter> impresoras = new ArrayList<>(PrintServiceMatcher.getNativePrinterList(true, true).values());
            if (impresoras.isEmpty()) texto.append("No se encontraron impresoras en este equipo.\n");
            for (NativePrinter impresora : impresoras) {
                texto.append("• ").append(impresora.getName()).append(" — disponible para imprimir\n");
            }
        } catch (RuntimeException e) {
            texto.append("No se pudo leer el estado de las impresoras. Intenta actualizar de nuevo.\n");
        }
        ConfiguracionLila central = ConfiguracionLila.leer(prefs);
        texto.append("\nMÓDULOS\n");
        texto.append("Impresión desde Odoo — activa\n");
        // The collector's state is only queried when the central configuration read from
        // preferences is active.
        texto.append("Impresión central — ").append(central.activa() ? "activa: " + RecolectorLila.estadoActual() : "no está configurada en este equipo").append("\n");
        ServicioNodo.Estado nodo = ServicioNodo.estado(prefs);
        texto.append("Nodo del offline — ").append(nodo.titulo).append("\n").append(nodo.detalle).append("\n");
        texto.append("\nACTIVIDAD RECIENTE\nTodavía no se recibió ningún trabajo de impresión en esta sesión.");
        estado.setText(texto.toString());
        // Puts the caret back at offset 0 so the scroll pane shows the top of the new text, not
        // the end.
        estado.setCaretPosition(0);
    }

    /**
     * Called only when the settings button is pressed, so the form stays empty until the page is
     * first opened through navigation. A missing URL or token shows a placeholder or an empty
     * field.
     */
    private void cargarConfiguracion() {
        ConfiguracionLila central = ConfiguracionLila.leer(prefs);
        centralActiva.setSelected(central.activa());
        centralUrl.setText(central.getUrl() == null ? "https://central.example" : central.getUrl());
        centralUsuario.setText(central.getEquipoId() == null ? "Se genera al guardar" : central.getEquipoId());
        // The service user field only displays the stored equipment id, or a note that one is
        // created on saving. It is never written back by guardarConfiguracion.
        centralUsuario.setEditable(false);
        centralClave.setText(central.getToken() == null ? "" : central.getToken());
        centralIntervalo.setValue(central.getIntervaloS());
        cargarImpresoras(central.getImpresora());
        nodoActivo.setSelected(ConfiguracionNodo.activo(prefs));
        nodoUrl.setText(prefs.getProperty("nodo.url", ""));
        nodoUsuario.setText(prefs.getProperty("nodo.usuario", ""));
        nodoClave.setText(prefs.getProperty("nodo.clave", ""));
    }

    /**
     * The list is cleared first, so repeated loads do not add duplicate names. If the lookup
     * throws a RuntimeException, only the default entry remains.
     */
    private void cargarImpresoras(String seleccionada) {
        centralImpresora.removeAllItems();
        centralImpresora.addItem(PREDETERMINADA);
        try {
            for (NativePrinter p : PrintServiceMatcher.getNativePrinterList(true).values()) {
                centralImpresora.addItem(p.getName());
            }
        } catch (RuntimeException ignored) { }
        // The combo box is editable, so a saved printer name that is not currently listed can
        // still be shown and selected.
        centralImpresora.setEditable(true);
        centralImpresora.setSelectedItem(seleccionada == null ? PREDETERMINADA : seleccionada);
    }

    /**
     * When a section is unchecked, its address and secret are saved as empty strings. The central
     * printer and interval are saved whether or not that section is active.
     */
    private void guardarConfiguracion() {
        String impresora = centralImpresora.getSelectedItem() == null ? "" : centralImpresora.getSelectedItem().toString().trim();
        prefs.setProperty("lila.url", centralActiva.isSelected() ? centralUrl.getText().trim() : "");
        prefs.setProperty("lila.token", centralActiva.isSelected() ? new String(centralClave.getPassword()).trim() : "");
        prefs.setProperty("lila.impresora", PREDETERMINADA.equals(impresora) ? "" : impresora);
        prefs.setProperty("lila.intervalo_s", String.valueOf(centralIntervalo.getValue()));
        prefs.setProperty("nodo.activo", String.valueOf(nodoActivo.isSelected()));
        prefs.setProperty("nodo.url", nodoActivo.isSelected() ? nodoUrl.getText().trim() : "");
        prefs.setProperty("nodo.usuario", nodoActivo.isSelected() ? nodoUsuario.getText().trim() : "");
        prefs.setProperty("nodo.clave", nodoActivo.isSelected() ? new String(nodoClave.getPassword()).trim() : "");
        // If the save fails, RecolectorLila is not restarted, so the running collector keeps
        // whatever settings it was started with.
        if (!prefs.save()) {
            JOptionPane.showMessageDialog(this, "No se pudieron guardar los cambios en este equipo.", "Configuración", JOptionPane.ERROR_MESSAGE);
            return;
        }
        RecolectorLila.arrancar(prefs);
        JOptionPane.showMessageDialog(this, "Cambios guardados. Los dos papeles se mantienen separados.", "Configuración", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The active or inactive choices come from the unsaved checkboxes. The node title comes from
     * ServicioNodo.estado, which reads the stored preferences, so unsaved node fields are not
     * checked.
     */
    private String resumenPrueba() {
        ServicioNodo.Estado nodo = ServicioNodo.estado(prefs);
        return "Impresión central: " + (centralActiva.isSelected() ? "revisa dirección y credencial al guardar" : "inactiva")
                + "\nNodo del offline: " + (nodoActivo.isSelected() ? nodo.titulo : "inactivo");
    }

    /**
     * Returns a vertical panel that already holds a bold title and a subtitle. Callers add their
     * own content below these.
     */
    private static JPanel base(String titulo, String subtitulo) {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel encabezado = new JLabel(titulo);
        encabezado.setFont(encabezado.getFont().deriveFont(Font.BOLD, 22f));
        panel.add(encabezado);
        panel.add(Box.createVerticalStrut(5));
        panel.add(new JLabel(subtitulo));
        panel.add(Box.createVerticalStrut(16));
        return panel;
    }

    /**
     * Read-only text area that wraps at word boundaries. It is used for both the status page and
     * the help page.
     */
    private static JTextArea area() {
        JTextArea zona = new JTextArea();
        zona.setEditable(false);
        zona.setLineWrap(true);
        zona.setWrapStyleWord(true);
        zona.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        return zona;
    }

    /**
     * Puts a bold section title across both columns and resets gridwidth to 1 for the rows that
     * follow.
     */
    private static int encabezado(JPanel p, GridBagConstraints c, int f, String texto) {
        c.gridy = f; c.gridx = 0; c.gridwidth = 2; c.weightx = 1;
        JLabel l = new JLabel(texto);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 16f));
        p.add(l, c);
        c.gridwidth = 1;
        return f + 1;
    }

    /**
     * With no value component, the label or checkbox spans both columns. Otherwise it takes column
     * 0 and the value takes the growing column 1. Resetting gridwidth keeps the shared constraints
     * usable for the next row.
     */
    private static int campo(JPanel p, GridBagConstraints c, int f, JComponent etiqueta, JComponent valor) {
        c.gridy = f; c.gridx = 0; c.weightx = 0; c.gridwidth = valor == null ? 2 : 1;
        p.add(etiqueta, c);
        if (valor != null) { c.gridx = 1; c.weightx = 1; p.add(valor, c); }
        c.gridwidth = 1;
        return f + 1;
    }

    private static int clave(JPanel p, GridBagConstraints c, int f, String etiqueta, JPasswordField valor) {
        JPanel grupo = new JPanel(new BorderLayout(5, 0));
        grupo.add(valor, BorderLayout.CENTER);
        JToggleButton ver = new JToggleButton("Mostrar");
        // An echo character of 0 makes the password field show plain text. Toggling back restores
        // the '•' mask and the button's label.
        ver.addActionListener(e -> { boolean mostrar = ver.isSelected(); valor.setEchoChar(mostrar ? (char) 0 : '•'); ver.setText(mostrar ? "Ocultar" : "Mostrar"); });
        grupo.add(ver, BorderLayout.EAST);
        return campo(p, c, f, new JLabel(etiqueta), grupo);
    }
}
