/*
 * Key and value of one report entry built by GradingExtension.
 */
package hr.fer.junit.grading;

record KeyValue(String key, String value) { }
