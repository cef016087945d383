/*
 * Keeps the current alerts keyed by guid, together with two flags telling whether an alert, and a
 * desktop alert, arrived since the flags were last cleared. An alert is recorded once per guid
 * unless the stored one has expired, and its history message, if any, is written to the history
 * log. Expired alerts, and update alerts for a version no newer than the running one, are pruned
 * by cleanup, which list runs first. The flags are cleared when the cache empties or through
 * clearNewAlert. The desktop flag also drops once no stored alert carries flag 1.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LRICache;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlertModel extends Model {

    private static final long serialVersionUID = -7065600987568480434L;

    private static final Logger log = LoggerFactory.getLogger(AlertModel.class);

    private final LRICache<String, IAlert> alerts = new LRICache<>(100);
    private boolean newAlert = false;
    private boolean newDesktopAlert = false;

    public AlertModel() {
    }

    public void clear() {
        alerts.clear();
        newAlert = false;
        newDesktopAlert = false;
    }

    public List<IAlert> list() {
        cleanup(); // first, clean up
        final List<IAlert> list = new ArrayList<>();
        for (final Object element : alerts.values()) {
            final IAlert a = (IAlert) element;
            list.add(a);
        }
        return list;
    }

    public IAlert get(final String guid) {
        final IAlert alert = alerts.get(guid);
        return alert;
    }

    public boolean add(final IAlert alert) {
        final IAlert a = get(alert.getGuid());
        // An unexpired alert with the same guid blocks the add, and false is returned; addReplace
        // removes first, so the new alert always goes in.
        if (a == null || a.isExpired()) {
            alerts.put(alert.getGuid(), alert);
            newAlert = true;
            // flag 1: desktop alert
            newDesktopAlert |= alert.isFlags(1);
            if (LangUtils.hasValue(alert.getHistoryMessage())) {
                final String appName = CPText.getAppName();
                final Object[] objectArray = alert.getHistoryMessageObjects();
                final List<Object> objectList = new ArrayList<>();
                // The app name is put first, so a message with objects [x, y] is logged with
                // arguments [appName, x, y].
                objectList.add(appName);
                for (final Object obj : objectArray) {
                    objectList.add(obj);
                }
                // flag 2: log as warning
                if (alert.isFlags(2)) {
                    HistoryLogger.warning(alert.getHistoryMessage(), objectList.toArray());
                } else {
                    HistoryLogger.info(alert.getHistoryMessage(), objectList.toArray());
                }
            }
            return true;
        }
        return false;
    }

    public boolean addReplace(final IAlert alert) {
        // True when either an old alert was removed or the new one was added.
        var changed = remove(alert.getGuid());
        changed |= add(alert);
        return changed;
    }

    public boolean remove(final String guid) {
        final IAlert oldAlert = alerts.remove(guid);
        if (alerts.isEmpty()) {
            clearNewAlert();
        }
        return oldAlert != null;
    }

    /**
     * Removes expired alerts and update alerts for versions already installed
     */
    public boolean cleanup() {
        var removed = false;
        var desktopAlertExists = false;
        // Iteration and removal happen while holding the cache's lock, and the desktop flag is
        // recomputed from the alerts that survive.
        synchronized (alerts) {
            for (final Iterator<String> iter = alerts.keySet().iterator(); iter.hasNext(); ) {
                final String key = iter.next();
                final IAlert alert = alerts.get(key);
                if (isCleanupAlert(alert)) {
                    iter.remove();
                    removed = true;
                } else {
                    desktopAlertExists |= alert.isAnyFlags(1);
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        if (!desktopAlertExists) {
            // also clear if there are no desktop alerts
            newDesktopAlert = false;
        }
        return removed;
    }

    private boolean isCleanupAlert(final IAlert alert) {
        if (alert.isExpired()) {
            return true;
        }
        // For example, an update alert offering version 5 is dropped when version 5 or later is
        // running.
        if (alert instanceof final UpdateAvailableAlert uaa && uaa.getAvailableVersion() <= CPVersion.getVersion()) {
            return true;
        }
        return false;
    }

    public void clearNewAlert() {
        newAlert = false;
        newDesktopAlert = false;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    public boolean isNewDesktopAlert() {
        return newDesktopAlert;
    }

    /**
     * Removes every alert that is an instance of the type, subclasses included, and clears both
     * flags if none remain.
     */
    public boolean removeType(final Class<?> type) {
        var removed = false;
        synchronized (alerts) {
            for (final Iterator<String> iter = alerts.keySet().iterator(); iter.hasNext(); ) {
                final String key = iter.next();
                final IAlert alert = alerts.get(key);
                if (type.isInstance(alert)) {
                    iter.remove();
                    removed = true;
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }
        return removed;
    }

    public void log() {
        try {
            log.info("AlertModel.newAlert=" + newAlert);
            log.info("AlertModel.newDesktopAlert=" + newDesktopAlert);
            for (final IAlert a : list()) {
                log.info("AlertModel.alert=" + a);
            }
        } catch (final Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("AlertModel[ ");
        buffer.append(alerts);
        buffer.append(" ]");
        return buffer.toString();
    }
}
