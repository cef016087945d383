/*
 * Checks a URL and host name, appends a FindProxyForURL call with them to the PAC source, and
 * evaluates the result in a JavaScriptSandbox, returning the script's string value. By default it
 * uses the Graal sandbox with a 15 s CPU limit, a 60 s elapsed limit and a 250-megabyte allocation
 * limit, and every call passes the PAC helper functions to it as bindings.
 */
package com.lorbetec.net.proxy.pac.parser

import com.renrilin.io.BinaryByteUnit
import kotlin.jvm.JvmOverloads
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

/**
 * Evaluate a proxy PAC file using JavaScript.
 *
 * Js code is evaluated using our [JavaScriptSandbox] API.
 */
class JavaxPacScriptParser @JvmOverloads constructor(
        private val source: String,
        private val sandbox: JavaScriptSandbox = GraalJavaScriptSandboxImpl(
                MAX_CPU_TIME,
                MAX_MEMORY_IN_BYTES,
                MAX_ELAPSED_TIME
        )
) : PacScriptParser {

    override fun getScriptSource(): String = source

    override fun toString() = "JavaxPacScriptParser [source=$source, engine=$sandbox]"

    @Throws(ProxyEvaluationException::class)
    override fun evaluate(url: String, hostname: String): String {
        // The allowed characters exclude quotes and backslashes, so the url cannot end the string
        // literal it is placed in, and an empty url fails. This exception is thrown before the try
        // block, so it is not wrapped.
        if (!Regex("""[-a-zA-Z0-9+&@#/%?=~_|!:,.;\[\]]*[-a-zA-Z0-9+&@#/%=~_|]""").matches(url)) {
            throw IllegalArgumentException("invalid url argument, url=$url")
        }

        // Accept a host name, or an IPv6 address with or without brackets.
        val hostRegex =
                """^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\-]*[a-zA-Z0-9])\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\-]*[A-Za-z0-9])$"""
        // Only the full eight-group form matches, so fe80::1 is rejected while
        // [2001:db8:0:0:0:0:0:1] is accepted.
        val ipv6HostRegex = """([a-fA-F0-9]{1,4}:){7}[a-fA-F0-9]{1,4}"""
        val ipv6HostRegexBraces = """\[$ipv6HostRegex]"""
        if (!(Regex(hostRegex).matches(hostname) || Regex(ipv6HostRegexBraces).matches(hostname) ||
                        Regex(ipv6HostRegex).matches(hostname))) {
            throw IllegalArgumentException("invalid host argument, host=$hostname")
        }

        val bindings = mapOf(
            "dateRange" to PacScriptMethods.DateRangeProxy(),
            "dnsDomainIs" to PacScriptMethods.DnsDomainIsFunction(),
            "dnsDomainLevels" to PacScriptMethods.DnsDomainLevelsFunction(),
            "dnsResolve" to PacScriptMethods.DnsResolveFunction(),
            "isInNet" to PacScriptMethods.IsInNetProxy(),
            "isPlainHostName" to PacScriptMethods.IsPlainHostNameFunction(),
            "isResolvable" to PacScriptMethods.IsResolvableFunction(),
            "localHostOrDomainIs" to PacScriptMethods.LocalHostOrDomainIsFunction(),
            "myIpAddress" to PacScriptMethods.MyIpAddressFunction(),
            "shExpMatch" to PacScriptMethods.ShExpMatchFunction(),
            "timeRange" to PacScriptMethods.TimeRangeProxy(),
            "weekdayRange" to PacScriptMethods.WeekdayRangeProxy()
        )
        try {
            check(source.contains(PROXY_FUNCTION_NAME)) {
                "Script source is missing function $PROXY_FUNCTION_NAME(url, host)"
            }
            val script = "$source\n" +
                    " ;$PROXY_FUNCTION_NAME (\"$url\", \"$hostname\");"

            return sandbox.evaluate(script, bindings)
        } catch (e: Exception) {
            // Sandbox limit breaches, script errors and the missing-function check all surface
            // here with their cause kept.
            throw ProxyEvaluationException("Error while executing PAC script: ${e.message}", e)
        }
    }

    companion object {
        private const val PROXY_FUNCTION_NAME = "FindProxyForURL"
        private val MAX_CPU_TIME = 15.seconds.toJavaDuration()
        private val MAX_ELAPSED_TIME = 60.seconds.toJavaDuration()
        private val MAX_MEMORY_IN_BYTES = 250.megabytes()
    }
}

private fun Int.megabytes(): Long = BinaryByteUnit.MEGABYTE.asBytes(this).toLong()
