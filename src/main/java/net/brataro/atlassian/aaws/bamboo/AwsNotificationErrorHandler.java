package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.logger.ErrorUpdateHandler;

/**
 * Handles error for the {@link AwsActionNotificationTransport}.
 */
public class AwsNotificationErrorHandler
{
	// the error handler to delegate to.
	private final ErrorUpdateHandler errorUpdateHandler;

	/**
	 * Default constructor
	 * @param errorUpdateHandler the error handler to delegate to
	 */
	public AwsNotificationErrorHandler(ErrorUpdateHandler errorUpdateHandler) {
		this.errorUpdateHandler = errorUpdateHandler;
	}
	
	/**
	 * Record an error
	 * @param context context message for the error
	 */
	public void recordError(String context) {
		// Passing null routes to the single-argument recordError of the delegate.
		recordError(context, null);
	}
	
	/**
	 * Record an error
	 * @param context context message for the error
	 * @param throwable throwable representing the error (can be null)
	 */
	public void recordError(String context, Throwable throwable) {
		// A null throwable picks the message-only overload, so the delegate is never given a null
		// throwable.
		if (null != throwable) {			
			errorUpdateHandler.recordError(context, throwable);
		} else {
			errorUpdateHandler.recordError(context);
		}
	}
}
