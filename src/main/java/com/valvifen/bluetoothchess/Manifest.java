/*
 * Exposes a single permission name string as a constant in a nested class.
 */
package com.valvifen.bluetoothchess;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.gcmproject.permission.C2D_MESSAGE";
    }
}
