// Authority server stand-in: its console, the administrator's calls that push the authority's messages to a connected device.
package com.renrilin.standin.authority;

import com.ixlatra.common.Computer;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAgentUserHomeSetMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCPushRestoreAddMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsResponseMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsResponseMessage;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.service.command.CliAgent;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.shared.authority.SettingsNotificationMessages;
import com.renrilin.protos.shared.authority.SettingsStructure;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

/**
 * Served on the website host at /console/&lt;call&gt;: a POST of a JSON object naming the device by its "guid", with the
 * call's values, sends the call's message on that device's open connection. It answers 200 with what the device
 * answered (browsing, a command, a refused push restore) or {"sent":true}; 404 with an error when the device is not
 * connected or the call is unknown, 400 on a wrong input, 504 when the device does not answer in time. The calls:
 * deauthorize, which also forgets the device's login key; config {"config":"&lt;config&gt;...&lt;/config&gt;"}, held
 * as the device's config from now and dated now in its XML; settings {"settings":{key:value}}, at device scope;
 * alert {"message"}; rename {"name"}, the authority's, kept in the state; userHome {"path"}; licence, the stand-in's
 * own, which grants nothing; pushRestore {"files":[paths], "time" (ms, now when left out), "folder"}, the device's own
 * files as the computer that holds the destination keeps them at the time, with the data key the stand-in holds
 * sealed with the transport key of the device's last login; roots {"backupSetId"}; children {"backupSetId", "path"};
 * command {"command"}.
 */
final class Console implements HttpHandler {

    private static final Logger log = LoggerFactory.getLogger(Console.class);

    private static final long ANSWER_SECONDS = 30;
    /** How long a push restore waits for the device to say it could not queue it. */
    private static final long REFUSAL_SECONDS = 5;

    private final AuthorityConfig config;
    private final AuthorityState state;
    private final SignIn signIn;
    private final Storage storage;
    /** Each device's open connection, by the guid it identified with. */
    private final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    /** The calls waiting for a device's answer, by the request id sent (a push restore: by its restore id). */
    private final Map<Long, CompletableFuture<IMessage>> waiting = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    Console(AuthorityConfig config, AuthorityState state, SignIn signIn, Storage storage) {
        this.config = config;
        this.state = state;
        this.signIn = signIn;
        this.storage = storage;
    }

    void connected(long guid, Connection connection) {
        connections.put(guid, connection);
    }

    void disconnected(long guid, Connection connection) {
        connections.remove(guid, connection);
    }

    /**
     * True when the message is a device's answer to a call, which then takes it.
     */
    boolean answered(IMessage message) {
        final long id = message instanceof CPCRestoreStatusMessage m && m.getRestoreJob() != null ? m.getRestoreJob().getRestoreId()
                : message instanceof IResponseMessage m ? m.getRequestId() : 0;
        final CompletableFuture<IMessage> call = waiting.remove(id);
        return call != null && call.complete(message);
    }

    /** A call may wait for its device: each is served on its own thread. */
    @Override
    public void handle(HttpExchange exchange) {
        Thread.ofVirtual().name("Console").start(() -> serve(exchange));
    }

    private void serve(HttpExchange exchange) {
        final String call = exchange.getRequestURI().getPath().substring("/console/".length());
        int status = 200;
        JsonObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebAnswers.answer(exchange, 405, null);
                return;
            }
            final JsonObject in = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            final long guid = in.get("guid").getAsLong();
            final Connection device = connections.get(guid);
            if (device == null) {
                status = 404;
                answer = error("Device " + guid + " is not connected");
            } else {
                answer = call(call, guid, in, device);
                if (answer == null) {
                    status = 404;
                    answer = error("No console call " + call);
                }
            }
        } catch (TimeoutException e) {
            status = 504;
            answer = error("The device did not answer in time");
        } catch (IOException e) {
            status = 404;
            answer = error("The device's connection failed: " + e.getMessage());
        } catch (RuntimeException | GeneralSecurityException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            return;
        }
        log.info("Console {}: {} {}", call, status, answer);
        try {
            WebAnswers.answer(exchange, status, answer);
        } catch (IOException e) {
            log.info("Console answer to {} not sent: {}", call, e.toString());
        }
    }

    /**
     * The answer to the call, or null when there is no such call.
     */
    private JsonObject call(String call, long guid, JsonObject in, Connection device)
            throws IOException, GeneralSecurityException, TimeoutException, InterruptedException {
        switch (call) {
            case "deauthorize" -> {
                synchronized (state) {
                    state.device(guid).loginKey = null;
                    state.save();
                }
                device.send(new CPCDeauthorizeComputerMessage());
            }
            case "config" -> {
                // Read before anything is held: a refused push leaves the held config and its date as they were.
                final String xml = in.get("config").getAsString();
                if (!xml.matches("(?s)\\s*(<\\?xml.*?\\?>\\s*)?<config[\\s>].*</config>\\s*")) {
                    throw new IllegalArgumentException("Not a <config> document ending in </config>: " + xml);
                }
                synchronized (state) {
                    final AuthorityState.Device held = state.device(guid);
                    held.configDate = System.currentTimeMillis();
                    // The device takes the config's date from its XML: the config carries the date it is held under.
                    held.configXml = xml.replaceFirst("<configDateMs[^>]*>\\d*</configDateMs>", "")
                            .replaceFirst("</config>\\s*$", "<configDateMs>" + held.configDate + "</configDateMs></config>");
                    state.save();
                }
                device.send(new CPCConfigChangedMessage());
            }
            case "settings" -> {
                final SettingsNotificationMessages.SettingsUpdateNotification.Builder settings = SettingsNotificationMessages.SettingsUpdateNotification
                        .newBuilder();
                for (Map.Entry<String, JsonElement> setting : in.getAsJsonObject("settings").entrySet()) {
                    settings.addSettings(SettingsStructure.Setting.newBuilder().setKey(setting.getKey()).setValue(setting.getValue().getAsString())
                            .setScope(SettingsStructure.Scope.DEVICE).setLocked(false));
                }
                device.send(ProtoFactory.wrapMessage(settings.build()));
            }
            case "alert" -> device.send(new CPCAlertListBroadcastMessage(new ArrayList<>(List.<IAlert>of(
                    new CustomAlert("CustomAlert-" + lastId.incrementAndGet(), in.get("message").getAsString(), 0, 0)))));
            case "rename" -> {
                // Kept as the authority's name in the social networks handed out from now on.
                synchronized (state) {
                    state.computers.computeIfAbsent(config.guid, Computer::new).setName(in.get("name").getAsString());
                    state.save();
                }
                device.send(new CPCServerConfigChangedMessage(config.guid, in.get("name").getAsString()));
            }
            case "userHome" -> device.send(new CPCAgentUserHomeSetMessage(in.get("path").getAsString()));
            // The stand-in's own licence, which grants nothing: the device's licence checks stay in force.
            case "licence" -> device.send(new CPCAccountResponseMessage(new CPLicense()));
            case "pushRestore" -> {
                return pushRestore(guid, in, device);
            }
            case "roots" -> {
                final CPSGetRootPathsResponseMessage roots = ask(device, new CPSGetRootPathsRequestMessage(in.get("backupSetId").getAsLong()));
                return paths(roots.getPaths());
            }
            case "children" -> {
                final CPSGetChildrenPathsResponseMessage children = ask(device, new CPSGetChildrenPathsRequestMessage(
                        in.get("backupSetId").getAsLong(), new Path(in.get("path").getAsString(), true)));
                return paths(children.getPaths());
            }
            case "command" -> {
                final CliAgent.CliCommandResultMessage result = ask(device, new CliAgent.CliCommandMessage(in.get("command").getAsString()));
                final JsonObject answer = new JsonObject();
                answer.addProperty("results", result.getResults());
                return answer;
            }
            default -> {
                return null;
            }
        }
        final JsonObject sent = new JsonObject();
        sent.addProperty("sent", true);
        return sent;
    }

    /**
     * Pushes a restore of the device's own files, as the plan's storage holds them at the time, into the folder; the
     * device says so only when it can't queue it.
     */
    private JsonObject pushRestore(long guid, JsonObject in, Connection device)
            throws IOException, GeneralSecurityException, TimeoutException, InterruptedException {
        final long time = in.has("time") ? in.get("time").getAsLong() : System.currentTimeMillis();
        final PlanUid plan = PlanUid.of(config.planUid);
        final PathSet paths = new PathSet();
        synchronized (storage) {
            final Map<ByteString, BackupStructure.FileVersionInfo> latest = storage.latest(config.planUid, time);
            for (JsonElement file : in.getAsJsonArray("files")) {
                final BackupStructure.FileVersionInfo version = latest.get(ByteString.copyFrom(FileId.getFileId(plan, file.getAsString()).array()));
                if (version == null) {
                    throw new IllegalArgumentException(file.getAsString() + " is not in the storage at " + time);
                }
                paths.addPath(new PathV3(file.getAsString(), plan, "DIR".equals(version.getFileType()), true));
            }
        }
        final IArchiveKey dataKey;
        final X509PublicKey transportKey;
        synchronized (state) {
            dataKey = state.dataKey;
            transportKey = signIn.transportKey(guid);
        }
        if (dataKey == null || transportKey == null) {
            throw new IllegalArgumentException("The stand-in holds no data key, or no transport key of " + guid);
        }
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(transportKey.getEncoded())));
        final long holder = config.holderGuid();
        final Computer storageComputer = new Computer(holder);
        storageComputer.setNodeGuid(holder);
        storageComputer.setDestinationGuid(config.destinationGuid);
        final long restoreId = lastId.incrementAndGet();
        final PushRestoreJob job = new PushRestoreJob(restoreId, config.userId, guid, config.destinationGuid,
                new PushRestoreJob.PushRestorePacket(guid, ArchiveType.ARCHIVE_V3, 0), cipher.doFinal(dataKey.getRawKey()), storageComputer, plan);
        job.addRestoreGroup(paths, time);
        job.setRestorePath(in.get("folder").getAsString());
        job.setAcceptingGuid(guid);
        job.setNumFilesToRestore(in.getAsJsonArray("files").size());
        final CompletableFuture<IMessage> refusal = new CompletableFuture<>();
        waiting.put(restoreId, refusal);
        final JsonObject answer = new JsonObject();
        answer.addProperty("restoreId", restoreId);
        try {
            device.send(new CPCPushRestoreAddMessage(job));
            answer.addProperty("completed", ((CPCRestoreStatusMessage) refusal.get(REFUSAL_SECONDS, TimeUnit.SECONDS)).isCompleted());
        } catch (TimeoutException e) {
            answer.addProperty("sent", true);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } finally {
            waiting.remove(restoreId);
        }
        return answer;
    }

    /**
     * Sends the request under a new request id and waits for the device's answer to it.
     */
    @SuppressWarnings("unchecked")
    private <T extends IMessage> T ask(Connection device, IRequestMessage request) throws IOException, TimeoutException, InterruptedException {
        final long id = lastId.incrementAndGet();
        final CompletableFuture<IMessage> answer = new CompletableFuture<>();
        waiting.put(id, answer);
        try {
            request.setRequestId(id);
            device.send(request);
            return (T) answer.get(ANSWER_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } finally {
            waiting.remove(id);
        }
    }

    private static JsonObject paths(List<? extends Path> paths) {
        final JsonArray list = new JsonArray();
        for (Path path : paths == null ? List.<Path>of() : paths) {
            final JsonObject p = new JsonObject();
            p.addProperty("path", path.getSafePath());
            p.addProperty("directory", path.isDirectory());
            list.add(p);
        }
        final JsonObject answer = new JsonObject();
        answer.add("paths", list);
        return answer;
    }

    private static JsonObject error(String message) {
        final JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
