package com.my.mcgc;

public final class R {
}
