package com.my.mcsocial;

/**
 * A gift for MCSocial.sendGift; no network here sends gifts yet.
 */
public class MCSGift {
}
