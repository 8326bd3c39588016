// Stand-in for the outside class com.squareup.a.a that the Application holds, of which no served
// package can be identified: only the static instance the app reads.
package com.squareup.a;

public final class a
{
    public static final a a = new a();
}
