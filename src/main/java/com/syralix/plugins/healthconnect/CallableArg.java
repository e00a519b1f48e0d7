package com.syralix.plugins.healthconnect;

/**
 * Implement simple callbacks that can return a result of the indicated type
 */
@FunctionalInterface
public interface CallableArg<V> {
  /**
   * Takes a value and returns one of the same type; may throw.
   */
  V call(V val) throws Exception;
}
