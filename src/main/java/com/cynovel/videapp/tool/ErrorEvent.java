/*
 * Empty abstract supertype for the data-free error events declared in Events.
 */
package com.cynovel.videapp.tool;

public abstract class ErrorEvent {
}
