// Stand-in for the outside endpoint that DeviceProvider.sampleNetwork asks for the caller's public
// address (https://ipwho.is by default). It is a small local replacement, not that service: on GET
// it answers the caller's address as its connection shows it, with the country code that TABLE
// gives for it. TABLE is a text file of lines "CIDR COUNTRY_CODE" ("#" starts a comment).
//
// Start: java stubs/NetworkEndpoint.java PORT TABLE
// Then point the probe at it: -Dorbit.network.endpoint=http://127.0.0.1:PORT/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class NetworkEndpoint {
    /** One table line: the range's first address, its prefix length and its country code. */
    private record Range(byte[] network, int prefix, String countryCode) {
        boolean contains(final byte[] address) {
            if (address.length != network.length)
                return false;
            final int bits = address.length * 8;
            final BigInteger mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)
                .shiftRight(prefix).not();
            return new BigInteger(1, address).and(mask).equals(new BigInteger(1, network).and(mask));
        }
    }

    private static List<Range> readTable(final Path table) throws IOException {
        final List<Range> ranges = new ArrayList<>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            final int comment = line.indexOf('#');
            if (comment >= 0)
                line = line.substring(0, comment);
            line = line.trim();
            if (line.isEmpty())
                continue;
            final String[] fields = line.split("\\s+");
            final String[] cidr = fields[0].split("/");
            final byte[] network = InetAddress.getByName(cidr[0]).getAddress();
            final int prefix = cidr.length > 1 ? Integer.parseInt(cidr[1]) : network.length * 8;
            ranges.add(new Range(network, prefix, fields[1]));
        }
        return ranges;
    }

    private static String quote(final String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(final HttpExchange exchange, final List<Range> ranges)
            throws IOException {
        final InetAddress caller = exchange.getRemoteAddress().getAddress();
        String body = null;
        for (final Range range : ranges) {
            if (range.contains(caller.getAddress())) {
                body = "{\"success\":true,\"ip\":" + quote(caller.getHostAddress())
                    + ",\"country_code\":" + quote(range.countryCode()) + "}";
                break;
            }
        }
        if (body == null)
            body = "{\"success\":false,\"message\":" + quote(
                "No range in the table holds " + caller.getHostAddress()) + "}";
        final int status = exchange.getRequestMethod().equals("GET") ? 200 : 405;
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(final String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/NetworkEndpoint.java PORT TABLE");
            System.exit(2);
        }
        final List<Range> ranges = readTable(Path.of(args[1]));
        final HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, ranges));
        server.start();
        System.out.println("NetworkEndpoint listening on port " + server.getAddress().getPort());
    }
}
