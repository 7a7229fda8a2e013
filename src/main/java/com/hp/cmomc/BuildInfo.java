/*
 * Holds fixed build metadata as compile-time constants, with package-private static getters that
 * return each one unchanged; nothing here computes or changes them at run time.
 */
package com.hp.cmomc;

class BuildInfo
{
  /**
   * Being a final compile-time constant, this makes isDebugBuild return false on every call, and
   * any branch on it is settled at compile time.
   */
  static final boolean debug = false;

  static final String productName = "HP Cluster Object Manager";
  static final String version = "B.02.02.00";
  static final String patchName = "";
  static final String buildBy = "builder";
  static final String buildDate = "Fri Aug 29 10:43:12 2003";
  static final String buildJavac = "/opt/java/java1.3.1.02/bin/javac";
  static final String buildJDKPath = "/opt/java/java1.3.1.02";
  static final String buildJDKVersion = "1.3.1.02";
  static final String buildView =
      "ibld_com_b0202_1123_sdk";
  static final String buildLabel = "CHA_SG_A1115_1123_CERTC8_FINAL_030716";
  static final String buildHost = "buildhost.example";

  static boolean isDebugBuild() { return debug; }
  /**
   * Javac copies constant fields into each class that reads them, but a call to these getters
   * yields the value compiled into this class itself.
   */
  static String getProductName() { return productName; }
  static String getVersion() { return version; }
  static String getPatchName() { return patchName; }
  static String getBuildBy() { return buildBy; }
  static String getBuildDate() { return buildDate; }
  static String getBuildJavac() { return buildJavac; }
  static String getBuildJDKPath() { return buildJDKPath; }
  static String getBuildJDKVersion() { return buildJDKVersion; }
  static String getBuildView() { return buildView; }
  static String getBuildLabel() { return buildLabel; }
  static String getBuildHost() { return buildHost; }
}
