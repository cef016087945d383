package com.lorbetec.net.proxy.pac.parser;

/**
 * An evaluator of PAC scripts.
 */
public interface PacScriptParser {
    String getScriptSource();

    /**
     * May return null or "undefined"; both mean no proxies.
     */
    String evaluate(String url, String host) throws ProxyEvaluationException;
}
