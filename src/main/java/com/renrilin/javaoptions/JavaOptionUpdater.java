package com.renrilin.javaoptions;

import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.crypto.CryptoConfiguratorImpl;
import com.lorbetec.service.AgentPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the jvm_args file in the conf directory, one option per line. Only lines that start with a
 * supported Option key are loaded, so any other line is dropped the next time the file is written.
 */
public class JavaOptionUpdater {

  static final String LOG_PREFIX = "JOU:: ";
  private static final Logger log = LoggerFactory.getLogger(JavaOptionUpdater.class, LOG_PREFIX);

  /**
   * Supported Java options
   */
  public enum Option {
    /**
     * The value is appended straight after the key, for example "-Xmx" + "1024m" gives
     * "-Xmx1024m".
     */
    MEMORY_HEAP_MAX("-Xmx"),
    PREFER_IP4("-Djava.net.preferIPv4Stack="),
    FIPS_MODE(String.format("-D%s=", CryptoConfiguratorImpl.Config.MODE.getPropertyName())),;

    final String key;

    Option(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }

    @Override
    public String toString() {
      return getKey();
    }
  }

  /**
   * Error cases used by {@link CommandException} when throwing exceptions
   */
  public enum Error {
    FAILED_TO_PARSE,
    INVALID_VALUE,
  }

  /**
   * Anchored, so the whole value must be digits followed by m or mb, for example "1024mb" matches
   * and gives 1024. "512" and "1g" do not match.
   */
  private static final Pattern MEMORY_SIZE = Pattern.compile("^([0-9]+)[mM][bB]?$");
  private static final String ARGUMENTS_FILE_NAME = "jvm_args";

  private FileUtilityService fileUtilityService;
  protected final Path path;
  private final List<String> arguments;

  @Inject
  public JavaOptionUpdater(FileUtilityService fileUtilityService, AgentPaths agentPaths) {
    this.fileUtilityService = fileUtilityService;
    this.path = Paths.get(agentPaths.getConfDirectory() + File.separator + ARGUMENTS_FILE_NAME);
    this.arguments = new ArrayList<>();

    log.trace("Created {} with path={}", getClass().getSimpleName(), path);
  }

  /**
   * Arguments currently loaded in memory.
   *
   * @return the loaded arguments
   */
  List<String> getArguments() {
    return arguments;
  }

  /**
   * Path to the jvm_args file
   *
   * @return the path
   */
  public Path getPath() {
    return path;
  }

  /**
   * Get a memory option value.
   *
   * @param value the memory value to parse
   * @return an Optional containing memory size if the value is valid, empty otherwise.
   */
  public Optional<Integer> getMemorySize(String value) {

    // value is a number and optional m or mb, case insensitive
    if (StringUtils.isBlank(value)) {
      return Optional.empty();
    }
    try {

      Matcher matcher = MEMORY_SIZE.matcher(value.toLowerCase());
      if (matcher.find()) {
        String grp = matcher.group(1);
        // An out-of-range number such as "99999999999m" throws NumberFormatException, which is
        // caught below and yields empty.
        return Optional.of(new Integer(grp));
      }
    } catch (Exception e) {
      log.warn("Unable to determine java memory size from " + value, e);
    }
    return Optional.empty();
  }

  private void loadArgumentsFile() {
    // Cleared first so the list mirrors the file on every call. A missing file leaves it empty,
    // and a read failure becomes a CommandException.
    arguments.clear();
    try {
      if (fileUtilityService.exists(path)) {
        arguments.addAll(
            fileUtilityService
                .lines(path)
                .filter(arg -> Arrays.stream(Option.values()).anyMatch(option -> arg.startsWith(option.getKey())))
                .collect(Collectors.toList()));
        log.debug("Loaded jvm_args: {}", arguments);
      } else {
        log.debug("jvm_args not found, no arguments were loaded. Path = {}", path);
      }
    } catch (IOException e) {
      throw new CommandException(e);
    }
  }

  /**
   * Gets the value of a Java option
   *
   * @param name name of the option to get
   * @return an option with a value
   */
  public Optional<String> getOption(Option name) {
    loadArgumentsFile();

    log.debug("Finding option '{}' in options '{}'", name, arguments);

    // Only the first matching line is used. The value is the text after the key, so "-Xmx1024m"
    // gives "1024m".
    return arguments
        .stream()
        .filter(arg -> arg.startsWith(name.getKey()))
        .map(arg -> arg.substring(name.getKey().length()))
        .findFirst();
  }

  /**
   * Sets a Java option
   *
   * @param name name of the option to set
   * @param value value to set
   * @throws CommandException if value is invalid
   */
  public void setOption(Option name, String value) {
    loadArgumentsFile();

    if (StringUtils.isNotBlank(value)) {

      // Trimmed before the whitespace check, so surrounding spaces are accepted but inner spaces
      // are rejected.
      value = value.trim();

      if (!value.matches("\\S+")) {
        throw new CommandException(
            Error.INVALID_VALUE,
            "Unable to set option, no whitespace characters allowed (name={}, value={})",
            name,
            value);
      }

      // Only the heap size gets a format check; other options accept any non-blank token.
      if (name.equals(Option.MEMORY_HEAP_MAX) && !getMemorySize(value).isPresent()) {
        throw new CommandException(
            Error.INVALID_VALUE,
            "Unable to set {}, invalid memory value (name={}, value={})",
            name.getKey(),
            name,
            value);
      }

      // The JVM takes "m" but not "mb": drop only the trailing b, so a valid "2048M" stays as it is.
      value = name.equals(Option.MEMORY_HEAP_MAX) ? value.replaceFirst("[bB]$", "") : value;
      String entry = name.getKey() + value;
      if (arguments.stream().anyMatch(arg -> arg.startsWith(name.getKey()))) {
        // Every line with this key is replaced, so duplicate lines end up holding the same value.
        arguments.replaceAll(arg -> arg.startsWith(name.getKey()) ? entry : arg);
      } else {
        arguments.add(entry);
      }
      log.info("Setting '{}' to '{}' in options '{}'", name, value, arguments);
      // Rewrites the whole file from the in-memory list.
      write();
    } else {
      throw new CommandException(
          Error.INVALID_VALUE,
          "Unable to set option, value is empty (name={}, value={})",
          name,
          value);
    }
  }

  /**
   * Removes a Java option
   *
   * @param name name of the option to remove
   */
  public void removeOption(Option name) {
    loadArgumentsFile();

    log.debug("Removing '{}' from options '{}'", name, arguments);

    Iterator<String> iter = arguments.iterator();
    while (iter.hasNext()) {
      String arg = iter.next();
      if (arg.startsWith(name.getKey())) {
        // Only the first matching line is removed; any duplicates stay in the file.
        iter.remove();
        write();
        log.info("Removed '{}'from options '{}'", arg, arguments);
        return; // Found and removed
      }
    }
    // If we get here, arg wasn't found to remove
    log.info("Unable to remove option, '{}' not found in options '{}'.", name, arguments);
  }

  private void write() {
    try {
      // A write failure is logged and rethrown as a CommandException, so the file may not match
      // the in-memory list.
      fileUtilityService.writeLines(path.toFile(), arguments);
    } catch (IOException e) {
      log.warn("Unable to write Java options to disk", path, e);
      throw new CommandException("Unable to write Java options to disk; path={}", path, e);
    }
    log.info("Save Java options with {}", arguments);
  }
}
