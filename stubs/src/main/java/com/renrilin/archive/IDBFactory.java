// Stand-in for the vendor's archive library, written from its callers: opens, destroys and repairs databases.
package com.renrilin.archive;

import java.io.File;
import java.io.IOException;

public interface IDBFactory {

    IDB openDB(File path) throws IOException;

    void destroyDB(File path) throws IOException;

    void repairDB(File path) throws IOException;
}
