/*
 * Declares the Jetty operations JettyServer needs, which lets a test or alternate implementation
 * replace the real Jetty calls. createServerConnector combines a server and a configured TLS
 * factory into a connector.
 */
package com.renrilin.service.ui.http

import jakarta.servlet.http.HttpServlet
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.util.ssl.SslContextFactory

/**
 * Encapsulates jetty details.
 */
interface Jetty {
    fun getVersion(): String
    fun createServer(maxThreads: Int): Server
    fun createServletContextHandler(): ServletContextHandler
    fun createSslContextServer(): SslContextFactory.Server
    /**
     * nextProtocol names the protocol the TLS layer hands decrypted traffic to.
     */
    fun createServerConnector(server: Server, context: SslContextFactory.Server, nextProtocol: String, sniHostCheck: Boolean): ServerConnector
    fun <T> configureWebSockets(contextHandler: ServletContextHandler, endpointClass: Class<T>)
    fun addHandler(servletContextHandler: ServletContextHandler, handler: HttpServlet, path: String)
}
