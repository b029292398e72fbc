/*
 * Holds three public, mutable static ints for other code to read.
 */
package app.resourceids;

public final class ResourceIdsTriple {
  public static int pinValue = 2131166020;
  public static int mileageValue = 2131166021;
  public static int saferPayValue = 2131166022;
}
