// Stand-in for the vendor's Windows reparse point binding: without the Windows API only symbolic links can be told apart; any other special entry is UNKNOWN (and so not entered).
package com.renrilin.jna.win32;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

public class ReparsePointUtility {

    public ReparsePointUtility(Win32JnaUtility win32) {
    }

    public ReparsePointType getReparsePointType(File file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attrs.isSymbolicLink()) {
                return ReparsePointType.SYMLINK;
            }
            return attrs.isOther() ? ReparsePointType.UNKNOWN : ReparsePointType.NOT_A_REPARSE_POINT;
        } catch (IOException e) {
            return ReparsePointType.UNKNOWN;
        }
    }
}
