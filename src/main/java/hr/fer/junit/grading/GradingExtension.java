/*
 * Runs before each test body and turns the test's @Grading and @SuppressMessage annotations into
 * report entries, which the platform delivers to GradingReportListener.reportingEntryPublished.
 * Grading entries are keyed per tag so the listener can total penalties per tag, and a graded test
 * with no tags is rejected before it runs. Suppress entries are keyed by the test's unique id,
 * which lets the listener replace that test's failure message.
 */
package hr.fer.junit.grading;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.BeforeTestExecutionCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.PreconditionViolationException;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * Collect grading from each test. Throws precondition exception if method doesn't have a grading tag.
 */
public class GradingExtension implements BeforeTestExecutionCallback
{

	@Override
	public void beforeTestExecution(final ExtensionContext context) throws Exception
	{
		// Publishes '<tag>.minusPercent' and, if a description is set, '<tag>.description' for
		// every tag of the test. The listener strips the suffix to get the tag back.
		AnnotationSupport.findAnnotation(context.getTestMethod(), Grading.class).ifPresent(gradingAnnotation -> {
			// Converted to a string once per test because report entries carry only string values;
			// the listener parses it back with Integer.parseInt.
			final String percent = Integer.toString(gradingAnnotation.minusPercent());
			final Map<String, String> publishingPairs = context.getTags()
							.stream()
							.flatMap(tag -> {
								final KeyValue percentKeyValue = new KeyValue(tag + ".minusPercent", percent);

								if (gradingAnnotation.description().isEmpty())
								{
									return Stream.of(percentKeyValue);
								}
								else
								{
									return Stream.of(percentKeyValue,
																	 new KeyValue(tag + ".description", gradingAnnotation.description()));
								}
							})
							.collect(Collectors.toMap(kv -> kv.key(), kv -> kv.value()));


			// No tags gives an empty map, so a @Grading test without any @Tag fails here instead
			// of running.
			if (publishingPairs.isEmpty())
			{
				throw new PreconditionViolationException(
								"Missing tag for Gradding annotation in test: " + context.getTestClass().get().getCanonicalName() + "." + context.getTestMethod()
												.get()
												.getName() + "()");
			}
			else
			{
				context.publishReportEntry(publishingPairs);
			}

		});

		AnnotationSupport.findAnnotation(context.getTestMethod(), SuppressMessage.class)
										 .ifPresent(suppressAnnotation -> {
											 final String message = suppressAnnotation.value();

											 context.getTestInstance()
															.ifPresent(ti -> context.publishReportEntry(context.getUniqueId() + ".suppressMessage",
																																				 message));


										 });

	}


}
