// Stand-in for the vendor's archive key library, written from its callers: checks archive keys given as text.
package com.renrilin.archive.key;

public interface IArchiveKeyValidator {

    boolean isValid(String serializedKey);
}
