/*
 * Sends a deauthorize request to the CPC peer obtained at construction, and handles the reply in
 * finishRun. A missing or unsuccessful response is logged with its first error, or with
 * CPC_UNAVAILABLE when there is no response. If CPC was not required, the computer is then
 * deauthorized locally anyway. When a new GUID was supplied, the local step uses
 * deauthorizeWithGuid and logs the identity change; otherwise it uses plain deauthorize. A
 * successful response leads to no action here.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

public class CPCDeauthorizeBlockingRequestor
        extends BlockingRequester<CPCDeauthorizeRequestMessage, CPCDeauthorizeResponseMessage> {
    private static final Logger log =
            LoggerFactory.getLogger(CPCDeauthorizeBlockingRequestor.class);

    private final boolean cpcRequired;
    /**
     * The same value also goes into the request message; null selects plain deauthorize in the
     * forced path.
     */
    private final Long newGuid;
    private final CPService app;

    public CPCDeauthorizeBlockingRequestor(
            final CPService app, final Long newGuid,
            final boolean deactivate, final boolean cpcRequired) {
        super(app.getPeer().getCPC(), new CPCDeauthorizeRequestMessage(newGuid, deactivate),
                MessageHandlingTelemeter.noOpTelemeter());
        this.cpcRequired = cpcRequired;
        this.app = app;
        this.newGuid = newGuid;
    }

    @Override
    public void finishRun(CPCDeauthorizeResponseMessage response) {
        // A null response counts as a failure, the same as an unsuccessful one.
        final boolean success = response != null && response.isSuccess();
        if (!success) {
            Enum<?> error = response != null
                    ? response.firstError() : CPErrors.Global.CPC_UNAVAILABLE;
            log.warn("Unable to deauthorize computer via CPC", error);

            // if response failed but not required
            if (!this.cpcRequired) {
                log.warn("Force deauthorize since cpc was not required.");
                if (newGuid != null) {
                    // Both GUIDs are read from app, before and after the switch, so the log shows
                    // the identity app actually holds rather than the requested value.
                    long oldGuid = app.getMyGuid();
                    app.deauthorizeWithGuid(newGuid, false, null, "Command 'guid' " + newGuid);
                    long newestGuid = app.getMyGuid();
                    log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newestGuid);
                } else {
                    app.deauthorize(null, "Command 'deauthorize'");
                }
            }
        }
    }
}
