/*
 * Runs nested fixture classes through GradingTestRunner and checks the report's total percent,
 * passing flag, precondition text and printed summaries. Each test builds its own runner, so
 * filters and selectors never carry over. The expected totals follow the rule the assertions bear
 * out: a tag with any failed test loses its minusPercent once, passing and aborted tests lose
 * nothing, and the total stops at zero.
 */
package hr.fer.junit.grading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.platform.commons.PreconditionViolationException;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;

/**
 * Runs small fixture courses through GradingTestRunner as a grading program does and checks the report.
 */
class GradingTestRunnerTest
{
	/**
	 * 'arith.ops' (the dot is part of the tag) fails twice and is deducted once, 'io' fails with no message,
	 * 'secret' fails with a suppressed message, 'style' passes and is aborted once.
	 */
	static class Course
	{
		@Test
		@Tag("arith.ops")
		@Grading(minusPercent = 30, description = "Arithmetic")
		void adds()
		{
			fail("wrong sum");
		}

		@Test
		@Tag("arith.ops")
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
		@Tag("secret")
		@Grading(minusPercent = 15)
		@SuppressMessage("hidden check failed")
		void hides()
		{
			fail("expected 42");
		}

		@Test
		@Tag("style")
		@Grading(minusPercent = 10)
		void formats()
		{
		}

		@Test
		@Tag("style")
		@Grading(minusPercent = 10)
		void aborts()
		{
			// assumeTrue(false) aborts the test rather than failing it, so 'style' loses nothing.
			assumeTrue(false);
		}
	}

	static class Overdrawn
	{
		@Test
		@Tag("first")
		@Grading(minusPercent = 60)
		void failsFirst()
		{
			// 60 + 50 = 110 points of deductions, which is more than the whole grade.
			fail();
		}

		@Test
		@Tag("second")
		@Grading(minusPercent = 50)
		void failsSecond()
		{
			fail();
		}
	}

	/**
	 * Every test passes, but 'dup' has two grades and 'ungraded' has none.
	 */
	static class Misdeclared
	{
		@Test
		@Tag("dup")
		@Grading(minusPercent = 10)
		void gradedTen()
		{
		}

		@Test
		@Tag("dup")
		@Grading(minusPercent = 20)
		void gradedTwenty()
		{
		}

		@Test
		@Tag("ungraded")
		void notGraded()
		{
		}
	}

	static class UngradedFailure
	{
		@Test
		@Tag("ungraded")
		void fails()
		{
			fail();
		}
	}

	static class Untagged
	{
		@Test
		@Grading(minusPercent = 10)
		void graded()
		{
		}
	}

	static class Scanned
	{
		@Test
		@Tag("scanned")
		@Grading(minusPercent = 40)
		void fails()
		{
			fail();
		}
	}

	static class Disabling
	{
		@Test
		@Disabled
		@Tag("disabled")
		@Grading(minusPercent = 25)
		void failsWhenEnabled()
		{
			fail();
		}
	}

	/**
	 * Follows the same path as a grading program: a fresh runner, the classes added, and one run.
	 */
	private static GradingReport run(final Class<?>... testClasses)
	{
		final GradingTestRunner runner = new GradingTestRunner();
		runner.addTestClasses(testClasses);
		return runner.run();
	}

	private static String print(final GradingReport report, final boolean detailed)
	{
		final StringWriter writer = new StringWriter();
		if (detailed)
		{
			report.printDetailedSummaryTo(writer);
		}
		else
		{
			report.printSummaryTo(writer);
		}
		return writer.toString();
	}

	@Test
	void gradesARun()
	{
		final GradingReport report = run(Course.class);

		// 100 - 30 (Arithmetic, taken once for two failures) - 20 (io) - 15 (secret) = 35.
		assertEquals(35, report.getTotalPercent());
		assertFalse(report.isPassing());
		assertEquals("", report.getPreconditionFailure());
	}

	@Test
	void deductionsOverHundredGiveZero()
	{
		assertEquals(0, run(Overdrawn.class).getTotalPercent());
	}

	@Test
	void summaryListsFailingTestsByGroup()
	{
		// A group is headed by the Grading description when one is given, else by its tag. A
		// failure with no message shows its exception class. 'style' is absent because nothing in
		// it failed.
		final String expected = """
						Testing group: Arithmetic
						  GradingTestRunnerTest$Course.adds()
						    wrong sum
						  GradingTestRunnerTest$Course.subtracts()
						    wrong difference
						  --> Reducing 30%
						Testing group: io
						  GradingTestRunnerTest$Course.reads()
						    java.lang.IllegalStateException
						  --> Reducing 20%
						Testing group: secret
						  GradingTestRunnerTest$Course.hides()
						    hidden check failed
						  --> Reducing 15%
						Total percent: 35%
						""";

		// The text block uses \n, so platform line separators are converted before comparing.
		assertEquals(expected, print(run(Course.class), false).replace(System.lineSeparator(), "\n"));
	}

	@Test
	void detailedSummaryShowsPassingTestsAndStackTraces()
	{
		final String detailed = print(run(Course.class), true);

		assertTrue(detailed.contains("Course.adds() [FAIL]"));
		// In the detailed view, stack frames sit six spaces in under the failing test.
		assertTrue(detailed.contains("      hr.fer.junit.grading.GradingTestRunnerTest$Course.adds(GradingTestRunnerTest.java:"));
		// A group with no failure lists its passing tests as [PASS] but gets no Reducing line.
		assertTrue(detailed.contains("Testing group: style\n  GradingTestRunnerTest$Course.formats() [PASS]\nTotal percent"));
		assertFalse(detailed.contains("Reducing 10%"));
		// An aborted test appears in neither view.
		assertFalse(detailed.contains("aborts()"));
	}

	@Test
	void suppressMessageReplacesTheFailureMessageInBothViews()
	{
		final GradingReport report = run(Course.class);

		for (final String view : List.of(print(report, false), print(report, true)))
		{
			assertTrue(view.contains("  GradingTestRunnerTest$Course.hides()"));
			assertTrue(view.contains("    hidden check failed\n"));
			assertFalse(view.contains("expected 42"));
			// The io failure, which has no suppression, still shows its exception class.
			assertTrue(view.contains("    java.lang.IllegalStateException\n"));
		}
	}

	@Test
	void preconditionFailuresFailARunWhoseTestsPass()
	{
		final GradingReport report = run(Misdeclared.class);
		// Precondition problems are joined with \n: the duplicate grade comes first, then the
		// missing grade.
		final List<String> lines = List.of(report.getPreconditionFailure().split("\n"));

		assertEquals(2, lines.size());
		// The prefix matches whichever of gradedTen or gradedTwenty is declared second, since both
		// start with "graded".
		assertTrue(lines.get(0).startsWith("Grading for tag 'dup' already assigned. Precondition error in declaration of test: "
						+ "GradingTestRunnerTest$Misdeclared.graded"));
		assertEquals("Missing grade for tag(s) 'ungraded'.", lines.get(1));
		assertFalse(report.isPassing());
		// Every test passed, so the total stays 100, yet the precondition failure makes the run
		// fail.
		assertEquals(100, report.getTotalPercent());

		final GradingReport ungradedFailure = run(UngradedFailure.class);
		assertEquals("Missing grade for tag(s) 'ungraded'.", ungradedFailure.getPreconditionFailure());
		// A failure under an ungraded tag is still listed, but it reduces 0%.
		assertTrue(print(ungradedFailure, false).endsWith("  --> Reducing 0%\nTotal percent: 100%\n".replace("\n", System.lineSeparator())));
	}

	@Test
	void gradedTestWithoutTagFailsBeforeItRuns()
	{
		final SummaryGeneratingListener listener = new SummaryGeneratingListener();
		// A plain JUnit launcher with no GradingTestRunner shows that the tagless-grade check runs
		// on its own.
		LauncherFactory.create()
						.execute(LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClass(Untagged.class)).build(),
										 listener);

		assertEquals(1, listener.getSummary().getTotalFailureCount());
		// The single failure is the precondition violation, since the test body itself is empty.
		assertInstanceOf(PreconditionViolationException.class, listener.getSummary().getFailures().get(0).getException());
	}

	@Test
	void tagFilterKeepsWhatItsExpressionMatches()
	{
		final GradingTestRunner filtered = new GradingTestRunner();
		filtered.addTestClasses(Course.class);
		filtered.setTagExpressionFilter("io | style");
		// Only io (-20) and style (nothing lost) run, so 100 - 20 = 80.
		assertEquals(80, filtered.run().getTotalPercent());

		final GradingTestRunner all = new GradingTestRunner();
		all.addTestClasses(Course.class);
		all.setTagExpressionFilter("all");
		// "all" keeps every test, which gives the same 35 as an unfiltered run.
		assertEquals(35, all.run().getTotalPercent());
	}

	@Test
	void wholeClasspathIsScannedWhenNoClassIsAdded()
	{
		final GradingTestRunner runner = new GradingTestRunner();
		// With no class or selector added, the filter picks Scanned out of the whole test
		// classpath: 100 - 40 = 60.
		runner.setTagExpressionFilter("scanned");

		assertEquals(60, runner.run().getTotalPercent());
	}

	@Test
	void configParametersReachTheLauncher()
	{
		final GradingTestRunner runner = new GradingTestRunner();
		runner.addDiscoverySelector(DiscoverySelectors.selectClass(Disabling.class));
		// Deactivating DisabledCondition lets failsWhenEnabled run and fail: 100 - 25 = 75.
		runner.setConfigParameters(Map.of("junit.jupiter.conditions.deactivate", "org.junit.*DisabledCondition"));

		assertEquals(75, runner.run().getTotalPercent());
	}

	@Test
	void debugLoggingShowsEachExecutionEvent()
	{
		// Debug output is expected on System.err. It is captured separately for the run and for
		// the printing, then restored in finally.
		final PrintStream err = System.err;
		final ByteArrayOutputStream runLog = new ByteArrayOutputStream();
		final ByteArrayOutputStream printLog = new ByteArrayOutputStream();
		try
		{
			System.setErr(new PrintStream(runLog, true));
			final GradingReport report = run(Course.class, Disabling.class);
			System.setErr(new PrintStream(printLog, true));
			print(report, false);
		}
		finally
		{
			System.setErr(err);
		}

		final String coursePrefix = "TestIdentifier [uniqueId = [engine:junit-jupiter]/[class:" + Course.class.getName() + "]/[method:";
		final String runLines = runLog.toString();
		assertTrue(runLines.contains("Execution started: " + coursePrefix + "formats()]"));
		assertTrue(runLines.contains("Execution finished: " + coursePrefix + "adds()]"));
		// The @Disabled test in Disabling supplies the skipped event.
		assertTrue(runLines.contains("Execution skipped: "));
		assertTrue(runLines.contains("Report entry published: "));
		// Printing the report logs test identifiers too, and they show up in the second capture.
		assertTrue(printLog.toString().contains("Test identifier: " + coursePrefix + "reads()]"));
	}
}
