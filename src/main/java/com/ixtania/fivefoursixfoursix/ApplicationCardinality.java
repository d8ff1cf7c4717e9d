/*
 * Holds the GCM sender ID shared by push registration and the push service.
 */
package com.ixtania.fivefoursixfoursix;

public class ApplicationCardinality {

	public static final String GCM_ID = "YOUR_GCM_SENDER_ID";
}
