// Stand-in for the vendor's file permission helper, written from its callers: keeps the agent's own files away from other users (owner only for a root install, no access for others otherwise).
package com.lorbetec.io;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemPropertiesService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;

import javax.inject.Inject;

public class FilePermissionService {
    private static final Logger log = LoggerFactory.getLogger(FilePermissionService.class);

    private final FileUtilityService fileUtilityService;
    private final SystemPropertiesService systemProperties;

    @Inject
    public FilePermissionService(FileUtilityService fileUtilityService, SystemPropertiesService systemProperties) {
        this.fileUtilityService = fileUtilityService;
        this.systemProperties = systemProperties;
    }

    /**
     * Removes the group and other permissions (only the other permissions for a user install).
     * File systems without POSIX permissions are left alone.
     */
    public void adjustPermissions(Path path) {
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (view == null || !fileUtilityService.exists(path)) {
            return;
        }
        try {
            Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
            perms.addAll(Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS));
            perms.removeAll(EnumSet.of(PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE,
                    PosixFilePermission.OTHERS_EXECUTE));
            if (systemProperties.isRootInstall()) {
                perms.removeAll(EnumSet.of(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE,
                        PosixFilePermission.GROUP_EXECUTE));
            }
            Files.setPosixFilePermissions(path, perms);
        } catch (IOException | UnsupportedOperationException e) {
            log.warn("Unable to adjust permissions of path={}", path, e);
        }
    }

    public void logPermissions(Path path) {
        try {
            PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            log.info("Permissions of path={}: owner={} group={} perms={}", path, attrs.owner().getName(),
                    attrs.group().getName(), PosixFilePermissions.toString(attrs.permissions()));
        } catch (IOException | UnsupportedOperationException e) {
            log.info("Permissions of path={} not readable: {}", path, e.toString());
        }
    }
}
