/*
 * Sends form-encoded POST requests to server_name + "/s/<module>/<action>" and reads the replies,
 * mostly as JSON. Each public call builds a CoreServiceProxyRequest and passes it to
 * ExecuteHttpRequest. That method appends the app id, installation id and app version, then
 * returns the response body as text, or null on failure. The public calls swallow exceptions and
 * return a default instead: null, 0 or false.
 */
package com.dalbero;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CoreServiceProxy {

	private String server_name;
	private int app_id;
	private String installation_id;
	private String app_version;
	
	


	public CoreServiceProxy(String serverName, int app_id, String installationId, String app_version)
	{
 	  this.app_id = app_id;
	  this.server_name = serverName;
	  this.installation_id = installationId;
	  this.app_version = app_version;
	}	
	
	/**
	 * Returns the raw response body, or null if the request fails.
	 */
	public String PurchaseDataGet(String purchase_key)
	{
		CoreServiceProxyRequest drt_request =  new CoreServiceProxyRequest("purchase", "getdata");
		drt_request.AddParameter(new BasicNameValuePair("purchase_key",purchase_key));
		String s = null;
		try
		{
			s = ExecuteHttpRequest(drt_request);
		}
		catch(Exception ex)
		{
		}
		return s;
		
	}
	
	/**
	 * Expects a reply such as {"version": 7}. A null body, bad JSON or a missing key all yield 0.
	 */
	public int VersionDataGet()
	{
		int version=0;
		CoreServiceProxyRequest drt_request =  new CoreServiceProxyRequest("app", "version");
		try
		{
			String drt_result = ExecuteHttpRequest(drt_request);
			JSONObject json = new JSONObject(drt_result);
			version = json.getInt("version");
		}
		catch(Exception ex)
		{
		}
		return version;
	}
	
	/**
	 * True only when the reply holds a purchase_id above zero. For example, {"purchase_id": 12}
	 * gives true, while {"purchase_id": 0} or no reply gives false.
	 */
	public boolean PurchaseAdd(String record_key, String sku_name, String purchase_data)
	{
		boolean i=false;
		CoreServiceProxyRequest drt_request =  new CoreServiceProxyRequest("purchase", "create");
		drt_request.AddParameter(new BasicNameValuePair("data",purchase_data));
		drt_request.AddParameter(new BasicNameValuePair("sku_name",sku_name));
		drt_request.AddParameter(new BasicNameValuePair("record_key",record_key));
		try
		{
			String drt_result = ExecuteHttpRequest(drt_request);
			JSONObject json = new JSONObject(drt_result);
			int appPurchaseId = json.getInt("purchase_id");
			if (appPurchaseId > 0)
			{
				i = true;
			}
			
		}
		catch(Exception ex)
		{
		}
		return i;
	}	
	
	/**
	 * Expects a JSON array of icon objects with icon_date in yyyy-MM-dd form. One bad element or
	 * date discards the whole list and returns null, while an empty array returns an empty list.
	 */
	public List<OrtIcon> IconsListGet()
	{
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
		CoreServiceProxyRequest drt_request = new CoreServiceProxyRequest("icons", "getlist");
		List<OrtIcon> records = null;
		try
		{
			records = new ArrayList<OrtIcon>();
			String drt_result = ExecuteHttpRequest(drt_request);
			JSONArray jRecords = null;
			try
			{
				// A null body makes this constructor throw, which lands in the inner catch and
				// yields null.
				jRecords = new JSONArray(drt_result);
				
				for (int i=0; i < jRecords.length(); i++) {
					 JSONObject obj = jRecords.getJSONObject(i);
					 OrtIcon icon = new OrtIcon();
					 icon.icon_key =  obj.getString("icon_key");
					 icon.icon_name =  obj.getString("icon_name");
					 icon.icon_description =  obj.getString("icon_description");
					 icon.icon_date =  simpledateformat.parse(obj.getString("icon_date"));
					 icon.icon_day_title =  obj.getString("icon_day_title");
					 icon.icon_product =  obj.getInt("icon_product");
					 icon.icon_order =  obj.getInt("icon_order");
					 icon.icon_type =  obj.getInt("icon_type");
					 records.add(icon);
				}
				Log.d("DEBUG","JSON records parse:" + String.valueOf(records.size()));
			}
			catch(Exception ex)
			{
				Log.e("ERROR","JSON records parse", ex);
				records = null;
			}
		}
		catch(Exception ex)
		{
			records = null;
		}
		return records;
	}	
		
	
	/**
	 * Each call appends the three identity pairs to raw_request.parameters in place, so executing
	 * the same request object twice sends them twice. A new client is created for every call.
	 */
	public String ExecuteHttpRequest(CoreServiceProxyRequest raw_request) {
		String  dataUrl =  this.server_name.concat("/s/").concat(raw_request.module).concat("/").concat(raw_request.action);
		BufferedReader in=null;
		List<NameValuePair> parameters = raw_request.parameters;
		parameters.add(new BasicNameValuePair("app_id",Integer.toString(app_id)));
		parameters.add(new BasicNameValuePair("installation_id",installation_id));
		parameters.add(new BasicNameValuePair("app_version",app_version));
		String requestInfo = " Module:".concat(raw_request.module).concat(" Action:").concat(raw_request.action).concat(" to URL:").concat(dataUrl);
		HttpClient httpclient = new DefaultHttpClient();
		try {
			StringBuffer data = new StringBuffer("");
            HttpPost request = new HttpPost(dataUrl);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters);
            request.setEntity(entity);
            
			Log.d("DEBUG", "Http Client: Before Execute: " + requestInfo);
            HttpResponse response = null;
            try
            {
              response = httpclient.execute(request);
            }
            catch (ClientProtocolException e) {
  			  Log.e("ERROR","Http Client execution error",e);
  			  return null;
  		    } catch (IOException e) {
  			  Log.e("ERROR","Http Client execution error",e);
  			  return null;
  		    }
            catch (Exception ex)
            {
  			  Log.e("ERROR","Http Client execution error",ex);
  			  return null;            	            	
            }
			Log.d("DEBUG", "Http Client: After Execute: " + requestInfo);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = null;
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null)
			{
				data.append(line + NL);
			}
		    in.close();
			Log.d("DEBUG", "Http Client: Result data: " + data.toString());
			return data.toString();
		}
		catch(Exception e) 
		{
			Log.e("DEBUG", "Http Client Error", e);
			
		}
		finally 
		{
			// The connection manager is shut down after every call, success or failure.
			httpclient.getConnectionManager().shutdown();
			if (in != null) {
				try {
					in.close();
				} catch (ClientProtocolException e) {
					Log.e("ERROR","Http Client:" + e.getMessage());
					return null;
				} catch (IOException e) {
					Log.e("ERROR","Http Client:" + e.getMessage());
					return null;
				}
			}
			
		}
		// Reached when reading the body throws; the error was already logged above.
		return null;
	}
 
}
