/*
 * The three choices for when a traversal runs.
 */
package com.renrilin.engine.v3.fileactivity.scan;

public enum LFVTraversalStrategy
{
    ALWAYS,
    NEVER,
    WHEN_SCHEDULED;
}
