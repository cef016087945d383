package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the addresses of the machine's network interfaces that are up and tells the handlers
 * which addresses came and went. Polling starts with the first handler.
 */
public class NetworkInterfaceWatcher {
    private static final Logger log = LoggerFactory.getLogger(NetworkInterfaceWatcher.class);

    private static final long POLL_SECONDS = 15;
    private static final NetworkInterfaceWatcher INSTANCE = new NetworkInterfaceWatcher();

    public interface INetworkInterfaceHandler {
        void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
    }

    private final List<INetworkInterfaceHandler> handlers = new CopyOnWriteArrayList<>();
    private Set<InetAddress> addresses;
    private ScheduledExecutorService executor;

    public static NetworkInterfaceWatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(INetworkInterfaceHandler handler) {
        handlers.add(handler);
        if (executor == null) {
            addresses = currentAddresses();
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "NetworkInterfaceWatcher");
                t.setDaemon(true);
                return t;
            });
            executor.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public void removeHandler(INetworkInterfaceHandler handler) {
        handlers.remove(handler);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void poll() {
        Set<InetAddress> now = currentAddresses();
        Set<InetAddress> added = new HashSet<>(now);
        Set<InetAddress> removed;
        synchronized (this) {
            added.removeAll(addresses);
            removed = new HashSet<>(addresses);
            removed.removeAll(now);
            addresses = now;
        }
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        log.info("Network addresses changed; added={} removed={}", added, removed);
        for (INetworkInterfaceHandler h : handlers) {
            try {
                h.changedAddresses(added, removed);
            } catch (RuntimeException e) {
                log.warn("Network change handler failed; handler={}", h, e);
            }
        }
    }

    private static Set<InetAddress> currentAddresses() {
        Set<InetAddress> result = new HashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    result.addAll(Collections.list(ni.getInetAddresses()));
                }
            }
        } catch (SocketException e) {
            log.warn("Unable to list network interfaces", e);
        }
        return result;
    }
}
