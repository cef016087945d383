package com.lorbetec.net.proxy.pac.parser

/**
 * The returned string is the value of the script's last expression. Callers append a function call
 * to get its result.
 */
interface JavaScriptSandbox {

    /**
     * Run a JavaScript code in a secure sandbox, preventing any access to the underlying operating system (e.g.
     * JNI or access to classes).
     *
     * @param scriptSource the JavaScript source code to evaluate.
     * @param bindings objects exposed to the script under the given names.
     * @throws IllegalStateException when the script exceeds its memory, CPU time or elapsed time limits.
     * @return the evaluation result.
     */
    fun evaluate(scriptSource: String, bindings: Map<String, Any>): String
}
