package com.lorbetec.service

import com.ixlatra.common.config.AppConfig
import com.ixlatra.service.CPText
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.ServerCommonFolders
import com.renrilin.utils.Os
import com.renrilin.utils.SystemPropertiesService
import com.renrilin.utils.properties.PathProperty
import com.renrilin.utils.properties.Property
import com.renrilin.utils.properties.PropertyContainer
import com.renrilin.utils.properties.PropertyDescription
import com.lorbetec.io.FilePermissionService
import com.lorbetec.os.WindowsShellFolders
import java.nio.file.Path
import javax.inject.Inject
import kotlin.jvm.JvmOverloads
import org.apache.commons.lang3.StringUtils

class AgentPaths
@Inject
constructor(
  private val systemProperties: SystemPropertiesService,
  private val windowsFolders: WindowsShellFolders,
  private val fileUtilityService: AgentFileUtilityService,
  private val filePermissionService: FilePermissionService
) {

  // Builds its own collaborators. FilePermissionService gets separate AgentFileUtilityService and
  // SystemPropertiesService instances from the ones this class holds.
  constructor() : this(
    SystemPropertiesService(),
    WindowsShellFolders(),
    AgentFileUtilityService(),
    FilePermissionService(AgentFileUtilityService(), SystemPropertiesService())
  )

  /**
   * Returns 'true' if root install
   */
  fun isRootInstall(): Boolean {
    return systemProperties.isRootInstall();
  }

  // Computed once, on first access. A COMMON_DATA_FOLDER value set after that is not seen here or
  // by the getters built on this path.
  val appDataDirectory: Path by lazy {
    // When COMMON_DATA_FOLDER is set it is used instead of the platform specific location.
    ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value ?: run {
      // Read on every OS, though only the Linux and Other branches use it.
      val installedConf = AppConfig.AppConfigProperties.DEFAULT_PATH.value
      when (systemProperties.os) {
        Os.Windows -> {
          val folder = if (isRootInstall()) {
            windowsFolders.programData
          } else {
            windowsFolders.localAppData
          }
          // e.g.
          // C:\ProgramData\CrashPlan , C:\Users\<User>\AppData\Local\CrashPlan

          Path.of(folder, APP_NAME)
        }

        // Root gives /Library/Application Support/LorbeTec. Otherwise the same relative path is
        // resolved under the user home.
        Os.Macintosh -> {
          // get the folder:
          // Library/Application Support/LorbeTec
          val dir = Path.of(MACOS_LIBRARY, "Application Support", APP_NAME)
          // return the folder resolved against / (root) or the user home
          (if (isRootInstall()) Path.of("/") else userHome).resolve(dir)
        }

        // A DEFAULT_PATH with no parent, such as a bare relative name, falls back to the process
        // working directory.
        Os.Linux -> {
          // parent folder of the installed configuration
          installedConf.parent ?: Path.of(".")
        }
        Os.Other -> {
          installedConf.parent ?: Path.of(".")
        }
      }
    }
  }

  /**
   * ${homeDirectory}/Library/Logs/LorbeTec | /Library/Logs/LorbeTec | ${appDataDirectory}/log
   */
  val logDirectory: Path by lazy {
    // When COMMON_DATA_FOLDER is set the log directory is ${COMMON_DATA_FOLDER}/log.
    ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.resolve("log") ?: when (systemProperties.os) {
      Os.Windows -> appDataDirectory.resolve("log")

      // This branch never uses appDataDirectory, so macOS logs do not move with it unless
      // COMMON_DATA_FOLDER is set.
      Os.Macintosh -> {
        // root:
        // /Library/Logs/LorbeTec
        // non-root:
        // ${userHome}/Library/Logs/LorbeTec
        val dir = Path.of(MACOS_LIBRARY, "Logs", APP_NAME)
        (if (isRootInstall()) Path.of("/") else userHome).resolve(dir)
      }

      else -> {
        appDataDirectory.resolve("log")
      }
    }
  }

  /**
   * On macOS or Windows, this library directory is the same as the application data directory.
   */
  val libraryDirectory: Path by lazy {
    // When COMMON_DATA_FOLDER is set it is used as the library directory.
    ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value ?: when (systemProperties.os) {
      Os.Windows,
      Os.Macintosh -> appDataDirectory

      else -> {
        // Linux and Other keep the library apart from appDataDirectory. Root gives
        // /var/lib/lorbetec and a user install gives ${userHome}/.lorbetec.
        if (isRootInstall()) {
          Path.of("/var/lib").resolve(APP_NAME.lowercase())
        } else {
          userHome.resolve(".${APP_NAME.lowercase()}")
        }
      }
    }
  }

  // Not limited to macOS. A non-root install gives ${userHome}/Applications/LorbeTec.app.
  val macAppPackage: Path by lazy {
    // /Applications/LorbeTec.app/
    (if (isRootInstall()) Path.of("/") else userHome).resolve("Applications/LorbeTec.app")
  }

  /**
   * The cache directory is ${appDataDirectory}/cache
   */
  val cacheDirectory: Path by lazy {
    // When COMMON_DATA_FOLDER is set the cache directory is ${COMMON_DATA_FOLDER}/cache.
    ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.resolve("cache") ?: appDataDirectory.resolve("cache")
  }

  @PropertyContainer
  private object Config {
    /**
     * binDirectory and upgradeDirectory are plain getters rather than lazy, so these values are
     * read again on every access.
     */
    @Property(name = "c42.service.bin.path", defaultValue = "bin", requiresRestart = false)
    @PropertyDescription("The path to shell scripts like restart.sh or restart.bat.")
    val bin: PathProperty = PathProperty.create()

    @Property(name = "c42.service.upgrade.path", defaultValue = "upgrade", requiresRestart = false)
    @PropertyDescription("The path where upgrades are downloaded and processed from.")
    val upgrade: PathProperty = PathProperty.create()
  }

  /**
   * @return ${app_data_dir}/conf
   */
  val confDirectory: Path
    get() = appDataDirectory.resolve("conf")

  /**
   * @return ${app_data_dir}/conf/service.pac
   */
  val pacFile: Path
    get() = confDirectory.resolve("service.pac")

  /**
   * @return The working directory as given by the 'user.dir' system property
   * @throws IllegalStateException If the value is blank or not found.
   */
  val workingDirectory: Path
    get() {
      val workingDir = System.getProperty("user.dir")
      // isNotBlank rejects null, empty and whitespace-only values alike.
      if (StringUtils.isNotBlank(workingDir)) {
        return Path.of(workingDir)
      }
      throw IllegalStateException("Unable to get cwd, the user.dir system property shouldn't ever be empty or null.")
    }

  /**
   * @return The user home directory.
   * @throws IllegalStateException If the value is blank or not found.
   */
  val userHome: Path
    get() {
      // The home value comes from systemProperties rather than from System.getProperty, unlike
      // workingDirectory.
      val userHome = systemProperties.getUserHome()
      if (StringUtils.isNotBlank(userHome)) {
        return Path.of(userHome)
      }
      throw IllegalStateException("Unable to get user home, the user.home system property shouldn't ever be empty or null")
    }

  /**
   * @return ${common_data_dir}/upgrade or the configured upgrade path
   */
  val upgradeDirectory: Path
    get() = ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.resolve("upgrade") ?: Config.upgrade.value

  /**
   * @return The set bin directory - used to lookup support scripts like `lorbetec` shell scripts.
   */
  val binDirectory: Path
    get() = Config.bin.value

  /**
   * @return ${app_data_dir}/metadata
   */
  val metadataDirectory: Path
    get() = appDataDirectory.resolve("metadata")

  /**
   * @return ${app_data_dir}/metadata/v3e
   */
  val v3MetadataDirectory: Path
    get() = metadataDirectory.resolve("v3e")

  /**
   * The key import file used on a new install.
   */
  val securityKeyImportFile: Path
    get() = ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER.value?.resolve("conf")?.resolve("import_key")
      ?: AppConfig.AppConfigProperties.DEFAULT_PATH.value.resolve("import_key")

  /**
   * @return ${app_data_dir}/conf/service.copier
   */
  val fileCopierFile: Path
    get() = confDirectory.resolve("service.copier")

  /**
   * Create the given directory if not found.
   * This will create any intermediate folders when creating the folder.
   *
   * @param unrestricted Disable the computed file permissions on the given directory.
   * @throws IllegalStateException If the given path is unable to be created.
   */
  @JvmOverloads
  fun ensureDirectory(path: Path, unrestricted: Boolean = false) {
    // mkdirs runs only when the path is missing. Any existing path passes without being created or
    // checked to be a directory.
    if (!this.fileUtilityService.exists(path) && !this.fileUtilityService.mkdirs(path.toFile()))
      throw IllegalStateException("Unable to make directory, path=$path")
    // Permissions are adjusted and logged even when the directory already existed.
    if (unrestricted) return
    filePermissionService.adjustPermissions(path)
    filePermissionService.logPermissions(path)
  }

  // Tries, in order: the given desktop folder, the localized desktop name under the home, a
  // literal Desktop, and the home itself. If none passes the write test, it uses appDataDirectory.
  fun getDefaultRestoreFolder(givenUserHome: String, givenDesktopFolder: String): String {
    var folder = Path.of(givenDesktopFolder)
    if (fileUtilityService.writeAccessTest(folder)) {
      log.debug("Using folder as default restore folder. folder=$folder")
      return folder.toString()
    }
    val userHome = Path.of(givenUserHome)
    // The folder name is the localized desktop label, so it differs by language.
    folder = userHome.resolve(CPText.getString("RestorePanel.locationSelection.desktop"))
    if (fileUtilityService.writeAccessTest(folder)) {
      log.debug("Using folder as default restore folder. folder=$folder")
      return folder.toString()
    }
    folder = userHome.resolve("Desktop")
    if (fileUtilityService.writeAccessTest(folder)) {
      log.debug("Using folder as default restore folder. folder=$folder")
      return folder.toString()
    }
    folder = userHome
    if (fileUtilityService.writeAccessTest(folder)) {
      log.debug("Using folder as default restore folder. folder=$folder")
      return folder.toString()
    }
    // appDataDirectory is returned without a write test, so a path is always returned.
    log.debug("Using folder as default restore folder. folder=$appDataDirectory")
    return appDataDirectory.toString()
  }

  companion object {
    private const val APP_NAME = "LorbeTec"
    private const val MACOS_LIBRARY = "Library"
    private val log = LoggerFactory.getLogger(AgentPaths::class.java)
  }
}
