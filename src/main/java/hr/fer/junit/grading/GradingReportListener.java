/*
 * Collects JUnit Platform events during a run and turns them into a grade per tag.
 * executionStarted indexes identifiers for name lookup, executionFinished records each result, and
 * reportingEntryPublished picks up the '<tag>.minusPercent', '<tag>.description' and
 * '<uniqueId>.suppressMessage' entries that GradingExtension publishes. When the plan finishes,
 * tags that appeared without a percent are recorded as a precondition failure. The score, pass
 * state and printed summaries are computed on demand from these maps and the list of executions,
 * so they reflect the whole run only after testPlanExecutionFinished has been called.
 */
package hr.fer.junit.grading;

import static org.junit.platform.engine.TestExecutionResult.Status.FAILED;
import static org.junit.platform.engine.TestExecutionResult.Status.SUCCESSFUL;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.TestExecutionResult.Status;
import org.junit.platform.engine.TestTag;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener is handling all events and writes report of each test.
 * The summary (printSummaryTo and printDetailedSummaryTo methods) groups the tests by tag, with grading for each tag.
 */
public class GradingReportListener implements TestExecutionListener, GradingReport
{
	private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Filled both on conflicting percents for one tag and on tags with no percent; any entry makes
	 * isPassing return false.
	 */
	private List<String> preconditionFailureMessages = new LinkedList<>();

	record TestExecution(TestIdentifier id, TestExecutionResult result) { }

	/**
	 * Every finished node, containers included; readers filter with isTest where only tests
	 * matter.
	 */
	private List<TestExecution> allExecutions = new LinkedList<>();

	/**
	 * Maps unique id to identifier so extractTestName can walk from a test up to its enclosing
	 * class.
	 */
	private Map<String, TestIdentifier> testIdMap = new HashMap<>();
	private Map<String, Integer> gradingTagMinusPercentMap = new HashMap<>();
	private Map<String, String> gradingTagDisplayNameMap = new HashMap<>();
	/**
	 * Keys keep the full '<uniqueId>.suppressMessage' form as published, so lookups must append
	 * that suffix.
	 */
	private Map<String, String> gradingTestIdSuppressMessage = new HashMap<>();


	@Override
	public int getTotalPercent()
	{
		// Failed tags worth 30 and 80 sum to 110, which is capped at 100, so the total is 0.
		return 100 - calculateMinusPercent();
	}

	private int calculateMinusPercent()
	{
		// Each failed tag counts once, however many of its tests failed; a tag without a published
		// percent adds 0.
		final int result = getFailedTags()
						 .stream()
						 .mapToInt(failedTag -> gradingTagMinusPercentMap.getOrDefault(failedTag, 0))
						 .sum();

		return Math.min(result, 100);
	}

	private Collection<String> getFailedTags()
	{
		// Failed tests without tags contribute nothing here, so they neither lower the score nor
		// affect isPassing.
		return new TreeSet<>(allExecutions.stream()
																			.filter(te -> te.result.getStatus() == FAILED)
																			.filter(te -> te.id.isTest())
																			.flatMap(te -> te.id.getTags().stream())
																			.map(TestTag::getName)
																			.toList());
	}


	@Override
	public void printSummaryTo(final Writer writer)
	{
		print(writer, false);
	}

	@Override
	public void printDetailedSummaryTo(final Writer writer)
	{
		print(writer, true);
	}

	private void print(final Writer writer, final boolean printDetails)
	{
		// Auto-flush is on, so the closing printf of the total flushes everything; the writer is
		// not closed here.
		final PrintWriter pw = new PrintWriter(writer, true);

		if (log.isDebugEnabled())
		{
			log.debug("Run tests:");
			for (final TestExecution e : allExecutions)
			{
				log.debug("Test identifier: {} result: {}", e.id(), e.result());
			}

		}
		printTestExecutions(pw, printDetails);

		printTotalPercent(pw);
	}

	private void printTotalPercent(final PrintWriter pw)
	{
		pw.printf("Total percent: %d%%%n", getTotalPercent());
	}

	private void printTestExecutions(final PrintWriter pw, final boolean printDetails)
	{
		// The summary lists only failed tests, while the detailed form also lists passed ones;
		// aborted tests appear in neither.
		Map<String, List<TestExecution>> tagToTestExecutionMap;
		if (printDetails)
		{
			tagToTestExecutionMap = generateTagToTestExecutionMap(te -> te.result().getStatus() == FAILED
																																	|| te.result().getStatus() == SUCCESSFUL);
		}
		else
		{
			tagToTestExecutionMap = generateTagToTestExecutionMap(te -> te.result().getStatus() == FAILED);

		}
		printTestExecutions(pw, tagToTestExecutionMap, printDetails);
	}

	private void printTestExecutions(final PrintWriter pw, final Map<String, List<TestExecution>> tagToTestExecutionMap, final boolean printDetails)
	{
		tagToTestExecutionMap
						.entrySet()
						.stream()
						.forEach(tagToListOfFailureEntry -> {
							pw.printf("Testing group: %s%n", getTestGroupName(tagToListOfFailureEntry.getKey()));
							tagToListOfFailureEntry
											.getValue()
											.stream()
											.forEach(execution -> {
												// indent adds a trailing newline, which is stripped
												// so the detailed ' [PASS]' or ' [FAIL]' marker can
												// follow on the same line.
												pw.print(extractTestName(execution.id())
																	 .indent(2)
																	 .stripTrailing());

												if (printDetails)
												{
													printPassOrFail(pw, execution);
												}
												else
												{
													pw.println();
												}
												execution.result()
																 .getThrowable()
																 .ifPresent(t -> {
																	 // A suppress message published for this test
																	 // replaces the throwable's message; a null message
																	 // falls back to toString, and one leading newline is
																	 // dropped so the indented block starts on text.
																	 String message = gradingTestIdSuppressMessage.getOrDefault(execution.id().getUniqueId() + ".suppressMessage", t.getMessage());

																	 if (message == null)
																	 {
																		 message = t.toString();
																	 }

																	 if (message.startsWith("\n"))
																	 {
																		 message = message.substring(1);
																	 }

																	 pw.print(message.indent(4));
																	 if (printDetails)
																	 {
																		 printStackTrace(t, 6, pw);
																	 }
																 });
											});
							// Only groups with at least one failure print the reduction, so in the
							// detailed view a group where every test passed shows no penalty line.
							if (isTagFailing(tagToListOfFailureEntry))
							{
								pw.print(String
												 .format("--> Reducing %d%%", gradingTagMinusPercentMap.getOrDefault(tagToListOfFailureEntry.getKey(), 0))
												 .indent(2));
							}
						});
	}

	private boolean isTagFailing(final Map.Entry<String, List<TestExecution>> tagToListOfFailureEntry)
	{
		return tagToListOfFailureEntry
						.getValue()
						.stream()
						.filter(te -> te.result().getStatus() == FAILED)
						.count() != 0;
	}

	private void printStackTrace(final Throwable throwable, final int indent, final PrintWriter pw)
	{
		Stream.of(throwable.getStackTrace())
					.forEach(st -> pw.print(st.toString().indent(indent)));
	}

	private void printPassOrFail(final PrintWriter pw, final TestExecution execution)
	{
		pw.format(" [%s]%n", getExecutionStatusName(execution.result().getStatus()));
	}

	private String getExecutionStatusName(final Status status)
	{
		String s;
		// Only FAILED and SUCCESSFUL reach this method from the filters in printTestExecutions.
		switch (status)
		{
			case SUCCESSFUL:
				s = "PASS";
				break;
			case ABORTED:
				s = "ABORTED";
				break;
			case FAILED:
				s = "FAIL";
				break;
			default:
				throw new IllegalArgumentException("Unexpected value: " + status);
		}
		return s;
	}

	/**
	 * Groups the filtered test executions by tag, sorted by tag. A test with several tags is listed under each of them.
	 */
	private Map<String, List<TestExecution>> generateTagToTestExecutionMap(final Predicate<TestExecution> testExecutionFilter)
	{
		// With test x tagged b and a and test y tagged a, where x finished first, the result is
		// {a: [x, y], b: [x]}; the stable sort keeps execution order inside a tag and the
		// LinkedHashMap keeps the tags in sorted order.
		return allExecutions.stream()
												.filter(te -> te.id()
																			 .isTest())
												.filter(testExecutionFilter)
												.flatMap(te -> te.id()
																				 .getTags()
																				 .stream()
																				 .map(tag -> new TagTestExecution(tag.getName(), te)))
												.sorted((o1, o2) -> o1.tag().compareTo(o2.tag()))
												.collect(Collectors.groupingBy(TagTestExecution::tag,
																											 LinkedHashMap::new,
																											 Collectors.collectingAndThen(Collectors.toList(),
																																										l -> l.stream()
																																													.map(TagTestExecution::execution)
																																													.collect(Collectors.toList()))));
	}

	private String getTestGroupName(final String tag)
	{
		// Falls back to the raw tag when no test with that tag published a description; if several
		// did, the last one published wins.
		if (gradingTagDisplayNameMap.containsKey(tag))
		{
			return gradingTagDisplayNameMap.get(tag);
		}
		return tag;
	}

	// ---- Interface for mapping events ----
	@Override
	public void executionStarted(final TestIdentifier testIdentifier)
	{
		testIdMap.put(testIdentifier.getUniqueId(), testIdentifier);
	}

	@Override
	public void executionFinished(final TestIdentifier testIdentifier, final TestExecutionResult testExecutionResult)
	{
		allExecutions.add(new TestExecution(testIdentifier, testExecutionResult));
	}

	@Override
	public void reportingEntryPublished(final TestIdentifier testIdentifier, final ReportEntry entry)
	{
		// Each collector filters on its own key suffix, so one entry map can feed several
		// collectors.
		collectTagsAndMinusPercent(testIdentifier, entry);
		collectTagsAndGradingDisplayNames(entry);
		collectTestIdAndSuppressMessages(entry);
	}

	private void collectTestIdAndSuppressMessages(final ReportEntry entry)
	{
		entry.getKeyValuePairs()
				 .entrySet()
				 .stream()
				 .filter(e -> e.getKey().endsWith(".suppressMessage"))
				 .forEach(oneEntry -> {
					 gradingTestIdSuppressMessage.put(oneEntry.getKey(), oneEntry.getValue());
				 });
	}

	private void collectTagsAndGradingDisplayNames(final ReportEntry entry)
	{
		entry.getKeyValuePairs()
				 .entrySet()
				 .stream()
				 .filter(e -> e.getKey().endsWith(".description"))
				 .forEach(oneEntry -> {
					 this.gradingTagDisplayNameMap.put(extractTagFromKey(oneEntry.getKey()), oneEntry.getValue());
				 });
	}

	private void collectTagsAndMinusPercent(final TestIdentifier testIdentifier, final ReportEntry entry)
	{
		entry.getKeyValuePairs()
				 .entrySet()
				 .stream()
				 .filter(e -> e.getKey().endsWith(".minusPercent"))
				 .forEach(oneEntry -> {
					 // A differing value for a tag that already has one is recorded as a
					 // precondition failure, yet the new value still overwrites the old; an equal
					 // repeat is accepted silently.
					 final Integer writtenValue = gradingTagMinusPercentMap.get(extractTagFromKey(oneEntry.getKey()));
					 final int newValue = Integer.parseInt(oneEntry.getValue());
					 if (writtenValue != null && !writtenValue.equals(newValue))
					 {
						 preconditionFailureMessages.add(
										 "Grading for tag '" + extractTagFromKey(oneEntry.getKey()) + "' already assigned. Precondition error in declaration of " +
														 "test: " + extractTestName(testIdentifier));
					 }
					 gradingTagMinusPercentMap.put(extractTagFromKey(oneEntry.getKey()), newValue);
				 });
	}

	private String extractTestName(final TestIdentifier testIdentifier)
	{
		// Names not ending in '()' are returned unchanged; a method shown as 'sum()' under the
		// class 'MathTest' becomes 'MathTest.sum()'.
		if (!testIdentifier.getDisplayName().endsWith("()"))
		{
			return testIdentifier.getDisplayName();
		}

		final List<String> namePath = new LinkedList<>();
		TestIdentifier current = testIdentifier;

		// Climbs through test ancestors, prepending each name, then prepends the first non-test
		// ancestor, normally the class; parents start before their children, so testIdMap already
		// holds them.
		while (current.isTest())
		{
			namePath.add(0, current.getDisplayName());
			if (!current.getParentId().isPresent())
				break;
			current = testIdMap.get(current.getParentId().get());
		}
		namePath.add(0, current.getDisplayName());

		return namePath.stream().collect(Collectors.joining("."));
	}

	@Override
	public void testPlanExecutionFinished(final TestPlan testPlan)
	{
		// Tags 'a' and 'b' that never received a percent add one message such as "Missing grade
		// for tag(s) 'a', 'b'.", with the tag order set by the HashSet.
		Set<String> tagsMissingPercent = findTagsMissingPercent();

		if (!tagsMissingPercent.isEmpty())
		{
			preconditionFailureMessages.add(
							String.format("Missing grade for tag(s) '%s'.", tagsMissingPercent.stream().collect(Collectors.joining("', '"))));
		}

	}

	private Set<String> findTagsMissingPercent()
	{
		final Set<String> missingTags = new HashSet<>();

		missingTags.addAll(allTags());
		missingTags.removeAll(
						gradingTagMinusPercentMap
										.keySet()
										.stream()
										.map(key -> extractTagFromKey(key))
										.collect(Collectors.toSet()));

		return missingTags;
	}

	private Collection<String> allTags()
	{
		// Uses every execution, containers included, so tags seen only on containers are checked
		// as well.
		return allExecutions.stream()
												.flatMap(te -> te.id().getTags().stream().map(TestTag::getName))
												.collect(Collectors.toSet());
	}

	private String extractTagFromKey(final String key)
	{
		// Strips the key's suffix, e.g. 'math.sum.minusPercent' gives 'math.sum'. A bare tag stays as it is.
		return key.replaceFirst("\\.(minusPercent|description)$", "");
	}

	@Override
	public boolean isPassing()
	{
		// Precondition failures take precedence over results: any such message makes the run fail
		// even when no tagged test failed.
		if (!preconditionFailureMessages.isEmpty())
		{
			return false;
		}
		else
		{
			return getFailedTags().isEmpty();
		}
	}

	@Override
	public String getPreconditionFailure()
	{
		// Returns an empty string when there were no precondition failures.
		return preconditionFailureMessages.stream().collect(Collectors.joining("\n"));
	}
}
