package com.lorbetec.net.proxy.pac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.net.HostAndPort;
import com.renrilin.net.proxy.ProxyAddressOrDirect;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyAutoConfigEvaluatorImplTest {

    private final ProxyAutoConfigEvaluatorImpl evaluator = new ProxyAutoConfigEvaluatorImpl();

    @Test
    void evaluatesAPacFileForEachHost(@TempDir Path dir) throws Exception {
        Path pac = dir.resolve("proxy.pac");
        Files.writeString(pac, """
                function FindProxyForURL(url, host) {
                    if (dnsDomainIs(host, ".example.com")) return "PROXY proxy.example.com:8080; DIRECT";
                    return "DIRECT";
                }
                """);

        assertEquals(List.of(ProxyAddressOrDirect.proxy(HostAndPort.fromParts("proxy.example.com", 8080)),
                        ProxyAddressOrDirect.direct()),
                evaluator.getProxies(pac, "https://www.example.com/a", "www.example.com"));
        assertEquals(List.of(ProxyAddressOrDirect.direct()),
                evaluator.getProxies(pac, "https://other.org/", "other.org"));
        assertEquals(List.of(ProxyAddressOrDirect.direct()),
                evaluator.getProxies(pac, "https://localhost/", "localhost"));
        assertEquals(List.of(), evaluator.getProxies(dir.resolve("missing.pac"), "https://other.org/", "other.org"));
    }

    @Test
    void dropsSocksAndMalformedRules() {
        String source = "function FindProxyForURL(url, host) { return \"PROXY a.example:1 b.example:2; SOCKS s.example:1080; PROXY c.example:3128; DIRECT x\"; }";

        assertEquals(List.of(ProxyAddressOrDirect.proxy(HostAndPort.fromParts("c.example", 3128))),
                evaluator.getProxies(source, "https://other.org/", "other.org"));
    }
}
