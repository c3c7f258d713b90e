/*
 * Names the tracing modes: a manual mode plus three numbered steps.
 */
package com.prirenia.doctorassistant.smarttrace;

public enum SmartTraceStep {
    MANUAL_TRACE,
    STEP_1,
    STEP_2,
    STEP_3
}
