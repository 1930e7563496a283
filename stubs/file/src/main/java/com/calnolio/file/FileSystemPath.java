/* Stand-in for com.calnolio.file (not available): a path on the local file system over java.nio. */
package com.calnolio.file;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A path on the local file system.
 */
public final class FileSystemPath implements FilePath {

  @NotNull private final Path path;

  private FileSystemPath(@NotNull Path path) {
    this.path = path.toAbsolutePath().normalize();
  }

  @NotNull
  public static FileSystemPath of(@NotNull Path path) {
    return new FileSystemPath(path);
  }

  @Override
  @NotNull
  public Path toPath() {
    return path;
  }

  public boolean isExistingFile() {
    return Files.isRegularFile(path);
  }

  public boolean isExistingDirectory() {
    return Files.isDirectory(path);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileSystemPath other && path.equals(other.path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
