/*
 * Runs the shared OverlayJobs tests with their default settings unchanged.
 */
package com.melrilin.commandhelper;

class OverlayTest extends OverlayJobs {
}
