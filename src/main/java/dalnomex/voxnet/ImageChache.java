/*
 * Configures the global Universal Image Loader singleton and shows images through it; the
 * constructor's init call must come before any loadDrawable, and all instances share one memory
 * and disk cache.
 */
package dalnomex.voxnet;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/***
 * A very basic class for handling image caching
 * Initialize with the given context
 */
public class ImageChache
{
	public ImageChache(Context context)
	{
		ImageLoaderConfiguration config;
		config = new ImageLoaderConfiguration.Builder(context)
 		.threadPriority(Thread.NORM_PRIORITY - 2)
 		.denyCacheImageMultipleSizesInMemory()
 		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
 		.diskCacheSize(50 * 1024 * 1024)
 		.tasksProcessingOrder(QueueProcessingType.FIFO)
 		.build();

		ImageLoader.getInstance().init(config);
	}

	public void loadDrawable(ImageView imageView, String uri)
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageForEmptyUri(android.R.color.background_dark)
			.showImageOnFail(android.R.color.background_dark)
			.build();

		ImageViewAware wrapper = new ImageViewAware(imageView, false);

		ImageLoader.getInstance().displayImage(uri, wrapper, options);
	}

}
