/*
 * An immutable holder for three values of independent types, created only through create(). The
 * fields are final, but the objects they reference are not copied.
 */
package com.ixtalor.sdk.data.model;

/**
 * Three values held together, read through the public fields.
 */
public class TripleBody<F, S, T> {
    public final F first;
    public final S second;
    public final T third;

    private TripleBody(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <F, S, T> TripleBody<F, S, T> create(F first, S second, T third) {
        return new TripleBody<>(first, second, third);
    }
}
