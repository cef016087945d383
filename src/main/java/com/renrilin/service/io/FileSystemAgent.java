/*
 * Answers two kinds of request from the authority peer: one for the filesystem roots of a backup
 * set and one for the children of a given path. Each handler runs the matching command through the
 * injected client runtime. It then replies on the same request message with a response built from
 * the values of the returned map.
 */
package com.renrilin.service.io;

import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsResponseMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsResponseMessage;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.IAuthorizedAgent;
import com.renrilin.messaging.MessageReceiverAgent;
import com.renrilin.messaging.security.MessageSources;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.os.file.RemotePath;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.OffloadedMessage;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class FileSystemAgent extends MessageReceiverAgent implements IAuthorizedAgent {

	@Inject
	private IClientRuntime runtime;

	protected FileSystemAgent() {
		// Passes the two request types this agent handles to the base receiver, one for each
		// receiveMessage overload below.
		super(CPSGetRootPathsRequestMessage.class, CPSGetChildrenPathsRequestMessage.class);
	}

	@MessageSources(PeerEntity.AUTHORITY)
	@OffloadedMessage
	public void receiveMessage(CPSGetRootPathsRequestMessage msg) {
		Map<String, RemotePath> paths = runtime.run(new FileSystemRootsGetCmd(msg.getBackupSetId()));
		CPSGetRootPathsResponseMessage responseMessage = new CPSGetRootPathsResponseMessage(paths.values());
		msg.reply(responseMessage);
	}

	@MessageSources(PeerEntity.AUTHORITY)
	@OffloadedMessage
	public void receiveMessage(CPSGetChildrenPathsRequestMessage msg) {
		// Starts from an empty map so that a null or non-directory parent still gets a reply with
		// no children, and the command is never run for it.
		Map<String, RemotePath> paths = new HashMap<>();
		Path parent = msg.getParentPath();
		if (parent != null && parent.isDirectory()) {
			paths = runtime.run(new FileSystemChildrenGetCmd(parent, msg.getBackupSetId()));
		}
		CPSGetChildrenPathsResponseMessage responseMessage = new CPSGetChildrenPathsResponseMessage(parent, paths.values());
		msg.reply(responseMessage);
	}

}
