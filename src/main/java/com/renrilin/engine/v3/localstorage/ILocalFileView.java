/*
 * Map from path string to LocalFile, with get, put, remove, clear and a prefix-filtered path
 * iterator.
 */
package com.renrilin.engine.v3.localstorage;

public interface ILocalFileView {

    public LocalStorageResult<LocalFile> get(String path);

    public boolean put(String path, LocalFile localFile);

    public boolean remove(String path);

    public ILocalFilePathIterator pathIterator(String prefix);

    public boolean clear();

}
