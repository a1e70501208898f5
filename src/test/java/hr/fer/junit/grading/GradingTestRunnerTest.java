package hr.fer.junit.grading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.StringWriter;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Runs small fixture courses through GradingTestRunner as a grading program does and checks the report.
 */
class GradingTestRunnerTest
{
	/**
	 * Two failing tests share tag 'arith', so it is deducted once; 'io' fails; 'style' passes.
	 */
	static class Course
	{
		@Test
		@Tag("arith")
		@Grading(minusPercent = 30, description = "Arithmetic")
		void adds()
		{
			fail("wrong sum");
		}

		@Test
		@Tag("arith")
		@Grading(minusPercent = 30, description = "Arithmetic")
		void subtracts()
		{
			fail("wrong difference");
		}

		@Test
		@Tag("io")
		@Grading(minusPercent = 20)
		void reads()
		{
			throw new IllegalStateException();
		}

		@Test
		@Tag("style")
		@Grading(minusPercent = 10)
		void formats()
		{
		}
	}

	private static GradingReport run(final Class<?>... testClasses)
	{
		final GradingTestRunner runner = new GradingTestRunner();
		runner.addTestClasses(testClasses);
		return runner.run();
	}

	@Test
	void gradesARun()
	{
		final GradingReport report = run(Course.class);

		assertEquals(50, report.getTotalPercent());
		assertFalse(report.isPassing());
	}

}
