/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

/**
 * Marker for an output settings screen; the project needs no method of it.
 */
public interface BloccoOutputManagerListener {
}
