/*
 * Names a service endpoint by module and action and collects its form parameters in order.
 */
package com.dalbero;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CoreServiceProxyRequest {
	
	public String action;
	public String module;
	public List<NameValuePair> parameters;
	
	public CoreServiceProxyRequest(String module, String action)
	{
		
		this.action = action;
		this.module = module;
		
		this.parameters = new ArrayList<NameValuePair>();
		
	}
	
	public void AddParameter(NameValuePair parameter)
	{
		parameters.add(parameter);
	}
	
	/**
	 * Convenience form that wraps the pair in a BasicNameValuePair.
	 */
	public void AddParameter(String key, String value)
	{
		NameValuePair parameter = new BasicNameValuePair(key, value);
		this.parameters.add(parameter);
	}
	

}
