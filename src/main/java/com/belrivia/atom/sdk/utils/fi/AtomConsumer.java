package com.belrivia.atom.sdk.utils.fi;

/** A callback that an app hands to the SDK, usually as a lambda. */
@FunctionalInterface
public interface AtomConsumer<T> {
    void accept(T value);
}
