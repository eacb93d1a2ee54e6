/*
 * Declares an empty public class with no fields or methods.
 */
package com.ai.ipu.push.server.metrics.a;

public class b {
}
