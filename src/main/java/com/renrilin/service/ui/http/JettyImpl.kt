/*
 * Implements Jetty with direct calls into the Jetty 12 ee10 APIs and keeps no state of its own.
 * Every method builds or wires up one Jetty object. The connector stacks TLS over HTTP/1.x. The
 * WebSocket setup registers a callback on the context handler rather than acting at once.
 */
package com.renrilin.service.ui.http

import jakarta.servlet.http.HttpServlet
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool

class JettyImpl : Jetty {
    override fun getVersion(): String = org.eclipse.jetty.util.Jetty.VERSION

    override fun createServer(maxThreads: Int): Server {
        // The thread pool caps request and connector threads at maxThreads.
        return Server(QueuedThreadPool(maxThreads))
    }

    override fun createServletContextHandler(): ServletContextHandler {
        return ServletContextHandler()
    }

    override fun createSslContextServer(): SslContextFactory.Server {
        return SslContextFactory.Server()
    }

    override fun createServerConnector(server: Server, context: SslContextFactory.Server, nextProtocol: String, sniHostCheck: Boolean): ServerConnector {
        // The SSL factory passes decrypted bytes to the factory whose protocol name equals
        // nextProtocol, so that name must match the HttpConnectionFactory's protocol.
        val sslConnectionFactory = SslConnectionFactory(context, nextProtocol)
        val httpConfiguration = HttpConfiguration()
        httpConfiguration.addCustomizer(SecureRequestCustomizer().apply {
            // When false, requests whose Host header does not match the certificate's SNI names
            // are still accepted.
            setSniHostCheck(sniHostCheck)
        })
        val connectionFactory = HttpConnectionFactory(httpConfiguration)
        return ServerConnector(server, sslConnectionFactory, connectionFactory)
    }

    override fun <T> configureWebSockets(contextHandler: ServletContextHandler, endpointClass: Class<T>) {
        // Jetty runs this configurator while the context starts, so this must be called before the
        // server is started.
        JakartaWebSocketServletContainerInitializer.configure(contextHandler) { _, container ->
            // Add WebSocket endpoints to the webSocket container.
            container.addEndpoint(endpointClass)
        }
    }

    override fun addHandler(servletContextHandler: ServletContextHandler, handler: HttpServlet, path: String) {
        // Each call wraps the servlet in a new holder mapped to the given path spec.
        servletContextHandler.addServlet(ServletHolder(handler), path)
    }
}
