/*
 * Handles the start-backup command: with no arguments it forcibly resumes all backups by running
 * ResumeAllBackupsForciblyCmd through the inherited runtime.
 */
package com.renrilin.service.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.backup.pause.cmd.ResumeAllBackupsForciblyCmd;

public class BackupStartCommand extends AServiceCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupStartCommand.class);

	@Override
	public void execute(CommandResult result, String... args) throws Exception {

		switch (args.length) {

			case 0:

					runtime.run(new ResumeAllBackupsForciblyCmd());

				break;

			// Any argument count above zero is rejected with a usage error.
			default:

				log.warn("Unhandled number of arguments={}", args.length);
				result.setError(CPErrors.Command.USAGE);

				break;
		}
	}
}
