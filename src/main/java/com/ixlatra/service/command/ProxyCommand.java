/*
 * Runs one proxy subcommand named by the first argument, then reports the proxy state. enable,
 * disable and url change the service peer config and reconnect all peers. refresh fetches the
 * remote PAC file with proxy logging at DEBUG, test runs a URL through the cached local PAC file,
 * and log sets the proxy loggers' level. No argument, info, an unknown word, or test or log
 * without a non-blank second argument throws CommandUsageException before anything changes. The
 * result is the subcommand's text followed by the enabled flag, configured PAC URL, last retrieved
 * PAC location and cached PAC file.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.common.config.ServicePeerConfig;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfigReader;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.service.proxy.ProxyAutoConfigService;
import com.renrilin.utils.LangUtils;
import com.lorbetec.net.proxy.pac.ProxyAutoConfigEvaluatorImpl;
import com.lorbetec.service.AgentPaths;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

public class ProxyCommand extends AServiceCommand {

    /**
     * Fetches the remote PAC file and remembers the last URL it was retrieved from.
     */
    private final ProxyAutoConfigService proxyAutoConfigService;
    /**
     * Gives the local PAC file path used by test and by the final report.
     */
    private final AgentPaths agentPaths;

    @Inject
    public ProxyCommand(AgentPaths agentPaths, final ProxyAutoConfigService proxyAutoConfigService) {
        this.proxyAutoConfigService = proxyAutoConfigService;
        this.agentPaths = agentPaths;
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        String output = "";

        boolean reconnectAll = false;

        ServicePeerConfig peerConfig = app.getConfig().servicePeer;

        // Defaulting to info means a call with no arguments hits the usage exception just below.
        String param = args.length > 0 ? args[0] : Option.INFO;

        if (param.equalsIgnoreCase(Option.INFO)) {
            throw new CommandUsageException();
        }

        if (param.equalsIgnoreCase(Option.ENABLE)) {
            peerConfig.useProxy.setValue(true);
            reconnectAll = true;

        } else if (param.equalsIgnoreCase(Option.DISABLE)) {
            peerConfig.useProxy.setValue(false);
            reconnectAll = true;

        } else if (param.equalsIgnoreCase(Option.REFRESH)) {
            // The previous level is read from the service proxy logger only, and both loggers are
            // set back to it; if the fetch throws, they stay at DEBUG.
            Level prevLevel = C42LoggerConfig.getLevel("com.renrilin.service.proxy");
            setProxyLogLevel(Level.DEBUG);
            proxyAutoConfigService.fetchRemotePACFile();
            setProxyLogLevel(prevLevel);

        } else if (param.equalsIgnoreCase(Option.URL)) {
            // Setting a URL also turns the proxy on; with no second argument the URL becomes null,
            // which the report shows as "automatic".
            peerConfig.useProxy.setValue(true);
            if (args.length > 1) {
                peerConfig.remotePACFileUrl.setValue(args[1]);
            } else {
                peerConfig.remotePACFileUrl.setValue(null);
            }
            reconnectAll = true;

        } else if (param.equalsIgnoreCase(Option.TEST) && args.length > 1 && StringUtils.isNotBlank(args[1])) {
            String url = args[1];

            // Build PAC parser
            Path localPath = agentPaths.getPacFile();

            if (localPath.toFile().exists()) {
                final ProxyAutoConfigReader pac = new ProxyAutoConfigReader(localPath, true, new ProxyAutoConfigEvaluatorImpl());

                // Run the proxy samples passed in through the PAC parser
                Location loc = new Location(url);
                List<ProxyAddressOrDirect> proxies = pac.getProxies(loc);

                // Either text ends with a blank line so it sits apart from the status lines
                // appended later.
                if (proxies.isEmpty()) {
                    output = "No proxies returned.\n\n";
                } else {
                    output = LangUtils.toString(proxies) + "\n\n";
                }
            } else {
                output = "Local PAC file doesn't exist, file=" + localPath + "\n\n";
            }
        } else if (param.equalsIgnoreCase(Option.LOG) && args.length > 1 && StringUtils.isNotBlank(args[1])) {
            String levelStr = args[1];
            // Log4j's toLevel returns DEBUG for a name it does not recognise, so a typo such as
            // "infoo" sets DEBUG rather than failing.
            Level level = Level.toLevel(levelStr);

            output = setProxyLogLevel(level);
        } else {
            throw new CommandUsageException();
        }

        // Only enable, disable and url set this flag, so the reconnect follows a config change.
        if (reconnectAll) {
            app.getPeer().reconnectAll();
        }

        String pacUrl = peerConfig.remotePACFileUrl.getValue();
        pacUrl = StringUtils.isNotBlank(pacUrl) ? pacUrl : "automatic";

        String retrievedUrl = proxyAutoConfigService.getLastRetrievedUrl();
        retrievedUrl = StringUtils.isNotBlank(retrievedUrl) ? retrievedUrl : "none";

        Path localPath = agentPaths.getPacFile();
        String localPathStr = localPath.toFile().exists() ? localPath.toString() : "none";

        // Output is empty here unless test or log wrote text; the enabled flag is formatted from
        // the boolean config value.
        output = MessageFormat.format("{0}Enabled: {1}\nCurrent setting PAC URL: {2}\nLast retrieved PAC location: {3}\nCached PAC file: {4}",
                output, peerConfig.useProxy.getValue(),
                pacUrl, retrievedUrl, localPathStr);
        result.setResult(output);
    }

    // Not currently specifying if the level should be reset after a period of time.
    private String setProxyLogLevel(Level level) {
        C42LoggerConfig.setLevel("com.renrilin.messaging.proxy", level);
        C42LoggerConfig.setLevel("com.renrilin.service.proxy", level);
        return String.format("Proxy logging level set to %s.\n\n", level);
    }

    /**
     * Subcommand words; each is matched ignoring case.
     */
    public interface Option {

        String INFO = "info";
        String ENABLE = "enable";
        String DISABLE = "disable";
        String REFRESH = "refresh";
        String TEST = "test";
        String URL = "url";
        String LOG = "log";
    }
}
