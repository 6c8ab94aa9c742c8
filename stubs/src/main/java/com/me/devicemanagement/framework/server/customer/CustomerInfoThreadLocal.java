// Stand-in for the host's per-request customer context: the current customer and the customer-filter flags.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {

	private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = ThreadLocal.withInitial(() -> "false");
	private static final ThreadLocal<String> SUMMARY_PAGE = ThreadLocal.withInitial(() -> "false");
	private static final ThreadLocal<Long> CUSTOMER_ID = new ThreadLocal<>();

	public static String getSkipCustomerFilter() {
		return SKIP_CUSTOMER_FILTER.get();
	}

	public static void setSkipCustomerFilter(String skip) {
		SKIP_CUSTOMER_FILTER.set(skip == null ? "false" : skip);
	}

	public static String getSummaryPage() {
		return SUMMARY_PAGE.get();
	}

	public static void setSummaryPage(String summaryPage) {
		SUMMARY_PAGE.set(summaryPage == null ? "false" : summaryPage);
	}

	public static Long getCustomerId() {
		return CUSTOMER_ID.get();
	}

	public static void setCustomerId(Long customerId) {
		CUSTOMER_ID.set(customerId);
	}

	public static void clear() {
		SKIP_CUSTOMER_FILTER.remove();
		SUMMARY_PAGE.remove();
		CUSTOMER_ID.remove();
	}
}
