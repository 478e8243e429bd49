/*
 * Sets up process-wide services once, when Android creates the application. onCreate first stores
 * the instance in a static field. It then initializes HTTP, user counting, observable data, emoji,
 * logging, an assets database, WeChat, the live player and recorder, the image loader and the
 * default pull-to-refresh views. Next it restores a saved session token into
 * AppConstants.sessionToken, creates a notification channel and initializes the push factory.
 * Cloud push is registered only when a stored preference enables notifications. The static
 * accessors depend on instance, so they are meaningful only after onCreate has run.
 */
package com.weltario.miaomubao;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.green.hand.library.EmojiManager;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.AssetsDatabaseManager;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.MyLifecycleHandler;
import com.weltario.miaomubao.utils.WeChatHelper;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LargestLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import java.io.File;
import java.io.IOException;

import cn.welrolix.aliplayer.PlayerInitiator;
import cn.welrolix.alirecord.RecorderInitiator;

public class MyApp extends MultiDexApplication {

  /**
   * Stays null until onCreate runs, so getInstance returns null before then.
   */
  private static MyApp instance;
  public static Application getInstance() {
    return instance;
  }

  public static Object tokenStore;

  /** The userid of the logged-in user, as saved by SharedPrefsUtil; null before login. */
  public static String getLogin_user_id() {
    // Each call fills a fresh XUser from preferences, so the result reflects the latest saved
    // login, not a cached copy; it relies on instance having been set by onCreate.
    XUser user = new XUser();
    SharedPrefsUtil.loadObject(instance, user);
    return user.getUserid();
  }

  /** The enterprise photos last loaded; dropped when the login ends. */
  public static java.util.List imageList;

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned right after super.onCreate and before every init call below, so those components
    // can already reach MyApp.getInstance().
    instance = this;

    // 注册Activity生命周期监听事件
    registerActivityLifecycleCallbacks(new MyLifecycleHandler());

    HttpClientManager.init(this);

    // 初始化用户计数器
    UserCountManager.getInstance().init(this);

    // 初始化 观察者单例模式
    ObservableData.init(this);

    // 初始化 emoji 表情
    EmojiManager.init(this);

    // 当前是否开发模式
    LogUtils.setAllEnabled(false);

    AssetsDatabaseManager.init(this);

    WeChatHelper.getInstance().init(this);

    // 初始化直播播放与录制组件
    PlayerInitiator.init(this);
    RecorderInitiator.init(this);

    // 初始化imageloader
    initImageLoader();

    // smart refreshLayout
    initRefreshCreators();

    // 读取已保存的 X-Miao-Token
    try {
      // Mode 0 is Context.MODE_PRIVATE; the empty-string default applies when no token was saved,
      // and any exception is only printed so startup continues with the slot unchanged.
      SharedPreferences spHeader = getSharedPreferences("USER_HEADER_FILE", 0);
      AppConstants.sessionToken[0] = spHeader.getString("X-Miao-Token", "");
    } catch (Exception e) {
      e.printStackTrace();
    }

    initNotificationChannel();
    PushServiceFactory.init(this);

    // 已开启通知时注册推送通道
    SharedPreferences spConformance = getSharedPreferences("CONFORMANCE", 0);
    // The default is false, so a fresh install skips push registration until the flag is stored;
    // initCloudPush is public and can be called later.
    boolean isNotification = spConformance.getBoolean("isNotification", false);
    if (isNotification) {
      initCloudPush(this);
    }
}

	private void initImageLoader() {
		// The true argument asks StorageUtils to prefer external storage for the cache directory.
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true).cacheOnDisk(true);
		builder.showImageOnFail(R.drawable.default_image)
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image);
		// RGB_565 uses 2 bytes per pixel instead of 4, halving decoded bitmap memory at the cost
		// of transparency; IN_SAMPLE_INT shrinks images by an integer factor while decoding.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);

		ImageLoaderConfiguration.Builder configBuild = new ImageLoaderConfiguration.Builder(getApplicationContext());
		// The memory limit is 512 * 1024 = 524,288 bytes and the disk limit 200 * 1024 * 1024 =
		// 209,715,200 bytes across at most 500 files; LIFO loads the most recently requested
		// images first, and files saved to disk are limited to 960 by 640.
		configBuild.threadPoolSize(5)
				.memoryCache(new LargestLimitedMemoryCache(
						(512 * 1024)))
				.memoryCacheSize(512 * 1024)
				.diskCacheSize(200 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(500)
				.diskCacheExtraOptions(960, 640, null)
				.diskCache(createDiskCache(cacheDir))
				.defaultDisplayImageOptions(builder.build());
		// The connect timeout is 7,000 ms and the read timeout 30,000 ms.
		configBuild.imageDownloader(new BaseImageDownloader(
				getApplicationContext(), 7 * 1000, 30 * 1000));

		// Must run before any image is displayed, which placing it in onCreate ensures.
		ImageLoader.getInstance().init(configBuild.build());
	}

	private DiskCache createDiskCache(File cacheDir) {
		try {
			// The arguments are the cache directory, no reserve directory, MD5 file names, a 200
			// MB byte limit and a 500-file limit, matching the builder; the constructor throws
			// IOException if the directory cannot be opened.
			return new LruDiskCache(cacheDir, null, new Md5FileNameGenerator(), 200 * 1024 * 1024, 500);
		} catch (IOException e) {
			e.printStackTrace();
			// null lets the loader build its default cache with the same size and count limits.
			return null;
		}
	}

  private void initRefreshCreators() {
    // 设置全局的 Header 构建器
    SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
      @NonNull
      @Override
      public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
        return new ClassicsHeader(context);
      }
    });
    // 设置全局的 Footer 构建器
    SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
      @Override
      @NonNull
      public RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout) {
        //指定为经典Footer
        return new ClassicsFooter(context);
      }
    });
  }

  private void initNotificationChannel() {
    // 增加通知渠道
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      CharSequence channelName = getResources().getString(R.string.app_name);
      // If a channel with this id already exists, creating it again keeps the user's changed
      // settings.
      String channelId = "miaomubao";
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.enableVibration(true);
      // Durations alternate wait and vibrate in milliseconds, starting with a 100 ms wait, for
      // 2,800 ms in total.
      notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  /**
   * 初始化云推送通道
   */
  public void initCloudPush(Context applicationContext) {
    CloudPushService pushService = PushServiceFactory.getCloudPushService();
    // A null service skips registration without any log.
    if (pushService != null) {
      // The result is only logged; a failure is not retried and changes no state.
      pushService.register(applicationContext, new CommonCallback() {
        @Override
        public void onSuccess(String response) {
          LogUtils.log("init cloudchannel success");
        }
        @Override
        public void onFailed(String errorCode, String errorMessage) {
          LogUtils.log("init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
        }
      });
    }
  }
}
