package hr.fer.junit.grading;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

/**
 *
 * Use @{Grading} to annotate each test that is important for grading. <b>minusPercent</b> is subtracted from the total
 * for each of the test's tags if the test fails.
 * <br>Grading is assigned per tag, so a tag can have only one minusPercent value.
 * <br>Assigning a different value to the same tag in another test is reported as a precondition failure.
 */
@ExtendWith(GradingExtension.class)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Grading
{
	/**
	 * Subtracted once per failing tag, not once per failing test. Every test sharing a tag must
	 * declare the same value.
	 */
	int minusPercent();

	/**
	 * When non-empty, this text is printed as the group name for each of the test's tags.
	 */
	String description() default "";
}
