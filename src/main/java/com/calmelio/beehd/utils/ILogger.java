/*
 * One callback method that receives each log line as a string.
 */
package com.calmelio.beehd.utils;

/** Receives the engine's log lines once the engine's logger is started. */
public interface ILogger {
	void logLine(String message);
}
