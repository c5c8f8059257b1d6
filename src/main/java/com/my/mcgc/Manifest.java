package com.my.mcgc;

/**
 * Empty holder type; nothing in the shown code reads it.
 */
public final class Manifest {
}
