// Stand-in written for this project: the vendor's SSL VPN gateway, a device that can't be had here.
// A plain TCP server on loopback, one tab-separated request line and one reply line a connection:
//   LOGIN user password  ->  OK ticket 1|0   (the flag says whether ticket login is granted)
//                        ->  DENIED reason
//   LOGOUT ticket        ->  BYE             (or DENIED reason)
package gateway;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInGateway implements Closeable {

    private final ServerSocket server;
    private final Map<String, String> accounts;
    private final boolean ticketEnable;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /** Listens on 127.0.0.1 at the given port, or at one it picks when the port is 0. */
    public StandInGateway(int port, Map<String, String> accounts, boolean ticketEnable) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.accounts = accounts;
        this.ticketEnable = ticketEnable;
        Thread thread = new Thread(this::serve, "stand-in-gateway");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The tickets of the open sessions. */
    public Set<String> sessions() {
        return Collections.unmodifiableSet(sessions);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                String line = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
                out.write(answer(line) + "\n");
                out.flush();
            } catch (IOException e) {
                // the server was closed, or the client went away: serve the next one
            }
        }
    }

    private String answer(String line) {
        String[] fields = line == null ? new String[0] : line.split("\t", -1);
        if (fields.length == 3 && fields[0].equals("LOGIN")) {
            if (!Objects.equals(accounts.get(fields[1]), fields[2])) {
                return "DENIED\tinvalid user name or password";
            }
            String ticket = new BigInteger(128, random).toString(16);
            sessions.add(ticket);
            return "OK\t" + ticket + "\t" + (ticketEnable ? "1" : "0");
        }
        if (fields.length == 2 && fields[0].equals("LOGOUT") && sessions.remove(fields[1])) {
            return "BYE";
        }
        return "DENIED\tunknown request";
    }
}
