/*
 * Carries a seed string plus a flag marking it as BIP39, false by default.
 */
package com.evrevia.app;

public class SeedInfo {
  public String seed;
  public boolean isBIP39 = false;
}
