/*
 * Holds the application's permission names as string constants, scoped to this package.
 */
package com.mitavex.virtualhotel.mautourco;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mitavex.virtualhotel.mautourco.permission.C2D_MESSAGE";

        public static final String UA_DATA="com.mitavex.virtualhotel.mautourco.permission.UA_DATA";
    }
}
