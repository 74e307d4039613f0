/*
 * Holds the custom push-message permission name as a constant.
 */
package com.EvlaLor.ToyotaPlano;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.EvlaLor.ToyotaPlano.permission.C2D_MESSAGE";
    }

}
