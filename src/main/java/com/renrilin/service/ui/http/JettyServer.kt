/*
 * Runs the HTTPS server that serves the UI's REST and WebSocket endpoints. start reads the
 * keystore and the listen address from the dependency bridge and configures TLS. It then builds a
 * connector, registers the REST servlets under fixed path prefixes and adds the WebSocket endpoint
 * before starting Jetty. addHandler filters every registration through feature toggles, so a
 * disabled handler's path is left unmapped. stop acts on the same lazily built Server instance
 * that start configured.
 */
package com.renrilin.service.ui.http

import com.ixlatra.service.CPService
import com.ixlatra.service.DependencyInjectionBridge
import com.ixlatra.service.authorityAddressFallback.AuthorityAddressFallbacksRestHandler
import com.ixlatra.service.ui.http.LegacyHttpHandler
import com.ixlatra.service.ui.http.messageHandler.AddRestoreRequestMessageHandler
import com.ixlatra.service.ui.http.messageHandler.BackupSetsRestHandler
import com.ixlatra.service.ui.http.rest.ApplicationStatusRestHandler
import com.ixlatra.service.ui.http.rest.AuthTokenRestHandler
import com.ixlatra.service.ui.http.rest.BackupConfigRestHandler
import com.ixlatra.service.ui.http.rest.BackupSetRestHandler
import com.ixlatra.service.ui.http.rest.BasicBackupSetRestHandler
import com.ixlatra.service.ui.http.rest.BasicRestoreJobRestHandler
import com.ixlatra.service.ui.http.rest.ContentViewEventRestHandler
import com.ixlatra.service.ui.http.rest.CustomDataKeyRestHandler
import com.ixlatra.service.ui.http.rest.DataKeyRestHandler
import com.ixlatra.service.ui.http.rest.GeneralSettingsRestHandler
import com.ixlatra.service.ui.http.rest.LocalArchiveRestHandler
import com.ixlatra.service.ui.http.rest.LogLevelRestHandler
import com.ixlatra.service.ui.http.rest.LogRestHandler
import com.ixlatra.service.ui.http.rest.LoginConfigurationRestHandler
import com.ixlatra.service.ui.http.rest.LoginSetupRestHandler
import com.ixlatra.service.ui.http.rest.ManifestReplaceRestHandler
import com.ixlatra.service.ui.http.rest.MigrationConfigRestHandler
import com.ixlatra.service.ui.http.rest.NetworkStateRestHandler
import com.ixlatra.service.ui.http.rest.PathWritableRestHandler
import com.ixlatra.service.ui.http.rest.PingRestHandler
import com.ixlatra.service.ui.http.rest.PrivatePasswordDataKeyRestHandler
import com.ixlatra.service.ui.http.rest.ReplaceDeviceRestHandler
import com.ixlatra.service.ui.http.rest.ServiceBackupConfigRestHandler
import com.ixlatra.service.ui.http.rest.ServicePeerConfigRestHandler
import com.ixlatra.service.ui.http.rest.ServiceUIConfigRestHandler
import com.ixlatra.service.ui.http.rest.SocialNetworkConfigRestHandler
import com.ixlatra.service.ui.http.rest.SocialNetworkRestHandler
import com.ixlatra.service.ui.http.rest.WindowsSettingsRestoreJobRestHandler
import com.ixlatra.service.ui.http.rest.WindowsSettingsVersionRestHandler
import com.ixlatra.service.ui.ws.WebSocketEndPoint
import com.renrilin.engine.diag.EngineDiagnosticRestHandler
import com.renrilin.featuretoggle.FeatureToggles
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.win.usersession.WindowsUserSession
import com.renrilin.service.clientcustomization.HomeMessageRestHandler
import com.renrilin.service.clientcustomization.rest.CustomizationRestHandler
import com.renrilin.service.settings.SettingRestHandler
import com.renrilin.service.uiinfo.UIInfoService
import com.renrilin.service.usersession.LogoffWarningRestHandler
import jakarta.servlet.http.HttpServlet
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server.Server

class JettyServer(private val app: CPService, private val jetty: Jetty = JettyImpl()) {
    companion object {
        private val log = LoggerFactory.getLogger(JettyServer::class.java, "UI:: ")
    }

    private val server: Server by lazy {
        // Built on first access and reused, so start and stop act on one Server with at most 10
        // pool threads.
        jetty.createServer(10)
    }

    /**
     * Builds the servlet context with all REST handlers registered.
     */
    private fun buildServletContextHandler(): ServletContextHandler {
        // One authorizer instance is shared by every handler registered below.
        val auth = app.httpTokenAuthorizer
        // Create the handler
        val context = jetty.createServletContextHandler()

        addHandler(context, LegacyHttpHandler(app, auth), "/v0/*")
        addHandler(context, CustomizationRestHandler(app, auth), "/v1/ClientCustomization/*")
        addHandler(context, DataKeyRestHandler(app, auth), "/v1/DataKey/*")
        // These two handlers also take the UI login monitor, unlike the others.
        addHandler(context, PrivatePasswordDataKeyRestHandler(app, auth, app.ui.loginMonitor), "/v1/PrivatePasswordDataKey/*")
        addHandler(context, CustomDataKeyRestHandler(app, auth, app.ui.loginMonitor), "/v1/CustomDataKey/*")
        addHandler(context, BackupSetRestHandler(app, auth), "/v1/BackupSet/*")
        addHandler(context, ServiceBackupConfigRestHandler(app, auth), "/v1/ServiceBackupConfig/*")
        addHandler(context, ServiceUIConfigRestHandler(app, auth), "/v1/ServiceUIConfig/*")
        addHandler(context, GeneralSettingsRestHandler(app, auth), "/v1/GeneralSettings/*")
        addHandler(context, ServicePeerConfigRestHandler(app, auth), "/v1/ServicePeerConfig/*")
        addHandler(context, BackupConfigRestHandler(app, auth), "/v1/BackupConfig/*")
        addHandler(context, SocialNetworkConfigRestHandler(app, auth), "/v1/SocialNetworkConfig/*")
        addHandler(context, SocialNetworkRestHandler(app, auth), "/v1/SocialNetwork/*")
        addHandler(context, WindowsSettingsVersionRestHandler(app, auth), "/v1/WindowsSettingsVersion/*")
        addHandler(context, WindowsSettingsRestoreJobRestHandler(app, auth), "/v1/WindowsSettingsRestoreJob/*")
        addHandler(context, MigrationConfigRestHandler(app, auth), "/v1/MigrationConfig/*")
        addHandler(context, AuthTokenRestHandler(app, auth), "/v1/AuthToken/*")
        addHandler(context, PathWritableRestHandler(app, auth), "/v1/PathWritable/*")
        addHandler(context, LoginSetupRestHandler(app, auth), "/v1/LoginSetup/*")

        addHandler(context, ContentViewEventRestHandler(app, auth), "/v1/ContentViewEvent/*")
        addHandler(context, ReplaceDeviceRestHandler(app, auth), "/v1/ReplaceDevice/*")
        addHandler(context, LocalArchiveRestHandler(app, auth), "/v1/LocalArchive/*")
        addHandler(context, LoginConfigurationRestHandler(app, auth), "/v1/LoginConfiguration/*")

        addHandler(context, BasicBackupSetRestHandler(app, auth), "/v1/BasicBackupSet/*")
        addHandler(context, BasicRestoreJobRestHandler(app, auth), "/v1/BasicRestoreJob/*")
        addHandler(context, ApplicationStatusRestHandler(app, auth), "/v1/ApplicationStatus/*")
        addHandler(context, HomeMessageRestHandler(app, auth), "/v1/HomeMessage/*")
        addHandler(context, SettingRestHandler(app, auth), "/v1/Setting/*")
        addHandler(context, BackupSetsRestHandler(app, auth), "/v1/BackupSets/*")
        addHandler(context, AddRestoreRequestMessageHandler(app, auth), "/v1/AddRestore/*")
        addHandler(context, PingRestHandler(app, auth), "/v1/Ping/*")
        addHandler(context, LogRestHandler(app, auth), "/v1/Log/*")
        addHandler(context, LogLevelRestHandler(app, auth), "/v1/LogLevel/*")
        addHandler(context, NetworkStateRestHandler(app, auth), "/v1/NetworkState/*")
        addHandler(context, ManifestReplaceRestHandler(app, auth), "/v1/ManifestReplace/*")

        addHandler(context, AuthorityAddressFallbacksRestHandler(app, auth), "/v1/AuthorityAddressFallbacks/*")

        // Diagnostics sit outside the versioned "/v1" tree.
        addHandler(context, EngineDiagnosticRestHandler(app, auth), "/diag/*")
        // The logoff-warning test endpoint is mapped only when WindowsUserSession.isEnv() returns
        // true.
        if (WindowsUserSession.isEnv()) {
            addHandler(context, LogoffWarningRestHandler(app, auth), "/test/LogoffWarning/*")
        }

        return context
    }

    private fun addHandler(servletContextHandler: ServletContextHandler, handler: HttpServlet, path: String) {
        // Checked per handler class, so the handler object has already been built even when it is
        // skipped, and its path then gets no servlet.
        if (FeatureToggles.isAssociatedFeatureDisabled(handler::class.java, "A handler was not added")) {
            return
        }

        jetty.addHandler(servletContextHandler, handler, path)
    }

    fun start() {
        log.info("Starting Jetty...")
        // Dependencies are fetched when start runs, not at construction, so they must be available
        // by then.
        val keystoreService = DependencyInjectionBridge.getDependency(KeystoreService::class.java)
        val uiInfoSvc = DependencyInjectionBridge.getDependency(UIInfoService::class.java)
        val directUIAddressDetails = uiInfoSvc.uiConnectionDetails
        val sslContextFactory = jetty.createSslContextServer()
        sslContextFactory.setKeyStore(keystoreService.keystore)
        sslContextFactory.setKeyStorePassword(keystoreService.keystorePassword)
        // The keystore from KeystoreService must be in JKS format to load with this type.
        sslContextFactory.setKeyStoreType("JKS")
        // Only cipher suites whose names match this pattern are enabled, which limits key exchange
        // to ECDHE.
        sslContextFactory.setIncludeCipherSuites("TLS_ECDHE.*")
        // Excluding these leaves TLS 1.2 and newer as the only accepted protocols.
        sslContextFactory.setExcludeProtocols("SSLv2", "SSLv3", "TLSv1", "TLSv1.1")
        sslContextFactory.isRenegotiationAllowed = false
        // The SNI host check is turned off, so clients may connect with a host name the
        // certificate does not list.
        val serverConnector = jetty.createServerConnector(server, sslContextFactory, HttpVersion.HTTP_1_1.asString(), false).apply {
            // The listen address and port come from the UI connection details looked up above.
            host = directUIAddressDetails.address
            port = directUIAddressDetails.port
        }
        val contextHandler = buildServletContextHandler()
        server.apply {
            // On stop, Jetty waits up to 5000 ms for a graceful shutdown.
            stopTimeout = 5000L
            // The TLS connector is the server's only connector, so no plain HTTP listener exists.
            connectors = listOf(serverConnector).toTypedArray()
            handler = contextHandler
        }
        // Must run after the handler is attached and before server.start, because the WebSocket
        // configurator runs during context startup.
        jetty.configureWebSockets(contextHandler, WebSocketEndPoint::class.java)
        server.start()

        // Logs the host and port configured on the connector once start has returned.
        log.info("Jetty {} LISTENING on {}:{}", jetty.getVersion(), serverConnector.host, serverConnector.port)
    }

    fun stop() {
        log.info("Stopping Jetty...")
        // If start was never called, this first builds the lazy server and then stops it.
        server.stop()
        log.info("Jetty is NO longer listening")
    }
}
