package qz.printer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import qz.printer.info.NativePrinter;

public final class PrintServiceMatcher {

    private PrintServiceMatcher() { }

    public static Map<String, NativePrinter> getNativePrinterList(boolean silent) {
        return getNativePrinterList(silent, false);
    }

    /** The printers that javax.print finds, by name. Nothing is logged or read beyond the name, so the flags change nothing. */
    public static Map<String, NativePrinter> getNativePrinterList(boolean silent, boolean withAttributes) {
        // LinkedHashMap keeps the lookup order; when two services share a name, the last one wins.
        Map<String, NativePrinter> printers = new LinkedHashMap<>();
        // Lists every print service, with no flavor or attribute filter.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            printers.put(service.getName(), new NativePrinter(service));
        }
        return printers;
    }
}
