/*
 * Runs a course of three graded tests and prints the grading summary, with any precondition
 * failure text printed first. Each failing test takes its tag's minusPercent off 100. Here 7 / 4
 * is 1, not 2, so 'division' loses 30. Then 6 * 9 is 54, so 'secret' loses 25, which leaves 45%.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import hr.fer.junit.grading.Grading;
import hr.fer.junit.grading.GradingReport;
import hr.fer.junit.grading.GradingTestRunner;
import hr.fer.junit.grading.SuppressMessage;

/**
 * A course's grading program: runs the course's tests through GradingTestRunner and prints the summary.
 */
public class GradingExample
{
	/**
	 * The course's tests of a student's work.
	 */
	public static class CourseTests
	{
		@Test
		@Tag("sum")
		@Grading(minusPercent = 20)
		void addsNumbers()
		{
			assertEquals(4, 2 + 2);
		}

		@Test
		@Tag("division")
		@Grading(minusPercent = 30, description = "Integer division")
		void dividesNumbers()
		{
			assertEquals(2, 7 / 4, "7 / 4");
		}

		@Test
		@Tag("secret")
		@Grading(minusPercent = 25)
		@SuppressMessage("The hidden test failed.")
		void passesHiddenCheck()
		{
			assertEquals(42, 6 * 9);
		}
	}

	public static void main(final String[] args)
	{
		final GradingTestRunner runner = new GradingTestRunner();
		runner.addTestClasses(CourseTests.class);
		final GradingReport report = runner.run();

		// An empty string means the runner found no declaration problem.
		if (!report.getPreconditionFailure().isEmpty())
		{
			System.out.println(report.getPreconditionFailure());
		}
		report.printSummaryTo(new PrintWriter(System.out));
	}
}
