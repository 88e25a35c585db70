/*
 * Holds two int constants, assigned once in the static initializer and never changed.
 */
package app.resources2;

/**
 * Resource ids referenced by number.
 */
public final class ImageIds {
    public static final int firstImageId;
    public static final int secondImageId;

    static {
        firstImageId = 2131165317;
        secondImageId = 2131165318;
    }
}
