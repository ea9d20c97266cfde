/*
 * Reads and writes files in app-private internal storage and in a fixed folder at the root of
 * external storage, and downloads files and images over HTTP. Every external-storage method first
 * checks that storage is mounted and builds the same folder path; the existence, rename and write
 * methods also create the folder. Failures are logged and turned into false or null rather than
 * thrown, apart from the IOException that GetByteArrayFromStream declares. A download goes from
 * OpenHttpConnection, which gives a stream only on HTTP 200, through GetByteArrayFromStream, which
 * buffers the whole body, into WriteFileSD. LoadImage instead decodes straight from the stream.
 * Text reads join lines with no separator between them.
 */
package com.dalbero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CoreFileTools {
	
	/**
	 * Used only by the internal-storage calls openFileOutput and openFileInput.
	 */
	private Context Ctx;
	/**
	 * Folder name appended to the external storage root by every SD method.
	 */
	final String DIR_SD = "Ortodox";
	
	public CoreFileTools(Context mContext) {
		Ctx = mContext;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits. It returns null only if the MD5 algorithm is unavailable, and a null input throws.
	 */
	public String MD5(String md5) {
		 try {
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        byte[] array = md.digest(md5.getBytes());
		        StringBuffer sb = new StringBuffer();
		        for (int i = 0; i < array.length; ++i) {
		          // OR-ing with 0x100 forces three hex digits so that substring keeps a leading
		          // zero. For example, byte 0x0A becomes 0x10A, which gives "10a" and then "0a".
		          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		       }
		        return sb.toString();
		    } catch (NoSuchAlgorithmException e) {
		    	
		    }
		    return null;
	}
	
	public boolean StorageIsReady() {
		boolean lRet = true;
		// Only MEDIA_MOUNTED counts as ready, so read-only mounted storage returns false.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());
			lRet = false;
		}
		return lRet;
	}
	
	public boolean FileIsExist(String FileName) {
		boolean lRet=false;
		if (!StorageIsReady()) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());			
		}
		else {
			File sdPath = Environment.getExternalStorageDirectory();
	        sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
			// Checking for a file also creates the folder as a side effect.
			sdPath.mkdirs();
			File sdFile = new File(sdPath, FileName);
	        // A directory with this name counts as a missing file.
	        if ((sdFile.exists()) && (!sdFile.isDirectory())) {
	        	lRet = true;
	        }
		}		
		return lRet;
	}
	
	public boolean FileRename(String aOldName, String aNewName) {
		boolean lRet=false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());			
		}
		else {
			File sdPath = Environment.getExternalStorageDirectory();
	        sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
			sdPath.mkdirs();
			File sdFile = new File(sdPath, aOldName);
	        if ((sdFile.exists()) && (!sdFile.isDirectory())) {
	        	File newFile = new File(sdPath, aNewName);
	        	// An existing destination is deleted first. If that deletion fails, false is
	        	// returned and the source is left untouched.
	        	if (newFile.exists()) {
	        		Log.d("ERROR", "File Tools: Destination file already exists ");
	        		if (newFile.delete() == false) {
	        			Log.d("ERROR", "File Tools: Can't delete destination file ");
	        			return lRet;
	        		}
	        	}
	        	// A non-writable source is only logged; the rename is still attempted.
	        	if (!sdFile.canWrite()) {
	        		Log.d("ERROR", "File Tools: File can't be renamed.");
	        	}
	        	Log.d("ERROR", "File Tools: Trying to rename file " + aOldName + " into " + aNewName + ";");
	        	
	        	// Returns the result of renameTo. On false, a destination deleted above has
	        	// already been lost.
	        	lRet = sdFile.renameTo(newFile);
	        }
	        else {
	        	Log.d("ERROR", "File Tools: Source file doesn't exist ");
	        }
		}		
		return lRet;
	}
	
	/////////// WRITE FILE TO INTERNAL STORAGE ////////
	public boolean WriteFile(String Filename, String aData) {
		boolean lRet=false;
		try {
		    // MODE_PRIVATE overwrites an existing file with this name, not appending to it.
		    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter( Ctx.openFileOutput(Filename, Context.MODE_PRIVATE)));
		    // Characters are encoded in the default charset.
		    bw.write(aData);
		    bw.close();
		    Log.d("DEBUG", "File Tools: File has wrote");	
		    lRet = true;
		} catch (FileNotFoundException e) {
			Log.d("ERROR", "File Tools: File write error: " + e.getMessage());           
		} catch (IOException e) {
			Log.d("ERROR", "File Tools: File write error: " + e.getMessage());
		}
		return lRet;
	}
	
	public String ReadFile (String Filename) {
		String lRet;
		try {
		    BufferedReader br = new BufferedReader(new InputStreamReader(Ctx.openFileInput(Filename)));
		    String line;
		    lRet = "";
		    while (( line = br.readLine()) != null) {
		    	// readLine strips line terminators, so "a\nb" comes back as "ab". An empty file
		    	// gives "", while a missing or unreadable file gives null.
		    	lRet = lRet.concat(line);
		     }
		    br.close();
		} catch (FileNotFoundException e) {
			Log.d("ERROR", "File Tools: File read error: " + e.getMessage());
            lRet = null;
		} catch (IOException e) {
			Log.d("ERROR", "File Tools: File read error: " + e.getMessage());
			lRet = null;
		}
		return lRet;
	}
	
	public boolean WriteFileSD(String FileName, String aData) {
		boolean lRet=false;
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());
		}
		else {
			File sdPath = Environment.getExternalStorageDirectory();
	        sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
			sdPath.mkdirs();
			File sdFile = new File(sdPath, FileName);
			
			try {
			    // FileWriter truncates any existing file and uses the default charset.
			    BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
			    bw.write(aData);
			    bw.close();
			    Log.d("DEBUG", "File tools: File wrote to SD:  " + sdFile.getAbsolutePath());
			    lRet = true;
			} catch (IOException e) {
				Log.d("ERROR", "File Tools: File write error: " + e.getMessage());
				lRet= false;
			}
		}
		
		return lRet;
	}
	
	public boolean WriteFileSD(String FileName, byte[] aData) {
		boolean lRet=false;
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());
		}
		else {
			File sdPath = Environment.getExternalStorageDirectory();
	        sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
			sdPath.mkdirs();
			File sdFile = new File(sdPath, FileName);
			
			try {
			    // Raw bytes are written unchanged, which suits downloaded binaries such as images.
			    BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(sdFile));
			    bw.write(aData);
			    bw.flush();
			    bw.close();
			    Log.d("DEBUG", "File tools: File wrote to SD:  " + sdFile.getAbsolutePath());
			    lRet = true;
			} catch (IOException e) {
				Log.d("ERROR", "File Tools: File write error: " + e.getMessage());
				lRet= false;
			}
		}
		
		return lRet;
	}
	
	public String ReadFileSD (String FileName) {
		String lRet;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());
			lRet = null;
		}
		else {
			File sdPath = Environment.getExternalStorageDirectory();
	        sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
	        
			// Unlike the other SD methods, this one does not create the folder. A missing file
			// fails canRead and yields null.
			File sdFile = new File(sdPath, FileName);
	        
	        if (sdFile.canRead()) {
	        	try {
				    BufferedReader br = new BufferedReader(new FileReader(sdFile));
				    String line;
				    lRet = "";
				    while (( line = br.readLine()) != null) {
				    	lRet = lRet.concat(line);
				     }
				    br.close();
				} catch (FileNotFoundException e) {
					Log.d("ERROR", "File Tools: File read error: " + e.getMessage());
		            lRet = null;
				} catch (IOException e) {
					Log.d("ERROR", "File Tools: File read error: " + e.getMessage());
					lRet = null;
				}
	        }
	        else {
	        	Log.d("ERROR", "File Tools: Can't read file");
				lRet = null;
	        }
		}
		return lRet;
	}
	
	
	private InputStream OpenHttpConnection(String strURL) throws IOException {
        InputStream inputStream = null;
        // A malformed URL throws here, outside the try, so the caller receives the IOException.
        URL url = new URL(strURL);
        URLConnection conn = url.openConnection();
        
        try{
        	// A non-HTTP connection fails this cast, and any error here or during connect leaves
        	// the stream null, which the catch below returns.
        	HttpURLConnection httpConn = (HttpURLConnection)conn;
        	httpConn.setRequestMethod("GET");
        	httpConn.connect();
        	
	        // Any status other than 200, including redirects that were not followed, yields null.
	        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            inputStream = httpConn.getInputStream();
	        }                   
        }

        catch (Exception ex)
        {
        }
        return inputStream;
    }
	
	public Bitmap ReadImage(String FileName, BitmapFactory.Options aOptions) {
		Bitmap bitmap = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d("ERROR", "File Tools: No access to SD card: " + Environment.getExternalStorageState());
		}
		else {
			File sdPath = Environment.getExternalStorageDirectory();
	        sdPath = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
	        try {
	        	Log.d("DEBUG", "File Tools: Trying load Bitmap: " + sdPath + "/" + FileName);
	        	// decodeFile returns null for a missing or undecodable file, so null covers both
	        	// the unmounted case and the decode failures.
	        	bitmap = BitmapFactory.decodeFile (sdPath + "/" + FileName, aOptions);
	        }
	        catch(Exception e) {
	        	Log.d("ERROR", "Can't load Bitmap.");
	        	bitmap = null;
	        }
		}
        return bitmap;
    }
	
	public Bitmap LoadImage(String URL, BitmapFactory.Options options) {        
        Bitmap bitmap = null;
        InputStream in = null;        
        try {
            in = OpenHttpConnection(URL);
            // An IOException from opening or closing is swallowed, so the caller can only see a
            // null bitmap.
            bitmap = BitmapFactory.decodeStream(in, null, options);
            // no stream when the request failed or was not answered with 200
            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {
             
        }
        return bitmap;               
    }
	
	public boolean SaveFileFromUrl(String strURL, String FileName) {
		boolean lRet = false;
		try {
							
			Log.d("DEBUG", "File Tools: Getting file from: " + strURL + " and putting into: " + FileName);
			// A null stream after a non-200 response makes GetByteArrayFromStream throw
			// NullPointerException. The catch below turns that into false, and no file is written.
			InputStream input = OpenHttpConnection(strURL);
			byte[] buffer = GetByteArrayFromStream(input);
			input.close();

			Log.d("DEBUG", "File Tools: Buffer Size: " + String.valueOf(buffer.length));
			// true here means the whole body was read and written to the file.
			lRet = WriteFileSD(FileName, buffer);
				
		} catch (Exception ex) {
			Log.e("ERROR", "File Tools: File get/save error. " + ex.getMessage());
			lRet = false;
		}
		return lRet;
   }
	/**
	 * Reads in chunks of at most 16384 bytes until read returns -1. For example, a 40000-byte body
	 * might arrive as 16384, 16384 and 7232 bytes. The whole body is held in memory, an empty
	 * stream yields a zero-length array, and the stream is left open for the caller to close.
	 */
	public byte[] GetByteArrayFromStream(InputStream in) throws IOException {
               
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[16384];
        do {
            int numread = in.read(buf, 0, buf.length);
            if ( numread == -1 )
                break;
            out.write(buf, 0, numread);
        } while ( true );
        out.flush();
        return out.toByteArray();              
	}
	
}
