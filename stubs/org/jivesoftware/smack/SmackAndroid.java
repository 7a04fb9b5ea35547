/*
 * Stand-in for Smack's Android initializer, which no Smack 4.0.x artifact on Maven Central holds:
 * init keeps one instance for the application context and has Smack load its configuration.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid s_instance;

	private final Context m_context;

	private SmackAndroid(Context pContext) {
		m_context = pContext;
		SmackConfiguration.getVersion();
	}

	public static synchronized SmackAndroid init(Context pContext) {
		if (s_instance == null) {
			s_instance = new SmackAndroid(pContext.getApplicationContext());
		}
		return s_instance;
	}
}
