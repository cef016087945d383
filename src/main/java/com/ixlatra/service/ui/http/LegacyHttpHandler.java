/*
 * Serves legacy HTTP requests by turning the request path into a message class, building that
 * message from the JSON body, checking authorization when needed, and passing it by reflection to
 * the matching receiveMessage method on the UI. Responses are gathered through a LegacyHttpSession
 * that is connected to the UI for the request and disconnected in finally. The first service
 * response decides the status code. Parse and class-lookup failures become BadRequestException,
 * while reflection and IO failures become RuntimeException.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.command.CliCheckAuthorizedApiCmd;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.IHttpNoAuthLegacyMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LegacyHttpHandler extends AHttpHandler {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(LegacyHttpHandler.class, IHttpConstants.LOG_PREFIX);

    private static final long serialVersionUID = 9053743806727510589L;

    public LegacyHttpHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse getResponse(final HttpServletRequest req) throws CommandException, InterruptedException {

        log.debug("BEGIN handling legacy request... {}", req.getRequestURI());

        LegacyHttpSession httpSession = null;

        // Computed before the try so the catch blocks can name the message in their errors.
        String messageName = AHttpHandler.getHandlerPath(req.getPathInfo());
        try {

            Class<?> cls = getMessageClassname(messageName);
            
            final String json = AHttpHandler.convertStreamToString(req.getInputStream());
            IMessage msg;
            // An empty or whitespace-only body yields a default-constructed message instead, so
            // the class needs an accessible no-arg constructor or InstantiationException or
            // IllegalAccessException is raised.
            if (StringUtils.isNotBlank(json)) {
                msg = (IMessage) new RestJsonBuilder().create().fromJson(json, cls);
            } else {
                msg = (IMessage) cls.newInstance();
            }

            // See if this request requires authorization
            final boolean checkAuthorized = shouldCheckAuthorized(msg);

            if (checkAuthorized) {
                checkAuthorized(req);  // a CommandException will be thrown if this request is not authorized
            }

            boolean remoteSession = isRemoteUISession(req);
            
            // Create the session that collects the responses
            httpSession = new LegacyHttpSession.Builder().setMessage(msg).setMessageTypeKey(IMessage.class)
                .setRemoteUISession(remoteSession).setNetworkChannel(new HttpNetworkChannel(msg, runtime, app))
                .build();
            // The session is connected before the message is dispatched; once it is built, the
            // finally block disconnects it on every exit path.
            app.getUI().connectHttp(httpSession);

            // Call receiveMessage on the UI for this message type
            invokeMessageReceiver(cls, msg);

            // Blocks until the network channel supplies the responses; InterruptedException and
            // CommandException from here propagate to the caller.
            List<IHttpMessage> responseMessages = httpSession.getResponse();

            // Send the response back to the caller
            boolean hasErrors = false;
            boolean hasSystemError = false;
            boolean hasCPCUnavailableError = false;
            // Non-service messages are skipped, and if none is an AbstractServiceResponseMessage,
            // hasErrors stays false and a 200 response is returned.
            for (IHttpMessage resMsg : responseMessages) {
                if (!(resMsg instanceof AbstractServiceResponseMessage)) {
                    continue;
                }

                final AbstractServiceResponseMessage responseMsg = (AbstractServiceResponseMessage) resMsg;

                // Only the first response message is checked
                hasErrors = !responseMsg.isSuccess();

                // If the error is SYSTEM then return a HTTP 5xx error code instead of a 400
                final List<CPErrors.Error> errors = responseMsg.getErrors();
                for (CPErrors.Error e : errors) {
                    if (CPErrors.Global.SYSTEM.equals(e.getId())) {
                        hasSystemError = true;
                    } else if (CPErrors.Global.CPC_UNAVAILABLE.equals(e.getId())) {
                        hasCPCUnavailableError = true;
                    }
                }

                break;
            }

            // The body is the same JSON whether or not the status reports an error.
            String jsonResponse = messageListToJson(responseMessages);

            if (hasErrors) {
                int statusCode = 400;
                // SYSTEM takes precedence: an error list holding both SYSTEM and CPC_UNAVAILABLE
                // gives 500, not 503.
                if (hasSystemError) {
                    statusCode = 500;
                } else if (hasCPCUnavailableError) {
                    statusCode = 503;
                }

                return new HttpResponse(statusCode, jsonResponse);
            } else {
                return new HttpResponse(jsonResponse);
            }

        } catch (JsonSyntaxException e) {
            // JsonSyntaxException is a subclass of JsonParseException, so it has to be caught
            // first to get its own message.
            throw new BadRequestException("Unable to deserialize the request JSON.", e);
        } catch (JsonParseException jpe) {
            throw new BadRequestException("Invalid JSON value", jpe);
        } catch (ClassNotFoundException e) {
            // Reached only after both the bare name and the name with a Message suffix failed to
            // load.
            throw new BadRequestException("Unable to find message class for " + messageName, e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Unable to create message instance for " + messageName, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to create message instance for " + messageName, e);
        } catch (IOException ioe) {
            throw new RuntimeException("Error while reading request body", ioe);
        } finally {
            // Null when the failure happened before the session was built, leaving nothing to
            // disconnect.
            if (httpSession != null) {
                app.getUI().disconnectHttp(httpSession);
            }
        }
    }

    /**
     * Decides in this order: a global auth override returns false, an IHttpNoAuthLegacyMessage
     * returns false, and a CommandMessage defers to the runtime's CliCheckAuthorizedApiCmd for its
     * command; every other message requires authorization.
     */
    @VisibleForTesting
    protected boolean shouldCheckAuthorized(final IMessage msg) {
        if (isHttpAuthDisabled()) {
            // Global override of auth checking.
            return false;
        }

        // No login required for these messages..
        if (msg instanceof IHttpNoAuthLegacyMessage) {
            return false;
        }

        // See if we have a wrapped command that never requires a login
        if (msg instanceof CommandMessage) {
            CommandMessage cmdMsg = (CommandMessage) msg;

            return runtime.run(new CliCheckAuthorizedApiCmd(cmdMsg.getCommand())).booleanValue();
        }

        return true;
    }
    
    /**
     * A single message is sent as its own JSON. Zero or several messages are wrapped in one object
     * keyed by simple class name, for example {"A":{...},"B":{...}}, and an empty list gives {}.
     * Two messages of the same class share one key, and JsonObject.add keeps only the later one.
     */
    private String messageListToJson(final List<IHttpMessage> messages) {
        try {
            if (messages.size() == 1) {
                log.debug("Send response {}.", messages.get(0).getClass().getSimpleName());

                return messages.get(0).toJson();
            } else {
                JsonObject jsonResponse = new JsonObject();

                for (IHttpMessage msg : messages) {
                    final String classSimpleName = msg.getClass().getSimpleName();

                    log.debug("Send response {}", classSimpleName);

                    jsonResponse.add(classSimpleName, new JsonParser().parse(msg.toJson()));
                }

                return jsonResponse.toString();
            }
        } catch (JsonSyntaxException e) {
            throw new DebugRuntimeException("Unable to convert response message to JSON.", e);
        }
    }

    /**
     * Looks in the package of LoginRequestMessage: for path Foo it tries pkg.Foo and then
     * pkg.FooMessage; a second miss propagates ClassNotFoundException.
     */
    private Class<?> getMessageClassname(final String path) throws ClassNotFoundException {
        Class<?> msgClass;
        final StringBuilder msg = new StringBuilder();
        msg.append(LoginRequestMessage.class.getPackage().getName());
        msg.append(".");

        // Try the path as the class name first, then with a "Message" suffix
        msg.append(path);
        try {
            msgClass = Class.forName(msg.toString());
        } catch (ClassNotFoundException e) {
            // The builder still holds the first name, so appending forms the suffixed name.
            msg.append("Message");
            msgClass = Class.forName(msg.toString());
        }

        return msgClass;
    }

    /**
     * getMethod matches parameter types exactly, so the UI class needs a public receiveMessage
     * whose parameter is exactly cls; an overload taking a supertype is not found and leads to
     * BadRequestException.
     */
    private void invokeMessageReceiver(final Class<?> cls, final IMessage message) throws CommandException {
        Method method;
        try {
            method = app.getUI().getClass().getMethod("receiveMessage", cls);
        } catch (SecurityException e) {
            throw new RuntimeException("Unable to handle message, " + message.getClass().getSimpleName(), e);
        } catch (NoSuchMethodException e) {
            throw new BadRequestException("Unable to find message receiver for " + message.getClass().getSimpleName(),
                e);
        }

        try {
            method.invoke(app.getUI(), message);
        } catch (InvocationTargetException ite) {
            // A CommandException from the receiver is rethrown unwrapped so it keeps its error
            // type; any other cause is wrapped in a RuntimeException.
            Throwable t = ite.getCause();
            if (t instanceof CommandException) {
                throw (CommandException) t;
            } else {
                throw new RuntimeException(t);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
