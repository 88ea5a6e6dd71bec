// Stand-in for the central server and for the offline node's server, which can't be had here: not
// the real servers, only what Demo Printer calls, so that its collector and its node status run.
// Run: java stubs/ServidorCentral.java PORT TOKEN NODE_USER NODE_KEY (listens on 127.0.0.1:PORT)
// /lila: a POST queues its body as one print job; a GET whose Basic password is TOKEN hands out the
//        oldest job (200) or answers 204 when none is left; any other credential gets 401.
// /nodo: a GET whose Basic credentials are NODE_USER:NODE_KEY gets 200, any other 401.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorCentral {

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        String token = args[1];
        String nodo = args[2] + ":" + args[3];
        Deque<byte[]> trabajos = new ArrayDeque<>();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        // The server's single dispatcher thread handles one exchange at a time, so the queue needs no lock.
        servidor.createContext("/lila", intercambio -> {
            String credencial = credencial(intercambio);
            if ("POST".equals(intercambio.getRequestMethod())) {
                trabajos.add(intercambio.getRequestBody().readAllBytes());
                System.out.println("Trabajo en cola: " + trabajos.peekLast().length + " bytes; " + trabajos.size() + " en cola");
                responder(intercambio, 201, null);
            } else if (!credencial.contains(":") || !credencial.substring(credencial.indexOf(':') + 1).equals(token)) {
                responder(intercambio, 401, null);
            } else if (trabajos.isEmpty()) {
                responder(intercambio, 204, null);
            } else {
                byte[] trabajo = trabajos.poll();
                System.out.println("Trabajo entregado: " + trabajo.length + " bytes; " + trabajos.size() + " en cola");
                responder(intercambio, 200, trabajo);
            }
        });
        servidor.createContext("/nodo", intercambio -> responder(intercambio, nodo.equals(credencial(intercambio)) ? 200 : 401, null));
        servidor.start();
        // The address comes last on this line; with PORT 0 the system picks a free port.
        System.out.println("Servidor central de prueba, /lila y /nodo en http://127.0.0.1:" + servidor.getAddress().getPort());
    }

    /** The "user:password" of the Basic Authorization header, or "" when there is none. */
    private static String credencial(HttpExchange intercambio) {
        String cabecera = intercambio.getRequestHeaders().getFirst("Authorization");
        if (cabecera == null || !cabecera.startsWith("Basic ")) return "";
        try {
            return new String(Base64.getDecoder().decode(cabecera.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static void responder(HttpExchange intercambio, int codigo, byte[] cuerpo) throws IOException {
        intercambio.sendResponseHeaders(codigo, cuerpo == null ? -1 : cuerpo.length);
        if (cuerpo != null) {
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        }
        intercambio.close();
    }
}
