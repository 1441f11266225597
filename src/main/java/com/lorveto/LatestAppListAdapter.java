/*
 * Shows other apps as rows with a localised title and an icon loaded through the Universal Image
 * Loader singleton, which the constructor configures. Titles come from per-app maps of language
 * code to text, and icons from appIconLinks at the same index. The row count depends only on
 * whether any market link exists.
 */
package com.lorveto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LatestAppListAdapter extends BaseAdapter {
	ArrayList<HashMap<String, String>> appTitles;
	ArrayList<String> appIconLinks;
	ArrayList<String> appMarketLinks;
	DisplayImageOptions options;
	LayoutInflater mInflater;
	Context mContext;
	Typeface typeface;


	public LatestAppListAdapter(Context context, ArrayList<HashMap<String, String>> appTitles, ArrayList<String> appIconLinks, ArrayList<String> appMarketLinks) {
		this.mContext = context;
		// A 1 MB LRU memory cache, with disk-cache files named by the hash code of the URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
		.memoryCache(new LruMemoryCache(1024 * 1024))
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.build();
		// This sets up the shared ImageLoader that getView uses to display icons.
		ImageLoader.getInstance().init(config);    



		this.appTitles = appTitles;
		this.appIconLinks = appIconLinks;
		this.appMarketLinks = appMarketLinks;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Icons are cached in memory only, and the launcher icon is shown while an icon loads or
		// after a load fails.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.build();		

		typeface = UIApplication.customRest;
	}

	@Override
	public int getCount() {
		// Shows exactly two rows whenever any market link exists, so appTitles and appIconLinks
		// must then hold at least two entries each.
		if (appMarketLinks.size() > 0) {
			return 2;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int arg0) {
		// The rows carry no item objects or stable ids.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup root) {
		View v = convertView;
		LatestAppItemHolder holder;
		// A new row is inflated only when there is no view to recycle; a recycled row reuses the
		// holder stored in its tag.
		if (v == null) {
			v = mInflater.inflate(R.layout.latest_app_list_item, null);
			holder = new LatestAppItemHolder();

			holder.latestAppIcon = (ImageView) v.findViewById(R.id.latestAppIcon);
			holder.txtlatestAppTitle = (TextView) v.findViewById(R.id.latestAppTitle);
			holder.txtlatestAppTitle.setTypeface(typeface);
			v.setTag(holder);
		} else {
			holder = (LatestAppItemHolder) v.getTag();
		}      
		holder.txtlatestAppTitle.setText(getLocalisedAppTitle(appTitles.get(pos)));

		ImageLoader.getInstance()
		.displayImage(appIconLinks.get(pos), holder.latestAppIcon, options);

		return v;
	}


	// Returns the title for the device language, falling back to English
	String getLocalisedAppTitle(HashMap<String, String> appTitles){
		if(appTitles != null){
			String defaultTitle = "en";
			// Only the language part of the device locale is compared, such as "de" from "de_AT".
			String currentLanguage = mContext.getResources().getConfiguration().locale.getLanguage();

			Iterator<Map.Entry<String, String>> it = appTitles.entrySet().iterator();

			while(it.hasNext()){
				Map.Entry<String, String> pairs = it.next();
				String key = pairs.getKey();
				String value = pairs.getValue();
				// The key is compared ignoring case, so "DE" matches as well.
				if(currentLanguage.equalsIgnoreCase(key)){
					return value;
				}            
			}          
			// Returns null if the map has no "en" entry.
			return appTitles.get(defaultTitle);
		}else{
			// A null map stands for titles that are not loaded yet.
			return "Loading...";
		}    
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so each URI is faded in only once for the whole process and the
		 * list can be read from any thread.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			if (loadedBitmap != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade takes 500 ms, and the URI is recorded right after it starts so the
					// same image does not fade in again.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	/**
	 * Kept in the row's tag so that findViewById and the typeface setup run only once per inflated
	 * row.
	 */
	public class LatestAppItemHolder{
		TextView txtlatestAppTitle;
		TextView txtlatestAppMarketLink;
		ImageView latestAppIcon;
	}
}
