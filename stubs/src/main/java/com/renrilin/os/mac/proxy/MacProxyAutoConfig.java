// Stand-in for the vendor's macOS proxy binding, written from its callers: reads the system's proxy auto-config URL with "scutil --proxy" instead of the native SystemConfiguration call.
package com.renrilin.os.mac.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MacProxyAutoConfig {

    /**
     * The configured URL, or null when auto-config is off or not set.
     */
    public String getProxyAutoConfigUrl() {
        String url = null;
        boolean enabled = false;
        try {
            Process p = new ProcessBuilder("scutil", "--proxy").redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    String[] kv = line.trim().split("\\s*:\\s*", 2);
                    if (kv.length == 2 && kv[0].equals("ProxyAutoConfigURLString")) {
                        url = kv[1].trim();
                    } else if (kv.length == 2 && kv[0].equals("ProxyAutoConfigEnable")) {
                        enabled = kv[1].trim().equals("1");
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return enabled ? url : null;
    }
}
