package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy for the authority connection: with the proxy on (the installed default config names the PAC file), the
 * service reaches the authority through the proxy that the PAC file names for its address, a CONNECT tunnel, and logs
 * in through it. The authority's name resolves nowhere but at the proxy, which leads it to the stand-in on loopback,
 * so no direct connection can take its place. The tunnelled socket holds the configured socket options (as the service
 * logs them, read back from it), and so does the direct connection to the address the stand-in names at login.
 */
@Timeout(120)
class ProxyTest {

    @Test
    void connectsAndLogsInThroughTheProxyThatThePacFileNames(@TempDir Path tmp) throws Exception {
        final List<String> connects = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); ServiceHarness service = new ServiceHarness(tmp)) {
            Thread.ofVirtual().start(() -> tunnel(proxy, connects));
            final Path pac = Files.writeString(tmp.resolve("proxy.pac"), "function FindProxyForURL(url, host) {"
                    + " return host == \"authority.invalid\" ? \"PROXY 127.0.0.1:" + proxy.getLocalPort() + "\" : \"DIRECT\"; }");
            Files.writeString(service.data.resolve("conf/default.service.xml"), "<config><servicePeer><authority class=\"com.ixlatra.common.AuthorityLocation\">"
                    + "<address>authority.invalid</address><port class=\"java.lang.Integer\">" + service.authorityPort + "</port></authority>"
                    + "<useProxy class=\"java.lang.Boolean\">true</useProxy><remotePACFileUrl>" + pac.toUri() + "</remotePACFileUrl>"
                    + "<socketSendBufferSize class=\"java.lang.Integer\">40000</socketSendBufferSize><socketReceiveBufferSize class=\"java.lang.Integer\">50000"
                    + "</socketReceiveBufferSize></servicePeer><serviceBackup><lanTcpTrafficClass class=\"java.lang.Integer\">32</lanTcpTrafficClass></serviceBackup></config>");
            service.startService();
            service.logIn();
            assertTrue(service.call("/v1/ApplicationStatus", null, service.loginToken).get("authorized").getAsBoolean());
            assertEquals("CONNECT authority.invalid:" + service.authorityPort + " HTTP/1.1", connects.getFirst());
            final String options = "TCP_NODELAY=true SO_SNDBUF=40000 SO_RCVBUF=50000 IP_TOS=32";
            assertTrue(service.log().contains("@authority.invalid:" + service.authorityPort + " through 127.0.0.1:" + proxy.getLocalPort() + ": " + options));
            service.waitUntil(() -> service.log().contains("@127.0.0.1:" + service.authorityPort + ": " + options), "a direct connection with " + options);
        }
    }

    /**
     * A CONNECT proxy whose network leads every name to loopback: each request line is kept, and the client is
     * tunnelled to the port it names.
     */
    private static void tunnel(ServerSocket proxy, List<String> connects) {
        while (!proxy.isClosed()) {
            try {
                final Socket client = proxy.accept();
                Thread.ofVirtual().start(() -> {
                    try (client) {
                        final InputStream in = client.getInputStream();
                        final StringBuilder head = new StringBuilder();
                        for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                            head.append((char) c);
                        }
                        final String request = head.substring(0, head.indexOf("\r\n"));
                        connects.add(request);
                        try (Socket target = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(request.replaceAll(".*:(\\d+) .*", "$1")))) {
                            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            Thread.ofVirtual().start(() -> pipe(target, client));
                            pipe(client, target);
                        }
                    } catch (IOException e) {
                        // the connection ended
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            in.transferTo(out);
        } catch (IOException e) {
            // either end closed
        }
    }
}
