/*
 * Gathers helpers for images and screen metrics. initImageLoader configures the shared Universal
 * Image Loader once and plugs in a decoder whose stream pads truncated JPEG data with an
 * end-of-image marker. The remaining static methods convert dp to pixels, resize views and
 * bitmaps, copy streams, and read the display size, choosing the Display API by SDK level.
 */
package com.dalbero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	private static final String TAG = MyWidgetProvider.class.getSimpleName();

	/**
	 * Behaves like BaseImageDecoder except that each downloaded stream is wrapped, so decoding
	 * sees extra bytes past the real end.
	 */
	public static class NutraBaseImageDecoder extends BaseImageDecoder {

		public NutraBaseImageDecoder(boolean loggingEnabled) {
			super(loggingEnabled);
		}

		@Override
		protected InputStream getImageStream(ImageDecodingInfo decodingInfo) throws IOException {

			InputStream stream = decodingInfo.getDownloader().getStream(
					decodingInfo.getImageUri(), decodingInfo.getExtraForDownloader());

			// A null stream from the downloader passes through unwrapped.
			return stream != null ? new JpegClosedInputStream(stream) : null;
		}

		// Appends the JPEG end-of-image marker once the underlying stream is exhausted
		private class JpegClosedInputStream extends InputStream {

			private static final int JPEG_EOI_1 = 0xFF;
			private static final int JPEG_EOI_2 = 0xD9;
			private final InputStream inputStream;
			private int bytesPastEnd;

			private JpegClosedInputStream(InputStream inputStream) {
				this.inputStream = inputStream;
				this.bytesPastEnd = 0;
			}

			/**
			 * Only the single-byte read is overridden, and InputStream's default bulk reads call
			 * it byte by byte, so they get the padding too. Once the source ends, the first call
			 * returns 0xFF and every later call returns 0xD9, never -1, so the reader must stop on
			 * its own after the marker.
			 */
			@Override
			public int read() throws IOException {

				int buffer = inputStream.read();

				if (buffer == -1) {
					if (bytesPastEnd > 0) {
						buffer = JPEG_EOI_2;
					} else {
						buffer = JPEG_EOI_1;
						bytesPastEnd++;
					}
				}

				return buffer;
			}

			@Override
			public void close() throws IOException {
				inputStream.close();
			}
		}
	}

	/**
	 * Uses three loader threads below normal priority. LIFO order serves the newest request first,
	 * such as rows just scrolled into view. The disk cache holds 20 MB under MD5 file names, and
	 * only one size per image URI is kept in memory.
	 */
	public static void initImageLoader(ImageLoader imageloader, Context context)
	{
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	    .threadPriority(Thread.NORM_PRIORITY - 2)
	    .threadPoolSize(3)
	    .denyCacheImageMultipleSizesInMemory()
	    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	    .diskCacheSize(20 * 1024 * 1024) // 20 Mb
	    .imageDecoder(new NutraBaseImageDecoder(true))
	    .tasksProcessingOrder(QueueProcessingType.LIFO)
	    .build();
		
		// The config is built on every call but applied only on the first, so once the loader is
		// initialized, later calls change nothing.
		if (!imageloader.isInited()) {
	    imageloader.init(config);
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. An I/O error reaches the caller, so a
	 * partial copy is not taken for success. Neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
	    final int buffer_size=1024;
	    byte[] bytes=new byte[buffer_size];
	    for(;;)
	    {
	      int count=is.read(bytes, 0, buffer_size);
	      if(count==-1)
	          break;
	      os.write(bytes, 0, count);
	    }
	}
	
	public static int DpInPx(int dp_value, Context context) {
		final float DEVICE_SCALE = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5 px.
		return (int) (dp_value * DEVICE_SCALE + 0.5f);
	}

	public static void setViewHeight(View v, int height) {

			if (v != null) {
			    ViewGroup.LayoutParams params = v.getLayoutParams();
			    params.height = height;
			    v.setLayoutParams(params);
			}
	}
	
	public static void setViewWidth(View v, int width) {

			if (v != null) {
			    ViewGroup.LayoutParams params = v.getLayoutParams();
			    params.width = width;
			    v.setLayoutParams(params);
			}
	}
	
	public static Bitmap scaleDownBitmap(Bitmap photo, int newWidth, Context context) {

		// Keeps the aspect ratio: an 800 by 600 photo scaled to width 400 gets height 400 / (800 /
		// 600) = 300.
		int newHeight = (int) (newWidth / ((double) photo.getWidth()/ (double) photo.getHeight()));

		return Bitmap.createScaledBitmap(photo, newWidth, newHeight, true);        
	}
	
	@SuppressLint("NewApi")
	public static int getScreenHeight(Activity context)
	{
	    int measuredHeight;
	    Point size = new Point();
	    WindowManager w = context.getWindowManager();

	    // Display.getSize exists from API 13 on, and older devices fall back to the deprecated
	    // getHeight.
	    if(android.os.Build.VERSION.SDK_INT >=13)
	    {
	        w.getDefaultDisplay().getSize(size);
	        measuredHeight = size.y;
	    }
	    else
	    {
	        Display d = w.getDefaultDisplay(); 
	        measuredHeight = d.getHeight(); 
	    }
	    return measuredHeight;
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity context)
	{
	    int measuredWidth;
	    Point size = new Point();
	    WindowManager w = context.getWindowManager();

	    if(android.os.Build.VERSION.SDK_INT >=13)
	    {
	        w.getDefaultDisplay().getSize(size);
	        measuredWidth = size.x;
	    }
	    else
	    {
	        Display d = w.getDefaultDisplay();

	        measuredWidth = d.getWidth();
	    }
	    return measuredWidth;
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidthContext(Context context)
	{
	    int measuredWidth;
	    // Works like getScreenWidth but reaches the display through any Context's window service
	    // instead of an Activity.
	    WindowManager windowManager  = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display d = windowManager.getDefaultDisplay(); 
	    Point size = new Point();

	    if(android.os.Build.VERSION.SDK_INT >=13)
	    {
	        d.getSize(size);
	        measuredWidth = size.x;
	    }
	    else
	    {
	        measuredWidth = d.getWidth();
	    }
	    return measuredWidth;
	}
	
}
