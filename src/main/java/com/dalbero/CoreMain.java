/*
 * Keeps a local icon store, a remote icon service and icon files in step. The one-argument
 * constructor reads the stored installation id and data version, builds the CoreServiceProxy, and
 * refreshes the local icon table when the remote version is newer or the table is empty. It then
 * downloads each product-0 icon. Each public method opens its own CoreDataSource, closes it in a
 * finally block, and reports through a CoreMainResult. IconGetByKey turns an icon key into a
 * decoded image. It first downloads the icon if needed, then names the file with fTools.MD5 of its
 * contents plus a purchase id.
 */
package com.dalbero;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class CoreMain {
	public Context context;
	/**
	 * Set only when the sync in the one-argument constructor throws; callers must read it after
	 * construction to learn whether the refresh failed.
	 */
	public boolean hasError = false;
	public boolean isOffline;	
	/**
	 * Built only by the one-argument constructor; PurchaseAdd calls it, so an instance made with
	 * the two-argument constructor has no proxy for that path.
	 */
	public CoreServiceProxy drtProxy;
	public String serviceUrl = "http://service.example";
	public int appId = 1;
	/**
	 * Local data version, replaced by the remote version after a refresh.
	 */
	public int appDataVersion = 0;
	public String installationId = "";
	public String app_version;
	
	/**
	 * Loads the stored ids and version name only; it makes no network call and builds no proxy.
	 */
	public CoreMain(Context context, boolean isOffline)
	{
		this.context = context;
		this.isOffline = isOffline;
		CoreDataSource dataObj = new CoreDataSource(context);
		installationId = dataObj.getAppInstallationId();
		appDataVersion = dataObj.getDataVersion();
		dataObj.close();
		// If the package info can't be read, the version name sent to the service falls back to
		// "0.0".
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_version = pInfo.versionName;
		} catch (Exception e) {
			app_version = "0.0";
		}

	}

	public CoreMain(Context contextActual) {
		this.context = contextActual;
		CoreDataSource dataObj = new CoreDataSource(contextActual);
		installationId = dataObj.getAppInstallationId();
		appDataVersion = dataObj.getDataVersion();
		try {
			PackageInfo pInfo = contextActual.getPackageManager().getPackageInfo(contextActual.getPackageName(), 0);
			app_version = pInfo.versionName;
		} catch (Exception e) {
			app_version = "0.0";
		}
		// The proxy keeps the installation id and version name so that every request it sends
		// carries them.
		drtProxy = new CoreServiceProxy(serviceUrl, appId, installationId, app_version);
		try
		{
			// VersionDataGet returns 0 on any failure. Remote 5 against local 3 forces a refresh.
			// A failed check (0) against local 3 with 10 stored records does not, while any check
			// against an empty table does.
			int appDataRemoteVersion = drtProxy.VersionDataGet();
			int recordsCount = dataObj.getIconsCount();
			Log.d("DEBUG", "Versions:" + String.valueOf(appDataRemoteVersion) + "," + String.valueOf(appDataVersion));
			if ((appDataRemoteVersion > appDataVersion) || (recordsCount == 0))
			{
				// IconsListGet returns null on failure, so records.size() throws; the catch below
				// then sets hasError and the stored version stays unchanged.
				List<OrtIcon> records = drtProxy.IconsListGet();
				if (records.size() > 0)
				{
					Log.d("DEBUG", "SetDataVersion:" + String.valueOf(appDataRemoteVersion));
					// Old rows are dropped only when the new list has entries, so an empty list
					// keeps the previous icons.
					dataObj.flushRecords();
				    Log.d("DEBUG", "addIcons:" + String.valueOf(appDataRemoteVersion));
					dataObj.addIcons(records);
					//Try to download all free icons
				    Log.d("DEBUG", "CoreMain:  Trying to download all free icons");					
					for (OrtIcon icon : records) {
						 
						// Product 0 takes the purchase-free download path in IconGetByKey, so
						// these icons are on disk before first use.
						if (icon.icon_product == 0)
						{
							// Each call opens its own data source while dataObj is still open
							// here.
							IconGetByKey(icon.icon_key);
						    Log.d("DEBUG", "CoreMain: Get " + icon.icon_key);												
						}
					}
				}
				// The new version is stored even when the list came back empty, so no refresh is
				// retried until the remote version rises again or the table is empty.
				dataObj.setDataVersion(appDataRemoteVersion);
				appDataVersion = appDataRemoteVersion;
			}
		}
		catch (Exception ex)
		{
			this.hasError = true;
		}
		finally
		{
			// Closing in finally covers both the refreshed and the failed path.
			dataObj.close();
		}
	}
		
		
	/**
	 * result.result holds whatever getIcons returns for the given type; any exception only sets
	 * hasError.
	 */
	public CoreMainResult GetRecords(int icon_type)
	{
		CoreDataSource dataObj = new CoreDataSource(this.context);
		CoreMainResult result = new CoreMainResult();
		try
		{
			result.result = dataObj.getIcons(icon_type);
		}
		catch (Exception ex)
		{
			result.hasError = true;
		}
		finally
		{
			dataObj.close();
		}
		return result;
	}
	
	/**
	 * Registers the purchase with the service first. Only if that succeeds does it parse orderId
	 * and developerPayload from the purchase JSON and store them locally with an empty file name.
	 * IconGetByKey later sees the empty name and downloads the paid icon by that order id.
	 */
	public CoreMainResult PurchaseAdd(String record_key, String sku_name, String purchase_data)
	{
		CoreMainResult result = new CoreMainResult();		
		CoreDataSource dataObj = new CoreDataSource(this.context);
		try
		{
			if (drtProxy.PurchaseAdd(record_key, sku_name, purchase_data))
			{
				try
				{
	                  JSONObject jObject = new JSONObject(purchase_data);
	                  String purchase_id = jObject.getString("orderId");					
	                  String product_key = jObject.getString("developerPayload");					
	                  dataObj.addPurchase(purchase_id, product_key, "");				
				}
				catch (Exception ex)
				{
					result.hasError = true;
				}
				result.hasError = false;
			}
			else
			{
				result.hasError = true;
			}
		}
		catch (Exception ex)
		{
			result.hasError = true;
		}
		finally
		{
			dataObj.close();
		}
		return result;		
	}
	
	public CoreMainResult IconGetByKey(String iconKey)
	{
		Log.d("DEBUG", "IconGetByKey: " + iconKey);
		CoreMainResult result = new CoreMainResult();
		CoreDataSource dataObj = new CoreDataSource(this.context);
		CoreFileTools fTools = new CoreFileTools(this.context);
		// Storage is checked before any lookup; on failure the data source is closed here because
		// the finally below belongs only to the else branch.
		if (!fTools.StorageIsReady())
		{
			Log.e("ERROR","Can't get access to SD card");
			result.errorMessage = "No SD found";
			result.hasError = true;
			dataObj.close();
		}
		else try
		{
			String fileName = dataObj.getFileNameByIconKey(iconKey);
			String purchaseId = dataObj.getPurchaseIdByIconKey(iconKey);
			String sdFileName = "";
			Log.d("DEBUG","File Name:'" + fileName + "'");
			// An empty stored name means no file yet. The product type then picks the path: -1 is
			// an error, 1 needs a stored purchase id, and 0 is downloaded without one.
			if (fileName.equals(""))
			{
				Log.d("DEBUG","Filename is empty");
				int iconProductId = dataObj.getProductTypeByIconKey(iconKey);
				if (iconProductId == -1)
				{
					result.hasError = true;
					return result;
				}
				if (iconProductId == 1) //Paid icon
				{
					if (!purchaseId.equals(""))
					{
						Log.d("DEBUG","We have purchase");
						// The download lands under the purchase id as a temporary name. It is then
						// renamed to the hash of its contents plus that id, and the hash is stored
						// as the icon's file name.
						String tmpFileName = String.valueOf(purchaseId);
						boolean dResult = fTools.SaveFileFromUrl(this.serviceUrl+ "/icons/geticon/?purchase_key=" + purchaseId, tmpFileName);
						Log.d("DEBUG","Filename saved as " + tmpFileName);
						if (dResult && fTools.FileIsExist(tmpFileName))
						{
							String md5Filename = fTools.MD5(fTools.ReadFileSD(tmpFileName) + purchaseId);
						    Log.e("ERROR", "MD5: " + md5Filename + " against " + tmpFileName + " salt:" + purchaseId);		
							if (fTools.FileRename(tmpFileName, md5Filename))
							{
								dataObj.updateIconHash(iconKey, md5Filename);
								sdFileName = md5Filename;
								Log.d("DEBUG","Filename renamed as " + sdFileName);
							}
							else
							{
								Log.d("ERROR","Can't rename 1");
								result.errorMessage = "Can't rename";
								result.hasError = true;
							}
						}
						else
						{
							Log.d("ERROR","Downloaded file not found");
							result.errorMessage = "Downloaded file not found";
							result.hasError = true;
						}						
					}
					else
					{
						Log.d("ERROR","Purchase id not found");
						result.errorMessage = "Purchase id not found";
						result.hasError = true;
					}
				}
				else if (iconProductId == 0) //Free icon
				{
					String tmpFileName = fTools.MD5(String.valueOf(new Random().nextDouble()));
					purchaseId = fTools.MD5(String.valueOf(new Random().nextDouble()));
					Log.d("DEBUG","Filename:  " + tmpFileName + " purchaseId: " + purchaseId);
					boolean dResult = fTools.SaveFileFromUrl(this.serviceUrl + "/icons/geticonfree/?icon_key=" + iconKey, tmpFileName);
					if (dResult && fTools.FileIsExist(tmpFileName))
					{
						String md5Filename = fTools.MD5(fTools.ReadFileSD(tmpFileName) + purchaseId);
						if (fTools.FileRename(tmpFileName, md5Filename))
						{
							sdFileName = md5Filename;
							Log.d("DEBUG","Filename renamed as " + sdFileName);
							dataObj.addPurchase(purchaseId, iconKey, md5Filename);
						}
						else
						{
							Log.d("ERROR","Can't rename 1");
							result.errorMessage = "Can't rename";
							result.hasError = true;
						}
					}
					else
					{
						Log.d("ERROR","Downloaded file not found");
						result.errorMessage = "Downloaded file not found";
						result.hasError = true;
					}
				}
			}
			else
			{
				Log.d("DEBUG","Filename is not empty");
				// An existing file is verified by recomputing its name from its contents and the
				// stored purchase id. A mismatch is reported as an error and the file is not
				// downloaded again.
				if (fTools.FileIsExist(fileName)) //we have file
				{
					String md5Filename = fTools.MD5(fTools.ReadFileSD(fileName) + purchaseId);
					if (!fileName.equals(md5Filename))
					{
						Log.e("ERROR", "MD5 is not valid " + md5Filename + " against " + fileName + " salt:" + purchaseId);
						result.errorMessage = "MD5 is not valid";
						result.hasError = true;
					}
					else
					{
						sdFileName = md5Filename;
					}
				}
				else
				{
					// The stored name is cleared before downloading, so a failed download leaves
					// the icon marked as not yet fetched.
					dataObj.updateIconHash(iconKey,"");
					String tmpFileName = String.valueOf(purchaseId);
					boolean dResult = fTools.SaveFileFromUrl(serviceUrl + "/icons/geticon/?purchase_key=" + purchaseId, tmpFileName);
					Log.d("DEBUG","Filename saved as " + tmpFileName);
					if (dResult && fTools.FileIsExist(tmpFileName))
					{
						String md5Filename = fTools.MD5(fTools.ReadFileSD(tmpFileName) + purchaseId);
						if (fTools.FileRename(tmpFileName, md5Filename))
						{
							dataObj.updateIconHash(iconKey, md5Filename);
							sdFileName = md5Filename;
							Log.d("DEBUG","Filename renamed as " + sdFileName);
						}
						else
						{
							Log.d("ERROR","Can't rename 3");
							result.errorMessage = "Can't rename";
							result.hasError = true;
						}
					}
					else
					{
						Log.d("ERROR","Downloaded file not found");
						result.errorMessage = "Downloaded file not found";
						result.hasError = true;
					}
				}
			}
			// The image is decoded only when a file name was resolved without error; ARGB_8888
			// asks for full colour with alpha.
			if (!result.hasError && !sdFileName.equals(""))
			{
				BitmapFactory.Options bmOptions =  new BitmapFactory.Options();
				bmOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
				Log.d("ERROR","Trying to read image");
				result.result = fTools.ReadImage(sdFileName,bmOptions);
			}
			else
			{
				Log.d("ERROR","has errors =( " + result.errorMessage);
			}
		}
		finally
		{
			// This try has no catch, so exceptions propagate to the caller after the data source
			// is closed.
			dataObj.close();
		}
		return result;
	}
	
	/**
	 * Links a widget id to an icon key in the local store; hasError is the only output.
	 */
	public CoreMainResult AddWidget(int widget_id, String icon_key)
	{
		CoreDataSource dataObj = new CoreDataSource(this.context);
		CoreMainResult result = new CoreMainResult();
		try
		{
			dataObj.addWidget(widget_id, icon_key);
		    result.hasError = false;
		}
		catch (Exception ex)
		{
			result.hasError = true;
		}
		finally
		{
			dataObj.close();
		}
		return result;
	}
	
	public CoreMainResult DeleteWidget(int widget_id)
	{
		CoreDataSource dataObj = new CoreDataSource(this.context);
		CoreMainResult result = new CoreMainResult();
		try
		{
			dataObj.deleteWidget(widget_id);
		    result.hasError = false;
		}
		catch (Exception ex)
		{
			result.hasError = true;
		}
		finally
		{
			dataObj.close();
		}
		return result;
	}

	/**
	 * On success result.result is the icon key stored for the widget.
	 */
	public CoreMainResult GetIconKeyByWidgetId(int widget_id)
	{
		CoreDataSource dataObj = new CoreDataSource(this.context);
		CoreMainResult result = new CoreMainResult();
		try
		{
			String icon_key = dataObj.getIconKeyByWidgetId(widget_id);
			result.result = icon_key;
		    result.hasError = false;
		}
		catch (Exception ex)
		{
			result.hasError = true;
		}
		finally
		{
			dataObj.close();
		}
		return result;
	}
	
}
