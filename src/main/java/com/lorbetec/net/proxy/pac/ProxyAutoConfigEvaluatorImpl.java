/*
 * Resolves which proxies, if any, to use for a URL and host by running a proxy auto-config script.
 * The Path overload checks and reads the file through a validating reader, then hands the text to
 * the String overload. The String overload builds a parser from the factory, evaluates the script
 * and turns the result string into an ordered list of proxy or direct entries. Any read,
 * validation or evaluation failure is logged and gives an empty list instead of an exception.
 */
package com.lorbetec.net.proxy.pac;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.lorbetec.net.proxy.pac.parser.JavaxPacScriptParser;
import com.lorbetec.net.proxy.pac.parser.PacFileValidatingReader;
import com.lorbetec.net.proxy.pac.parser.PacFileValidatingReaderFactory;
import com.lorbetec.net.proxy.pac.parser.PacScriptParser;
import com.lorbetec.net.proxy.pac.parser.PacScriptParserFactory;
import com.lorbetec.net.proxy.pac.parser.ProxyEvaluationException;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Implementation of ProxyAutoConfigEvaluator
 */
public class ProxyAutoConfigEvaluatorImpl
        implements PacScriptParserFactory, ProxyAutoConfigEvaluator {

    /**
     * Shared by all instances; every message gets the same prefix.
     */
    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigEvaluatorImpl.class, "PROXY:: ");

    private static final String PROXY_RULE_KEY  = "PROXY";
    private static final String SOCKS_RULE_KEY  = "SOCKS";
    private static final String DIRECT_RULE_KEY = "DIRECT";

    /**
     * The text a script evaluation yields when FindProxyForURL returns nothing usable; it is
     * handled like a null result.
     */
    private static final String JAVASCRIPT_UNDEFINED = "undefined";

    private final FileUtilityService         fileUtilityService;
    private final PacScriptParserFactory     pacScriptParserFactory;
    private final PacFileValidatingReaderFactory pacFileValidatingReaderFactory;

    /**
     * With this constructor the instance is its own parser factory, so create below builds every
     * parser.
     */
    public ProxyAutoConfigEvaluatorImpl() {
        this.pacScriptParserFactory = this;
        this.fileUtilityService = new FileUtilityService();
        this.pacFileValidatingReaderFactory = PacFileValidatingReader::new;
    }

    /**
     * @param pacScriptParserFactory
     *            the parser factory
     * @param fileUtilityService
     *            the file utilities
     */
    public ProxyAutoConfigEvaluatorImpl(PacScriptParserFactory pacScriptParserFactory,
            FileUtilityService fileUtilityService) {
        // The two-argument PacFileValidatingReader constructor serves as the reader factory.
        this(pacScriptParserFactory, fileUtilityService, PacFileValidatingReader::new);
    }

    /**
     * @param pacScriptParserFactory
     *            the parser factory
     * @param fileUtilityService
     *            the file utilities
     * @param pacFileValidatingReaderFactory
     *            the factory for PAC file readers
     */
    public ProxyAutoConfigEvaluatorImpl(PacScriptParserFactory pacScriptParserFactory,
            FileUtilityService fileUtilityService, PacFileValidatingReaderFactory pacFileValidatingReaderFactory) {

        // Fails fast with NullPointerException, so the getProxies methods never meet a null
        // collaborator.
        Objects.requireNonNull(pacScriptParserFactory);
        Objects.requireNonNull(fileUtilityService);
        Objects.requireNonNull(pacFileValidatingReaderFactory);

        this.pacScriptParserFactory = pacScriptParserFactory;
        this.fileUtilityService = fileUtilityService;
        this.pacFileValidatingReaderFactory = pacFileValidatingReaderFactory;
    }

    @Override
    public PacScriptParser create(String pacFileSource) throws ProxyEvaluationException {
        // Builds a new parser for each call and keeps no cache, so each evaluation works from the
        // source it is given.
        return new JavaxPacScriptParser(pacFileSource);
    }

    @Override
    public List<ProxyAddressOrDirect> getProxies(Path pacFile, String url, String host) {
        // A null path or missing file returns an empty list before url and host are checked, so
        // null arguments are tolerated on this path.
        if (pacFile == null) {
            log.debug("No proxies. No Local Pac File Location Defined");
            return List.of();
        } else if (!pacFile.toFile().exists()) {
            log.debug("No proxies. File missing: {}", pacFile);
            return List.of();
        }

        Preconditions.checkArgument(url != null, "url cannot be null");
        Preconditions.checkArgument(host != null, "host cannot be null");
        // Localhost gets a single DIRECT entry without the file being read.
        if (isLocalhost(host)) {
            log.debug("No proxies for localhost");
            return List.of(ProxyAddressOrDirect.direct());
        }
        String pacFileSource = "";
        try {
            File file = pacFile.toFile();
            PacFileValidatingReader validatingReader = pacFileValidatingReaderFactory.create(file, fileUtilityService);
            // Size is checked before any content is read, so an oversized file is never loaded;
            // the limit is the reader's maximum, compared with a strict less-than.
            if (!validatingReader.isFileSizeValid()) {
                throw new ProxyEvaluationException("File is too large.");
            }
            // Empty when the file cannot be read or has no FindProxyForURL function body matching
            // the reader's pattern.
            pacFileSource = validatingReader.getValidatedContent()
                    .orElseThrow(() -> new ProxyEvaluationException("Invalid proxy auto config file"));
        } catch (Exception e) {
            log.warnWithDebugStack("Problem reading PAC file, will return empty proxy list. pacFile={}, msg={}", e,
                    pacFile, e.toString());
            return List.of();
        }
        return getProxies(pacFileSource, url, host);
    }

    /**
     * Parse the PAC file contents and get the list of proxies that apply to a given URL.
     * @param pacFileSource The PAC file contents.
     * @param url The URL.
     * @param host The hostname.
     * @return A list of proxies. Order is the same as in the PAC file.
     */
    @Override
    public List<ProxyAddressOrDirect> getProxies(String pacFileSource, String url, String host) {
        if (pacFileSource == null) {
            log.info("No proxies. No Pac source defined");
            return List.of();
        }

        Preconditions.checkArgument(url != null, "url cannot be null");
        Preconditions.checkArgument(host != null, "host cannot be null");
        // Unlike the Path overload, localhost gives an empty list here, not a DIRECT entry.
        if (isLocalhost(host)) {
            log.debug("No proxies for localhost");
            return List.of();
        }

        try {
            PacScriptParser scriptParser = pacScriptParserFactory.create(pacFileSource);
            // The script's FindProxyForURL is run with url and host and gives one rule string.
            String result = scriptParser.evaluate(url, host);
            if (result == null || JAVASCRIPT_UNDEFINED.equals(result)) {
                // This is technically not an error condition so no exception.
                log.warn("PAC returned nothing. value={}, url={}, host={}, parser={}, source={}", result, url,
                        host, scriptParser, pacFileSource);
                return List.of();
            }
            log.debug("PAC script returned values; url={}, host={}, result={}", url, host, result);
            return parseResult(result, url, host);
        } catch (ProxyEvaluationException ex) {
            log.warnWithDebugStack("Problem evaluating PAC, will return empty proxy list. msg={}", ex, ex.toString());
        }
        return List.of();
    }

    /**
     * Example: "PROXY a:8080; SOCKS b:1080; DIRECT" gives [proxy a:8080, direct]; the SOCKS entry
     * is logged and dropped, and list order follows the rule order.
     */
    private List<ProxyAddressOrDirect> parseResult(String pacResult, String url, String host) {
        List<ProxyAddressOrDirect> proxyAddrs = new ArrayList<>();
        // Result is one or more tokens delimited by a semicolon and whitespace.
        final String[] tokens = pacResult.split(";");
        for (String token : tokens) {
            // Each token may have leading whitespace
            String[] ruleTokens = token.trim().split("\\s+");
            // Splitting "" still gives a one-element array, so index 0 always exists; keywords
            // match case-sensitively, so "proxy a:80" is unknown.
            switch (ruleTokens[0]) {
            case PROXY_RULE_KEY: {
                Optional<ProxyAddressOrDirect> addr = buildProxyFromTokens(ruleTokens, url, host);
                addr.ifPresent(proxyAddrs::add);
            }
                break;
            case SOCKS_RULE_KEY:
                log.info("SOCKS not supported. Ignoring PAC entry: '{}' url={}, host={}", token, url, host);
                break;
            case DIRECT_RULE_KEY:
                // DIRECT with trailing words is dropped entirely rather than treated as DIRECT.
                if (ruleTokens.length > 1) {
                    log.warn("Invalid tokens after {}. tokens = '{}' url={}, host={}", DIRECT_RULE_KEY, token, url,
                            host);
                } else {
                    proxyAddrs.add(ProxyAddressOrDirect.direct());
                }
                break;
            default:
                log.warn("Unknown rule in PAC. url={}, host={}, rule={}, fullPACRule={}", url, host, token, pacResult);
            }
        }
        return proxyAddrs;
    }

    /**
     * Needs exactly two tokens, keyword and address; a rule with one or three tokens gives empty
     * and is skipped by the caller.
     */
    private Optional<ProxyAddressOrDirect> buildProxyFromTokens(String[] tokens, String url, String host) {
        // The caller dispatches only PROXY rules here, so this check holds for every call from
        // parseResult.
        Preconditions.checkArgument(PROXY_RULE_KEY.equals(tokens[0]));
        if (tokens.length < 2) {
            log.warn("Missing address for PROXY directive. tokens={}, url={}, host={}", Arrays.toString(tokens), url,
                    host);
            return Optional.empty();
        } else if (tokens.length > 2) {
            log.warn("Extra address for PROXY directive. tokens={}, url={}, host={}", Arrays.toString(tokens), url,
                    host);
            return Optional.empty();
        }
        final String proxyAddress = tokens[1];

        final boolean portRequired = false;
        final boolean wildcardAllowed = false;
        if (!InetAddressUtil.isValidAddress(proxyAddress, portRequired, wildcardAllowed)) {
            log.info("Invalid proxy address {}, skipping...", proxyAddress);
            return Optional.empty();
        }

        // When the address has no port, the HostAndPort also has none, and no default port is
        // applied here.
        HostAndPort hap = HostAndPort.fromString(proxyAddress);

        return Optional.of(ProxyAddressOrDirect.proxy(hap));
    }

    private boolean isLocalhost(String host) {
        return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("0.0.0.0")
                || host.equals("::1");
    }
}
