/*
 * Feeds a list of OrtIcon records into rows inflated from R.layout.item, one row per element. Each
 * bind sets the name in a font loaded once from assets, tints the row whose icon_key equals
 * current_hash, and shows image_loaded when purchase_id is set. It also asks the shared
 * ImageLoader for a thumbnail by icon key, with a progress bar shown until loading completes. Rows
 * are recycled through a ViewHolder kept as the view tag, so each bind resets every state it
 * touches. The ImageLoader singleton must already be initialized, as Utils.initImageLoader does.
 */
package com.dalbero;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class LazyAdapter extends BaseAdapter {
    
    private Activity activity;
    List<OrtIcon> iconsList;
    private LayoutInflater inflater=null;
    private DisplayImageOptions options, options_instant;
    private ImageLoader imageloader;
    ViewHolder holder;
    private Typeface tf;
    String current_hash = "";
    
    /**
     * Builds the display options once for all rows: disk and memory caching, power-of-two
     * downsampling, RGB_565 at two bytes per pixel instead of four, a 300 ms fade-in, and rotation
     * taken from EXIF data.
     */
    public LazyAdapter(Activity a, List<OrtIcon> icons, String currentHash) {
        activity = a;
        iconsList = icons;
        current_hash = currentHash;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new DisplayImageOptions.Builder()
        .cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.considerExifParams(true)
		.build();
        imageloader = ImageLoader.getInstance();
        tf = Typeface.createFromAsset(activity.getAssets(),"fonts/cyrillic_old.ttf");
    }

    public int getCount() {
        return iconsList.size();
    }

    /**
     * Returns the position itself, not the OrtIcon, so callers must index iconsList with it.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A null convertView means a fresh row: inflate it, look up its children once, and store
        // them in the tag for later reuse.
        if(convertView==null)
        {
            vi = inflater.inflate(R.layout.item, null);
            holder = new ViewHolder();
            holder.text=(TextView)vi.findViewById(R.id.text);
            holder.ll_parent=(LinearLayout)vi.findViewById(R.id.ll_parent);
            holder.image=(ImageView)vi.findViewById(R.id.image);
            holder.image_loaded=(ImageView)vi.findViewById(R.id.image_loaded);
            holder.progress_bar=(ProgressBar)vi.findViewById(R.id.progressBar2);
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
    	if (holder != null && iconsList != null) {
	        holder.text.setText(iconsList.get(position).icon_name);
	        holder.text.setTypeface(tf);
	        // Both branches set the background because a recycled row may still carry the
	        // highlight of the icon it showed before.
	        if (iconsList.get(position).icon_key.equals(current_hash)) {
	        	holder.ll_parent.setBackgroundColor(Color.parseColor("#44ffffff"));
	        } else {
	        	holder.ll_parent.getBackground().setAlpha(0);
	        }
	        if (iconsList.get(position).purchase_id != null) {
	        	holder.image_loaded.setVisibility(View.VISIBLE);
	        } else {
	        	holder.image_loaded.setVisibility(View.GONE);
	        }

        	// Clears the previous thumbnail and shows the spinner before loading, so a reused row
        	// never shows another icon's image while this one is fetched.
        	holder.progress_bar.setVisibility(View.VISIBLE);
	        holder.image.setImageDrawable(null);
	        
	        // keep this row's holder for the asynchronous callbacks
	        final ViewHolder rowHolder = holder;
	        // The icon key is appended to the thumbnail address as a query parameter, and the
	        // loader's caches are keyed by this full URI.
	        imageloader.displayImage("http://service.example/icons/getthumb/?icon_key=" + iconsList.get(position).icon_key, holder.image, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					rowHolder.progress_bar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (rowHolder.progress_bar != null) {
						rowHolder.progress_bar.setVisibility(View.GONE);
					}
				}
			});
    	}
        return vi;
    }
    
    static class ViewHolder{
        TextView text;
        ImageView image, image_loaded;
        ProgressBar progress_bar;
        LinearLayout ll_parent;
    }

}
