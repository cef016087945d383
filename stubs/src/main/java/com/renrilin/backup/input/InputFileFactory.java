// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.input;

import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Os;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Opens a file for reading by each strategy in turn: on Windows its shadow copy first (when the
 * plan backs up open files), then the file itself.
 */
public class InputFileFactory {

    private enum Strategy {
        SHADOW_COPY,
        PLAIN
    }

    /** The file itself. */
    static final class PlainInputFile implements IInputFile {
        private final File file;

        PlainInputFile(File file) {
            this.file = file;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public String toString() {
            return "PlainInputFile[" + file + "]";
        }
    }

    /** The shadow copy of a file. */
    static final class ShadowInputFile implements IInputFile {
        private final File shadow;

        ShadowInputFile(File shadow) {
            this.shadow = shadow;
        }

        @Override
        public File getFile() {
            return shadow;
        }

        @Override
        public String toString() {
            return "ShadowInputFile[" + shadow + "]";
        }
    }

    private final IShadowFileProvider shadowFileProvider;
    private final File file;
    private final PlanUid planUid;
    private final IOpenFilesCheckByPlan openFilesCheck;
    private final Deque<Strategy> strategies = new ArrayDeque<>();

    public InputFileFactory(Os os, IShadowFileProvider shadowFileProvider, File file, PlanUid planUid,
            IOpenFilesCheckByPlan openFilesCheck) {
        this.shadowFileProvider = shadowFileProvider;
        this.file = file;
        this.planUid = planUid;
        this.openFilesCheck = openFilesCheck;
        if (os == Os.Windows && shadowFileProvider != null) {
            strategies.add(Strategy.SHADOW_COPY);
        }
        strategies.add(Strategy.PLAIN);
    }

    public boolean hasNextStrategy() {
        return !strategies.isEmpty();
    }

    /** The file opened by the next strategy, or null when that strategy can't open it. */
    public IInputFile openFileWithNextStrategy() {
        final Strategy strategy = strategies.poll();
        if (strategy == Strategy.SHADOW_COPY) {
            final Optional<? extends File> shadow = shadowFileProvider.getVolumeShadowFile(file, planUid, openFilesCheck);
            return shadow.<IInputFile>map(ShadowInputFile::new).orElse(null);
        }
        return strategy == Strategy.PLAIN && file.isFile() ? new PlainInputFile(file) : null;
    }
}
