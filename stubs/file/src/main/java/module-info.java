/**
 * Stand-in for the maker's module com.calnolio.file, which can't be had: file paths over java.nio,
 * only what com.calnolio.http calls.
 */
module com.calnolio.file {
  requires static org.jetbrains.annotations;

  exports com.calnolio.file;
}
