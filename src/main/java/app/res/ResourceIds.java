/*
 * Holds a single resource id, themeId, as a compile-time integer constant.
 */
package app.res;

public final class ResourceIds {
  public static final int themeId = 2131886170;
}
