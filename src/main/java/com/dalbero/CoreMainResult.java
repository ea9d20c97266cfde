/*
 * Holds one call's outcome: error flag, optional message, untyped payload.
 */
package com.dalbero;

public class CoreMainResult {
	public String errorMessage;
	public Object result;
	public boolean hasError = false;
	
	
	public CoreMainResult()
	{
	}

}
