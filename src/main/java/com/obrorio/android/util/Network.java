package com.obrorio.android.util;

/**
 * The type of Obrorio2's network field, which nothing assigns yet.
 */
public final class Network {
}
