// Stand-in for the vendor's Windows reparse point binding, written from its callers: what kind of reparse point a folder is.
package com.renrilin.jna.win32;

public enum ReparsePointType {
    NOT_A_REPARSE_POINT, SYMLINK, OTHER, UNKNOWN
}
