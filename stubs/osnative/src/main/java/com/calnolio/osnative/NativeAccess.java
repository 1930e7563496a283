/* Stand-in for com.calnolio.osnative (not available): access to the operating system's functions. */
package com.calnolio.osnative;

import com.calnolio.osnative.functions.CertificateFunctions;
import com.calnolio.osnative.functions.TrustStoreCertificateFunctions;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out the native function groups that this platform offers.
 */
public final class NativeAccess {

  private NativeAccess() {
  }

  /**
   * Returns the function group, or null when this platform can't offer it.
   */
  @Nullable
  public static <T> T tryGet(@NotNull Functions<T> functions) {
    return functions.factory.get();
  }

  /**
   * A group of native functions of type T.
   */
  public static final class Functions<T> {

    /** Certificate verification; here against the JDK's default trust store. */
    public static final Functions<CertificateFunctions> CERTIFICATES =
        new Functions<>(TrustStoreCertificateFunctions::create);

    @NotNull private final Supplier<@Nullable T> factory;

    private Functions(@NotNull Supplier<@Nullable T> factory) {
      this.factory = factory;
    }
  }
}
