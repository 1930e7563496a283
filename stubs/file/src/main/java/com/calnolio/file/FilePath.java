/* Stand-in for com.calnolio.file (not available): the path of a file. */
package com.calnolio.file;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The path of a file or folder.
 */
public interface FilePath {

  @NotNull
  Path toPath();
}
