/*
 * Shows or changes this device's GUID. execute parses case-insensitive options. With no arguments,
 * or with "show", it returns the current GUID and keeps the command UI open. Otherwise it takes a
 * new GUID, either generated or parsed from the first argument. When the CPC is connected and
 * logged in, the model is in reauthorize state, and identity is not being reassigned, the change
 * is forwarded to the CPC on a daemon thread; in the other cases the device is deauthorized
 * locally with the new GUID. A successful local reassignment also resets the replace-device model,
 * records REASSIGN_IDENTITY as the reauthorize error and saves the model.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import org.apache.commons.lang3.StringUtils;

public class GuidCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(GuidCommand.class);

    public interface Option {
        String DEACTIVATE = "deactivate";
        String CPC_REQUIRED = "cpc";
        String SHOW = "show";
        String NEW = "new";
    }

    @Override
    public void execute(CommandResult result, final String... args) throws Exception {
        result.setCloseCommandUI(true);

        boolean reassignIdentity = false;

        // defaults
        boolean cpcRequired = false;
        boolean deactivate = false;
        // Any argument, even an unknown or blank one, turns the default off, so only an explicit
        // "show" displays the GUID then.
        boolean show = !LangUtils.hasElements(args); // default to show if there are no args
        boolean generateGuid = false;

        // parse what the options the user provided
        for (String arg : args) {
            if (StringUtils.isBlank(arg)) continue;
            if (arg.equalsIgnoreCase(Option.DEACTIVATE)) {
                deactivate = true;
            } else if (arg.equalsIgnoreCase(Option.CPC_REQUIRED)) {
                cpcRequired = true;
            } else if (arg.equalsIgnoreCase(CPErrors.Reauthorize.REASSIGN_IDENTITY.name())){
                reassignIdentity = true;
            } else if (arg.equalsIgnoreCase(Option.SHOW)) {
                show = true;
            } else if (arg.equalsIgnoreCase(Option.NEW)) {
                generateGuid = true;
                // The reset happens while parsing, before the show check, so "new show" resets the
                // replace-device model and then only shows the GUID.
                app.getModel().getReplaceDeviceModel().reset();
            }
        }

        if (show) {
            result.setCloseCommandUI(false);
            result.setResult(app.getMyGuid());
            return;
        }

        String generated = " NEW";
        // Generated up front and overwritten when a GUID is parsed; with "new" it only appears in
        // the reason text, while deauthorizeWithNewGuid picks the identity itself.
        Long newGuid = Computer.generateId();

        // The GUID must be the first argument: with "deactivate 12345678" parsing "deactivate"
        // fails and a usage error is returned.
        if (!generateGuid && args.length > 0) {
            try {
                // take the first guid, others are ignored
                String guidString = args[0];
                newGuid = Long.parseLong(guidString);
                generated = "";

                // Accepts 6 to 19 characters and non-negative values: "123456" passes, "12345"
                // fails, and "-12345" has six characters but fails for being negative.
                if (guidString.length() < 6 || guidString.length() >= 20 || newGuid < 0) {
                    log.warn("Unable to set guid, not correctly formatted.");
                    result.setUsageError();
                    return;
                }
            } catch (NumberFormatException e) {
                log.warn("Unable to parse guid param, must be a long. guid=" + args[0] + ", e=" + e.getMessage(), e);
                result.setUsageError();
                return;
            }
        }

        boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid())
                                   && app.getPeer().isCPCLoggedIn();
        // with reassignIdentity the identity is always changed locally
        if (!reassignIdentity && alreadyConnected && app.getModel().isReauthorize()) {
                sendToCPC(result, newGuid, deactivate, cpcRequired);
        } else {
            // When the CPC is required but the forward path was not taken, nothing changes locally
            // and the result reports CPC_UNAVAILABLE.
            if (cpcRequired && app.getModel().isReauthorize()) {
                result.setError(CPErrors.Global.CPC_UNAVAILABLE);
                return;
            }
            runLocal(result, generateGuid, newGuid, generated);
            if (reassignIdentity && result.isSuccess()) {
                app.getModel().getReplaceDeviceModel().reset();
                log.debug("ReplaceDeviceModel reset due to identity reassignment");
                app.getModel().getAppState().setReauthorizeError(CPErrors.Reauthorize.REASSIGN_IDENTITY);
                app.getModel().save();
            }
        }
    }

    private void sendToCPC(CommandResult result, final long newGuid, final boolean deactivate, final boolean cpcRequired) {
        if (app.isUpgrading()) {
            log.debug("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }
        // The requester runs on a daemon thread and the command returns at once, so "forwarded"
        // means only that the request was started, not that the CPC accepted it.
        CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, newGuid, deactivate, cpcRequired);
        Thread thread = new Thread(requester);
        thread.setDaemon(true);
        thread.start();
        result.setResult("Command forwarded to CPC.");
    }

    private void runLocal(CommandResult result, final boolean generateNewGuid, Long newGuid, String generated) {
        long oldGuid = app.getMyGuid();
        if (generateNewGuid) {
            app.deauthorizeWithNewGuid(false, null, "Command 'guid' " + newGuid + generated);
        } else {
            app.deauthorizeWithGuid(newGuid, false, null, "Command 'guid' " + newGuid + generated);
        }
        // Re-read from the app so the reported value is the identity actually in effect, which for
        // "new" differs from the ID generated earlier.
        newGuid = app.getMyGuid();
        log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newGuid);

        result.setResult(newGuid);
    }

}
