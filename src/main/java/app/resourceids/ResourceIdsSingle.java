/*
 * Holds one public, mutable static int for other code to read.
 */
package app.resourceids;

public final class ResourceIdsSingle {
  public static int value = 2130969602;
}
