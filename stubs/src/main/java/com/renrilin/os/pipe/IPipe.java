// Stand-in for the vendor's named-pipe library, written from its callers: a pair of named pipes that one user's restore tool connects to, requests in and responses out.
package com.renrilin.os.pipe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IPipe extends Closeable {

    String getUserName();

    String getRequestPath();

    String getResponsePath();

    /**
     * Blocks until the restore tool has opened both pipes.
     */
    void waitForConnection() throws IOException;

    /**
     * The requests the tool writes; usable once connected.
     */
    InputStream getInputStream();

    /**
     * Where the responses to the tool go; usable once connected.
     */
    OutputStream getOutputStream();
}
