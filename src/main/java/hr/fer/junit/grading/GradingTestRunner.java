/*
 * Builds a JUnit Platform launcher that runs only the Jupiter engine with GradingReportListener
 * attached, then executes one discovery request and returns that listener as the GradingReport.
 * Callers set selectors, a tag expression and configuration parameters before calling run(); with
 * no selectors, discovery starts from a package selector for the empty package name. The listener
 * is created once per runner and never reset, so a second run adds its results to those of the
 * first.
 */
package hr.fer.junit.grading;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures and runs all tests. Returns a report with grading.
 */
public class GradingTestRunner
{
	private Logger log = LoggerFactory.getLogger(getClass());

	private LauncherConfig launcherConfig;
	private List<DiscoverySelector> testSelectors = new LinkedList<>();
	private String tagExpression;
	private GradingReportListener gradingReportListener = new GradingReportListener();
	private Map<String, String> configParameters;

	public GradingTestRunner()
	{
		// Auto-registration is off, so engines or listeners found on the class path through
		// service loading do not join the run.
		final LauncherConfig.Builder builder = LauncherConfig
						.builder()
						.enableTestEngineAutoRegistration(false)
						.enableTestExecutionListenerAutoRegistration(false)
						.addTestEngines(new JupiterTestEngine())
						.addTestExecutionListeners(gradingReportListener);

		// The debug listener is registered only when this class logs at debug level.
		if (log.isDebugEnabled())
		{
			builder.addTestExecutionListeners(new DebugExecutionListener());
		}


		this.launcherConfig = builder.build();
	}

	public GradingReport run()
	{
		final Launcher launcher = LauncherFactory.create(launcherConfig);
		// execute blocks until the plan finishes, so the returned report already holds every
		// result and precondition message.
		launcher.execute(prepareLaunchRequest());

		return gradingReportListener;
	}

	private LauncherDiscoveryRequest prepareLaunchRequest()
	{
		final LauncherDiscoveryRequestBuilder requestBuilder = LauncherDiscoveryRequestBuilder.request();
		addSelectors(requestBuilder);
		addTagFilters(requestBuilder);
		addConfigurationParameters(requestBuilder);

		return requestBuilder.build();
	}

	private void addConfigurationParameters(final LauncherDiscoveryRequestBuilder requestBuilder)
	{
		if (configParameters != null)
		{
			requestBuilder.configurationParameters(configParameters);
		}
	}

	private void addTagFilters(final LauncherDiscoveryRequestBuilder requestBuilder)
	{
		if (tagExpressionIsValid())
		{
			requestBuilder.filters(TagFilter.includeTags(tagExpression));
		}

	}

	private void addSelectors(final LauncherDiscoveryRequestBuilder requestBuilder)
	{
		if (testClassesAreDefined())
		{
			requestBuilder.selectors(testSelectors);
		}
		else
		{
			selectAllTestClassesInProject(requestBuilder);
		}
	}

	private void selectAllTestClassesInProject(final LauncherDiscoveryRequestBuilder requestBuilder)
	{
		requestBuilder.selectors(DiscoverySelectors.selectPackage(""));
	}

	private boolean testClassesAreDefined()
	{
		return !testSelectors.isEmpty();
	}

	private boolean tagExpressionIsValid()
	{
		// Null, blank or the literal 'all' mean no tag filter; any other string is passed to
		// TagFilter.includeTags as a tag expression.
		return tagExpression != null && !tagExpression.isBlank() && !tagExpression.equals("all");
	}

	public void addTestClasses(final Class<?>... testClasses)
	{

		// Calling this with no classes adds nothing, leaving the package fallback in place.
		Stream.of(testClasses)
					.forEach((cl) -> testSelectors.add(DiscoverySelectors.selectClass(cl)));
	}

	public void addDiscoverySelector(final DiscoverySelector selector)
	{
		testSelectors.add(selector);
	}

	public void setConfigParameters(final Map<String, String> configParameters)
	{
		this.configParameters = configParameters;
	}

	public void setTagExpressionFilter(final String tagExpression)
	{
		this.tagExpression = tagExpression;
	}

}
