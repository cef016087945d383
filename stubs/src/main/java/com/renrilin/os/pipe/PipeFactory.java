// Stand-in for the vendor's named-pipe library, written from its callers: makes the pipes as POSIX FIFOs (mkfifo) that only the given user can open; Windows named pipes are not available.
package com.renrilin.os.pipe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;

public class PipeFactory {

    public IPipe CreatePipe(File dir, String userName, String name) throws IOException {
        Path request = dir.toPath().resolve(name + ".request");
        Path response = dir.toPath().resolve(name + ".response");
        mkfifo(request, userName);
        mkfifo(response, userName);
        return new FifoPipe(userName, request, response);
    }

    private static void mkfifo(Path path, String userName) throws IOException {
        Process p = new ProcessBuilder("mkfifo", "-m", "600", path.toString()).redirectErrorStream(true).start();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("mkfifo failed for " + path + ": " + new String(p.getInputStream().readAllBytes()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted making " + path, e);
        }
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        UserPrincipal owner = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(userName);
        if (!owner.equals(Files.getOwner(path))) {
            Files.setOwner(path, owner);
        }
    }

    private static final class FifoPipe implements IPipe {
        private final String userName;
        private final Path request;
        private final Path response;
        private InputStream in;
        private OutputStream out;

        FifoPipe(String userName, Path request, Path response) {
            this.userName = userName;
            this.request = request;
            this.response = response;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getRequestPath() {
            return request.toString();
        }

        @Override
        public String getResponsePath() {
            return response.toString();
        }

        @Override
        public void waitForConnection() throws IOException {
            // opening a FIFO blocks until the other side opens it too
            in = new FileInputStream(request.toFile());
            out = new FileOutputStream(response.toFile());
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public void close() throws IOException {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } finally {
                Files.deleteIfExists(request);
                Files.deleteIfExists(response);
            }
        }
    }
}
