/*
 * Builds a PAC script parser from source text; creation may fail.
 */
package com.lorbetec.net.proxy.pac.parser;

public interface PacScriptParserFactory {
    PacScriptParser create(String pacFileSource) throws ProxyEvaluationException;
}
