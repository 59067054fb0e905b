package com.raltenex.simulator;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Puts each log record on the log window, which shows it while it is open.
 */
class LogHandler extends Handler {

	private LogWindow logWindow;

	public LogHandler(LogWindow logWindow) {
		this.logWindow = logWindow;
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (isLoggable(record)) {
			logWindow.appendInfo(getFormatter().format(record).trim());
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
