// Stand-in for the utils library's Version, which no registry here serves: only what the
// connectors call.
package io.confluent.connect.utils;

public final class Version {

  private Version() {
  }

  /**
   * The Implementation-Version of the jar the class came from, or "unknown" where there is none.
   */
  public static String forClass(Class<?> cls) {
    final Package pkg = cls.getPackage();
    final String version = pkg == null ? null : pkg.getImplementationVersion();
    return version == null ? "unknown" : version;
  }
}
