/*
 * Plain mutable pair; the caller fills both fields, and both start at 0.
 */
package com.obbelia.android;

/**
 * The SIM operator's mobile country and network codes; 0 when unknown.
 */
public class OperatorInfo {
	public int mcc;
	public int mnc;
}
