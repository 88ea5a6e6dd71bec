/*
 * Loads settings from .demo-printer.properties in the home folder, starts the print collector with
 * that object, then opens the window's status view on the Swing thread.
 */
package qz;

import java.io.File;

import javax.swing.SwingUtilities;

import qz.common.PropertyHelper;
import qz.lila.RecolectorLila;
import qz.ui.PrinterAppWindow;

public final class App {

    public static void main(String[] args) {
        PropertyHelper prefs = new PropertyHelper(new File(System.getProperty("user.home"), ".demo-printer.properties"));
        RecolectorLila.arrancar(prefs);
        SwingUtilities.invokeLater(() -> new PrinterAppWindow(prefs).abrirEstado());
    }
}
