/*
 * Process-wide static slot holding one shared Runtime, null until set.
 */
package com.raldavio.api.runtime;

public class RuntimeHolder {
  private static Runtime runtime;

  public static Runtime get() {
    return runtime;
  }

  public static void set(Runtime runtime) {
    RuntimeHolder.runtime = runtime;
  }
}
