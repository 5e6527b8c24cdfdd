/*
 * Declares one permission-name string constant, nested like the platform's own permission class.
 */
package com.daldato.rickandmorty.ricksphrases;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.daldato.rickandmorty.ricksphrases.permission.C2D_MESSAGE";
    }
}
