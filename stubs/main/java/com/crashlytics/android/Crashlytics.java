/*
 * Stand-in for Crashlytics, a crash-report service that no registry serves: a kit that reports
 * nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
