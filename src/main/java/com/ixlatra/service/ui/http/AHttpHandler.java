/*
 * Base servlet for the UI's HTTP-REST endpoints. service asks the subclass for an HttpResponse
 * through getResponse and turns each known exception into an error status with a JSON error body.
 * It then writes the result as UTF-8 bytes. Subclasses share the app, the runtime captured at
 * construction and the token authorizer, and call checkAuthorized to reject a request before doing
 * work.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.core.ApplicationException;
import com.renrilin.core.CommandException;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.service.IApiClientRuntime;
import com.google.common.net.MediaType;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public abstract class AHttpHandler extends HttpServlet implements IHttpHandler {
    /**
     * For HttpServlet.
     */
    private static final long serialVersionUID = -5056595072242833021L;

    private static final Logger log = LoggerFactory.getLogger(AHttpHandler.class, "UI:: ");

    /** CPService reference. */
    @Deprecated
    protected final CPService app;
    protected final HttpTokenAuthorizer httpAuthorizer;
    protected final IApiClientRuntime runtime;

    public AHttpHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        this.app = app;
        this.runtime = app.getRuntime();
        this.httpAuthorizer = httpAuthorizer;
    }

    protected boolean isHttpAuthDisabled() {
        return app.getUI().isHttpAuthDisabled();
    }

    @Override
    protected void service(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
            throws IOException {

        // These defaults stand unless a branch overwrites them: a successful getResponse replaces
        // all three, while the error branches keep the JSON type.
        String responseJSON = "{}";
        MediaType contentType = MediaType.JSON_UTF_8;
        final SimpleResponseMessage errorResponse = new SimpleResponseMessage();
        int statusCode;
        // Catch order matters here. BadRequestException extends CommandException, so its catch
        // must come before the CommandException one, or Java rejects it as unreachable. The last
        // catch takes anything not matched above and reports a generic internal error.
        try {
            final HttpResponse response = getResponse(httpRequest);
            responseJSON = response.body;
            statusCode = response.statusCode;
            contentType = response.contentType;
        } catch (final UnauthorizedException ue) {
            errorResponse.addError(ue.getError());
            statusCode = HttpServletResponse.SC_UNAUTHORIZED;
            log.debug("Invalid token while handling HTTP-REST request.", ue);
        } catch (final BadRequestException bre) {
            errorResponse.addError(bre.getError());
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
            log.debug("Bad request while handling HTTP-REST request.", bre);
        } catch (final MethodNotAllowedException mnae) {
            errorResponse.addError(mnae.getError());
            statusCode = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            log.warn("Method not allowed while handling HTTP-REST request.", mnae);
        } catch (final ApplicationException ae) {
            errorResponse.addError(ae.getError());
            statusCode = ae.getStatusCode();
            log.debug("Application error: {}", ae.getError());
        } catch (final NotFoundException ne) {
            errorResponse.addError(ne.getError());
            statusCode = HttpServletResponse.SC_NOT_FOUND;
            log.debug("No content found for request, {}", httpRequest);
        } catch (final CommandException ce) {
            // Unlike the other branches, the exception's message is added alongside the error
            // code, so the client also sees the detail text.
            errorResponse.addError(ce.getError(), ce.getMessage());
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            log.debug("Application error, {}: {}", ce.getError(), ce.getMessage());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag and returns without setting a status or writing
            // anything, so the container decides what the client receives.
            Thread.currentThread().interrupt();
            log.debugWithTraceStack("Request interrupted.", e);
            return;
        } catch (final Exception t) {
            errorResponse.addError(IHttpConstants.Error.INTERNAL_SERVER_ERROR);
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            log.debug("Internal error while handling HTTP-REST request.", t);
        }

        try {
            // When an error was recorded, the serialized error message replaces the handler's
            // body; a successful request keeps the body from getResponse.
            if (!errorResponse.isSuccess()) {
                responseJSON = errorResponse.toJson();
            }

            httpResponse.setStatus(statusCode);

            // A null or blank body sends only the status: no content type or length is set and
            // nothing is written.
            if (StringUtils.isNotBlank(responseJSON)) {
                httpResponse.setContentType(contentType.toString());

                // UTF-8 is the default encoding.
                final byte[] responseBytes = responseJSON.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count; for example "é" is
                // one char but two bytes.
                httpResponse.setContentLength(responseBytes.length);
                httpResponse.getOutputStream().write(responseBytes);
                httpResponse.getOutputStream().flush();

            } else {
                log.debug("No body sent in HTTP response.");
            }

            log.traceWithNewlines("Sending response - response=\n{}", httpResponse);

            log.debug("DONE - Send and close session");

        } catch (final IOException ioe) {
            log.debug("IOException while sending HTTP response: {}", ioe);
        } catch (final Throwable t) {
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.warn("Unable to send HTTP response.", t);
        } finally {
            IOUtil.close(httpResponse.getOutputStream());
        }
    }

    /**
     * Strips at most one leading and one trailing slash: "/alerts/" gives "alerts", "//a" gives
     * "/a", and "/" gives "". Null or blank input gives "".
     */
    static String getHandlerPath(final String rawPath) {
        if (StringUtils.isBlank(rawPath)) {
            return "";
        }

        String handlerPath = rawPath;
        if (handlerPath.startsWith("/")) {
            handlerPath = handlerPath.substring(1);
        }
        if (handlerPath.endsWith("/")) {
            handlerPath = handlerPath.substring(0, handlerPath.length() - 1);
        }
        return handlerPath;
    }

    /**
     * Read a stream into a string
     */
    protected static String convertStreamToString(final InputStream is) {
        // Note: Closing Scanner closes the underlying stream.
        try (Scanner scanner = new Scanner(is)) {
            // The \A delimiter matches only at the start of input, so the whole stream comes back
            // as one token. An empty stream yields "".
            final java.util.Scanner s = scanner.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Try to determine if we're in a remote UI session.
     *
     * @param httpRequest
     * @return true if we believe this to be a remote UI session based on the provided request.
     */
    public static boolean isRemoteUISession(final HttpServletRequest httpRequest) {

        // The name of the interface that received the request; any non-loopback binding counts as
        // remote.
        final String bindAddress = httpRequest.getLocalName();
        if (!InetAddressUtil.isLoopbackAddress(bindAddress)) {
            log.debug("HTTP: Remote UI session detected by the bindAddress={}", bindAddress);
            return true;
        }
        // getServerPort is the port the client addressed, taken from the Host header, and
        // getLocalPort is the accepting socket's port. For example, Host port 443 against local
        // port 8080 counts as remote.
        if (httpRequest.getServerPort() != httpRequest.getLocalPort()) {
            log.debug("HTTP: Remote UI session detected by the port mismatch (serverPort={}, localPort={})", httpRequest.getServerPort(), httpRequest.getLocalPort());
            return true;
        }

        log.trace("HTTP: Local UI session (bindAddress={}, serverPort={}, localPort={})", bindAddress, httpRequest.getServerPort(), httpRequest.getLocalPort());
        return false;
    }

    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        if (!httpAuthorizer.isAuthorized(request)) {
            // service maps this exception to a 401 response, with the exception's error in the
            // body.
            throw new UnauthorizedException();
        }
    }
}
