/*
 * Writes the service configuration as XML to my.service.xml inside a caller-given directory and
 * returns that file's absolute path as the result. execute accepts exactly one argument, which
 * must name an existing directory, then hands a DumpConfigCmd to the runtime; exec reads the
 * configuration through an injected V3BackupAdapter.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.V3BackupAdapter;
import com.renrilin.io.FileUtilityService;
import com.renrilin.service.ApiClientCmd;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Paths;

import javax.inject.Inject;

public class DumpServiceConfigCommand extends AServiceCommand
{
    // ******************************************************
    // Members
    // ******************************************************

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception
    {
        if (args.length == 1)
        {
            final File targetPath = this.fileUtilityService.newFile(args[0]);

            // checkArgument throws IllegalArgumentException with the formatted message when the
            // path is missing or is a plain file.
            Preconditions.checkArgument(targetPath.exists() && targetPath.isDirectory(), "Target directory %s does not exist or is not a directory.", targetPath);

            this.runtime.run(new DumpConfigCmd(result, args[0]));
        }
        else
        {
            // Zero arguments, or more than one, give a usage error.
            result.setUsageError();
        }
    }

    public static class DumpConfigCmd extends ApiClientCmd<Void>
    {
        private final String      targetDir;
        private final CommandResult result;

        /**
         * Filled by injection, not by the constructor; exec dereferences it.
         */
        @Inject
        private V3BackupAdapter backupAdapter;

        DumpConfigCmd(final CommandResult result, final String targetDir)
        {
            this.result = result;
            this.targetDir = targetDir;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Void exec() throws CommandException
        {
            final File dumpFile = Paths.get(this.targetDir, "my.service.xml").toFile();
            try
            {
                this.backupAdapter.getServiceConfig().toXml(dumpFile, true);
            }
            catch (final Exception exception)
            {
                // Any exception from writing is wrapped in a CommandException, so the result path
                // is set only after a successful write.
                throw new CommandException(exception);
            }
            this.result.setResult(dumpFile.getAbsolutePath());

            return null;
        }
    }
}
