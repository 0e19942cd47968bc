package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class: a crash-reporting service can't be had here.
 */
public abstract class Kit {
}
