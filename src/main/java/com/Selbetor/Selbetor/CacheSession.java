package com.Selbetor.Selbetor;

/** A screen's hold on the download cache, dropped when the cache service disconnects. */
public final class CacheSession {
}
