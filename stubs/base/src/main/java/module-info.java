/**
 * Stand-in for the maker's module com.calnolio.base, which can't be had: only the types and members
 * that com.calnolio.http calls, each doing the real work.
 */
module com.calnolio.base {
  requires static org.jetbrains.annotations;

  exports com.calnolio.base.collection;
  exports com.calnolio.base.collection.iterate;
  exports com.calnolio.base.collection.list;
  exports com.calnolio.base.collection.map;
  exports com.calnolio.base.crypto;
  exports com.calnolio.base.io;
  exports com.calnolio.base.io.bytes;
  exports com.calnolio.base.io.particle;
  exports com.calnolio.base.io.pipe;
  exports com.calnolio.base.io.ram;
  exports com.calnolio.base.misc;
  exports com.calnolio.base.scotty;
  exports com.calnolio.base.scotty.underthehood;
  exports com.calnolio.base.sugar;
  exports com.calnolio.base.superjava;
  exports com.calnolio.base.time;

  uses com.calnolio.base.scotty.underthehood.ScottysAgent;
}
