/*
 * Base for scan events, carrying an optional snapshot of scan statistics that is serialized to
 * JSON. The constructor unwraps the Optional and leaves the field null when the Optional is absent
 * or itself null. toJson finds the statistics in the Gson tree by the key SCAN_STATS_FIELD, writes
 * the counts in explicitly and returns only that nested object. fromObject copies parent state
 * first and then shares the statistics reference.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.path.IScanStats;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

/**
 * Base message for scan events.
 */
public class ScanStatsMessage extends AbstractServiceResponseMessage implements IHttpMessage, IWebSocketEventMessage,
IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 7782249934266425434L;

    /**
     * The field name must stay equal to SCAN_STATS_FIELD, because toJson looks up the serialized
     * statistics under that key.
     */
    private IScanStats scanStats = null;

    @VisibleForTesting
    protected static final String SCAN_STATS_FIELD = "scanStats";
    protected static final String CURRENT_SCAN_PATH_FIELD = "curScanPath";
    protected static final String SCAN_PATHS_FIELD = "scanPaths";
    protected static final String NUM_FILES_FIELD = "numFiles";
    protected static final String NUM_DIRECTORIES_FIELD = "numDirectories";
    protected static final String NUM_IGNORED_FIELD = "numIgnored";
    protected static final String NUM_SYMLINKS_FIELD = "numSymlinks";
    protected static final String TOTAL_FILES = "totalFiles";
    protected static final String TOTAL_SIZE_FIELD = "totalSize";

    public ScanStatsMessage() {}

    public ScanStatsMessage(Optional<IScanStats> scanStats) {
        if (scanStats != null && scanStats.isPresent()) {
            this.scanStats = scanStats.get();
        }
    }

    @Override
    public String toJson() {
        // Serialize through a Gson instance that skips the scan path fields.
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        jsonBuilder.excludeFields(CURRENT_SCAN_PATH_FIELD, SCAN_PATHS_FIELD);

        // Builds a tree rather than a string so the nested statistics object can be edited before
        // output.
        final JsonObject json = jsonBuilder.create().toJsonTree(this).getAsJsonObject();
        final JsonElement scanStatsJsonElement = json.get(SCAN_STATS_FIELD);
        // When the tree has a statistics entry, the result is that inner object alone rather than
        // the whole message. Otherwise the full message JSON is returned.
        if (scanStatsJsonElement != null) {
            // Add the core counts explicitly.
            final JsonObject scanStatsJson = json.get(SCAN_STATS_FIELD).getAsJsonObject();
            scanStatsJson.addProperty(NUM_FILES_FIELD, scanStats.getNumFiles());
            scanStatsJson.addProperty(NUM_DIRECTORIES_FIELD, scanStats.getNumDirectories());
            scanStatsJson.addProperty(NUM_SYMLINKS_FIELD, scanStats.getNumSymlinks());
            scanStatsJson.addProperty(NUM_IGNORED_FIELD, scanStats.getNumIgnored());
            scanStatsJson.addProperty(TOTAL_FILES, scanStats.getTotalFiles());
            // Force treated as string to avoid any long value conversions.
            scanStatsJson.addProperty(TOTAL_SIZE_FIELD, "" + scanStats.getTotalSize());
            return scanStatsJson.toString();
        }
        return json.toString();
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);

        final ScanStatsMessage msg = (ScanStatsMessage)o;
        // The statistics object is shared with the source, not copied.
        this.scanStats = msg.scanStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
