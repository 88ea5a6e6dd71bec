package qz.printer.info;

import javax.print.PrintService;

/** One printer of this machine, with the javax.print service behind it. */
public class NativePrinter {

    private final PrintService printService;

    public NativePrinter(PrintService printService) {
        this.printService = printService;
    }

    public String getName() {
        // Asks the service each time; the name isn't stored here.
        return printService.getName();
    }

    public PrintService getPrintService() {
        return printService;
    }
}
