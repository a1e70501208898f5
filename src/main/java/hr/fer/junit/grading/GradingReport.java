/*
 * Read-only view of a finished grading run: score, pass state, printable summaries and
 * precondition errors.
 */
package hr.fer.junit.grading;

import java.io.Writer;

public interface GradingReport
{
	int getTotalPercent();

	void printSummaryTo(Writer writer);

	void printDetailedSummaryTo(Writer writer);

	boolean isPassing();

	String getPreconditionFailure();
}
