/*
 * Queue of path strings to scan: peek, add, remove a given path, clear.
 */
package com.renrilin.engine.v3.localstorage;

public interface IScanTodoQueue {
    LocalStorageResult<String> scanPeekPathTodo();

    void scanAddPathTodo(String path);

    void scanRemovePathTodo(String path);

    void scanClearPathTodo();
}
