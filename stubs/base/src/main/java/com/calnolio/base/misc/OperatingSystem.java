/* Stand-in for com.calnolio.base (not available): the operating system the JVM runs on. */
package com.calnolio.base.misc;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** Kinds of operating system, told apart by the system property os.name. */
public enum OperatingSystem {
  WINDOWS,
  LINUX,
  MAC,
  OTHER;

  /** The operating system named by the os.name property; OTHER if it is unknown or unset. */
  @NotNull
  public static OperatingSystem get() {
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) {
      return WINDOWS;
    } else if (name.startsWith("linux")) {
      return LINUX;
    } else if (name.startsWith("mac") || name.startsWith("darwin")) {
      return MAC;
    } else {
      return OTHER;
    }
  }
}
