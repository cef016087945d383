/*
 * Wraps file-system operations for the agent by extending FileUtilityService, mostly as thin
 * passes to java.nio Files, FileSystems and Path calls. The methods share no state and need no
 * call order. The exists checks, the normalization and the write probe come from the inherited
 * class or WriteAccessTest. existsWait is the only method with its own logic: it polls with sleeps
 * until a path appears or a time budget runs out.
 */
package com.renrilin.io

import com.renrilin.io.path.Path
import com.renrilin.time.impl.SleepService
import com.google.common.base.Stopwatch
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.time.Duration
import java.util.stream.Stream
import kotlin.io.path.readText

class AgentFileUtilityService : FileUtilityService() {

    fun getNormalizedPathString(p: Path): String {
        // Hands the compare path, wrapped by the inherited newFile, and the directory flag to the
        // inherited normalizer.
        return super.getNormalizedPath(super.newFile(p.getComparePath()), p.isDirectory)
    }

    fun getPosixFilePermissions(path: java.nio.file.Path): Set<PosixFilePermission> {
        // Files.getPosixFilePermissions throws UnsupportedOperationException on file systems
        // without POSIX attributes, such as Windows.
        return Files.getPosixFilePermissions(path)
    }

    fun setPosixFilePermissions(path: java.nio.file.Path, perms: Set<PosixFilePermission>): java.nio.file.Path {
        return Files.setPosixFilePermissions(path, perms)
    }

    fun getAclFileAttributeView(path: java.nio.file.Path): AclFileAttributeView? {
        // Null when the file system offers no ACL view, so callers must check before use.
        return Files.getFileAttributeView(path, AclFileAttributeView::class.java)
    }

    fun lookupPrincipal(name: String, group: Boolean): UserPrincipal {
        return if (group) {
            // Both lookups throw UserPrincipalNotFoundException when the name does not resolve.
            FileSystems.getDefault().userPrincipalLookupService.lookupPrincipalByGroupName(name)
        } else {
            FileSystems.getDefault().userPrincipalLookupService.lookupPrincipalByName(name)
        }
    }

    fun writeAccessTest(path: java.nio.file.Path): Boolean {
        // A missing path reports false without running the probe.
        if (!this.exists(path)) return false

        return try {
            val absPath = path.toAbsolutePath().toString()
            WriteAccessTest(absPath).performTest()
            true
        } catch (ignore: IOException) {
            false
        }
    }

    fun readText(path: java.nio.file.Path): String {
        return path.readText()
    }

    fun deleteIfExists(path: java.nio.file.Path): Boolean {
        return Files.deleteIfExists(path)
    }

    fun existsWait(path: java.nio.file.Path, checkInterval: Duration, maxWait: Duration): Boolean {
        val sw= Stopwatch.createStarted()
        // Each pass sleeps a full interval, so the total wait can pass maxWait by up to one
        // interval. For example, with a 100 ms interval and 250 ms max, checks run near 0, 100,
        // 200 and 300 ms.
        while (!this.exists(path) && sw.elapsed() < maxWait) {
            SleepService().sleep(checkInterval.toMillis())
        }
        // Rechecks after the loop, so a path that appears during the last sleep still reports
        // true.
        return this.exists(path)
    }

    @Throws(IOException::class)
    fun list(path: java.nio.file.Path): Stream<java.nio.file.Path> {
        // The stream holds an open directory handle and should be closed by the caller.
        return Files.list(path)
    }
}
