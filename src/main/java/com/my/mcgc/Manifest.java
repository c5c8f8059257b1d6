package com.my.mcgc;

/**
 * Empty holder type; nothing reads it.
 */
public final class Manifest {
}
