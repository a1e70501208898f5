/*
 * Writes each event the JUnit launcher reports to an SLF4J logger at debug level: a start, a
 * finish with its result, a skip with its reason, and a published report entry. A grading run can
 * then be traced without changing its outcome.
 */
package hr.fer.junit.grading;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each execution event of a grading run at debug level.
 */
class DebugExecutionListener implements TestExecutionListener
{
	/**
	 * The logger is named after the runtime class. The {} placeholders are formatted only when
	 * debug is enabled.
	 */
	private Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void executionStarted(final TestIdentifier testIdentifier)
	{
		log.debug("Execution started: {}", testIdentifier);
	}

	@Override
	public void executionFinished(final TestIdentifier testIdentifier, final TestExecutionResult testExecutionResult)
	{
		log.debug("Execution finished: {} result: {}", testIdentifier, testExecutionResult);
	}

	@Override
	public void executionSkipped(final TestIdentifier testIdentifier, final String reason)
	{
		log.debug("Execution skipped: {} reason: {}", testIdentifier, reason);
	}

	@Override
	public void reportingEntryPublished(final TestIdentifier testIdentifier, final ReportEntry entry)
	{
		log.debug("Report entry published: {} entry: {}", testIdentifier, entry);
	}
}
