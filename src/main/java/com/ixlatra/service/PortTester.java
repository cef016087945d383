/*
 * Finds two adjacent free ports, a service port and the port after it for HTTP. It tests them by
 * opening SSL server sockets on both. After each failure it moves the candidate forward by a
 * random even step, wrapping back to 4242 past 65533, for at most 500 tries. Both methods are
 * static and share a single SecureRandom, and the chosen pair is returned in a small value holder.
 */
package com.ixlatra.service;

import com.renrilin.crypto.SecureRandomUtil;

import java.net.ServerSocket;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;

public class PortTester {
    private static final int MAX_TRIES = 500;
    private static final int DEFAULT_PORT = 4242;
    private static final int MAX_SERVICE_PORT = 65533;
    private static final SecureRandom rnd = SecureRandomUtil.getNewInstance();

    public static PortTesterResult firstAvailablePort() {
        return nextAvailablePort(DEFAULT_PORT);
    }

    public static PortTesterResult nextAvailablePort(int port) {
        PortTesterResult result = new PortTesterResult();
        // A start above 65533 is reset to 4242, so the HTTP port, being one higher, never exceeds
        // 65534.
        int newPort = port > MAX_SERVICE_PORT ? DEFAULT_PORT : port;
        int newConsecutivePort = newPort + 1;

        int tries = 0;
        while (tries < MAX_TRIES) {
            // Both sockets are closed again before returning, so the result only says the two
            // ports were free when they were tested.
            try (ServerSocket serviceSocket = SSLServerSocketFactory.getDefault().createServerSocket(newPort)) {
                // also check that the following port is free, it becomes the http port
                ServerSocket consecutiveSocket = SSLServerSocketFactory.getDefault().createServerSocket(newConsecutivePort);
                if (consecutiveSocket != null) {
                    consecutiveSocket.close();
                }
            } catch (Exception e) {
                // The step is 2 to 18 and always even, so the parity of the start port is kept.
                // For example, nextInt returning 3 gives 8, which moves 4242 to 4250 with HTTP
                // 4251. From 65530 the same step gives 65538, which wraps to 4242.
                final int random = (rnd.nextInt(9) + 1) * 2;
                newPort += random;
                if (newPort > MAX_SERVICE_PORT) {
                    newPort = DEFAULT_PORT;
                }
                newConsecutivePort = newPort + 1;
                tries++;
                continue;
            }
            // Reached only when both sockets opened without an exception.
            break;
        }

        // If all 500 tries fail, the last candidate pair is returned even though it never bound.
        result.setServicePort(newPort);
        result.setHttpPort(newConsecutivePort);

        return result;
    }

    public static class PortTesterResult {
        private int servicePort;
        private int httpPort;

        public int getHttpPort() {
            return httpPort;
        }

        public void setHttpPort(int port) {
            this.httpPort = port;
        }

        public void setServicePort(int servicePort) {
            this.servicePort = servicePort;
        }

        public int getServicePort() {
            return servicePort;
        }

        /**
         * Combines both ports with the usual prime-31 scheme, in line with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.servicePort;
            result = prime * result + this.httpPort;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires the exact same class, so an instance of a subclass never equals a plain
            // result.
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            PortTesterResult other = (PortTesterResult) obj;
            if (this.servicePort != other.servicePort) {
                return false;
            }
            if (this.httpPort != other.httpPort) {
                return false;
            }
            return true;
        }
    }
}
