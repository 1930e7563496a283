/**
 * Stand-in for the maker's module com.calnolio.osnative, which can't be had. Its certificate
 * functions stand for the Windows certificate store, a host this machine lacks; they verify against
 * the JDK's default trust store.
 */
module com.calnolio.osnative {
  requires static org.jetbrains.annotations;

  exports com.calnolio.osnative;
  exports com.calnolio.osnative.functions;
}
