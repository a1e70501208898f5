/*
 * Pairs one tag with one test execution for grouping by tag.
 */
package hr.fer.junit.grading;

record TagTestExecution(String tag, GradingReportListener.TestExecution execution) { }
