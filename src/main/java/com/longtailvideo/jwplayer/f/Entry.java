/*
 * Pairs a name with a b value; both are set once, in the constructor.
 */
package com.longtailvideo.jwplayer.f;

public final class Entry
{
    public final String name;
    public final b info;

    public Entry(final String name, final b info) {
        this.name = name;
        this.info = info;
    }
}
