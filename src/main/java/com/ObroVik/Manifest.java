/*
 * Keeps a permission name as a constant, so code refers to it by field.
 */
package com.ObroVik;

/**
 * 
 * @category manifest permission constants
 *
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.ObroVik.permission.C2D_MESSAGE";
    }
}
