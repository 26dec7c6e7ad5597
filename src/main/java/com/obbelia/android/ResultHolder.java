/*
 * Both flags start false; answered tells a real false answer apart from no answer yet.
 */
package com.obbelia.android;

/**
 * The answer of the full operator check; also the monitor Obbelia.isSupportedOperator waits on.
 */
final class ResultHolder {
	boolean result;
	boolean answered;
}
