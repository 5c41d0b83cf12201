/*
 * Stand-in for an obfuscated class of a Square library that the app only stores (AndromoApplication
 * reads its one static field and never uses the value).
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
