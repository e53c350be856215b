/*
 * Bridges to the native client library through static methods for authentication, transfers, VOD
 * and channel playback, and server queries. The library loads once when the class initializes. Two
 * Java helpers wrap native calls: icStaticDecode Base64-decodes icStatic replies, and getIpUrl
 * swaps a URL's host for an IP that getPositiveIp returns for CoreData.lineIndex.
 */
package dnet;

import android.content.res.AssetManager;
import android.util.Base64;

import com.common.util.Log;
import com.example.jphd.coredata.CoreData;

import java.nio.charset.StandardCharsets;

public class VideoClient {

	 static {
		// If the library cannot be loaded, class initialization throws UnsatisfiedLinkError before
		// any method here runs.
		System.loadLibrary("client");
	}

	/**
	 * 认证
	 *
	 * @return 0=>成功，返回成功时需要过多长时间
	 */
	public static native int auth(AssetManager assetManager, String username, String password, String dbPath, int disableNat, String deviceId, int oemid, int isDraft);

	/**
	 * 断点续传
	 */
	public static native int icBigFile(String httpurl, String savepath, ITellPercent listener, int threadCount);

	public static native String getBase64Url(String httpurl);

	/**
	 * 开始播放
	 *
	 * @return 0=>成功
	 */
	public native static int vodStart(String filmId, String ip1, int port1, String ip2, int port2, String ip3, int port3, int percent, ITellMessage listener, int autoReconnect);

	/**
	 * 停止播放
	 */
	public native static int vodStop();

	/**
	 * 获取百分比
	 */
	public native static int getPercent();

	/**
	 * 获取服务器时间
	 */
	public native static int getServerTime();

	/**
	 * 根据vtoken获取电影列表
	 */
	public native static String icStatic(String request);

	/**
	 * 调用icStatic并对结果做Base64解码，错误码（以-或+开头）原样返回，解码失败返回"+100"
	 */
	public static String icStaticDecode(String request) {
		String res = icStatic(request);
		Log.i("icStatic " + res);
		// The +100 fallback uses the same + prefix, so callers can catch native codes and decode
		// failures with one prefix check.
		if (res.startsWith("-") || res.startsWith("+"))
			return res;
		try {
			// Base64.decode throws IllegalArgumentException on malformed input, which leads to
			// +100.
			byte[] decode = Base64.decode(res, Base64.DEFAULT);
			return new String(decode, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "+100";
	}

	/**
	 * 将url中的域名替换为当前线路的有效IP，取不到IP时返回null
	 */
	public static String getIpUrl(String url) {
		String host = url.substring(7, url.indexOf(":", 7));
		String ip = VideoClient.getPositiveIp(host, CoreData.lineIndex);
		// An empty IP from the native lookup is reported as null.
		if (ip.isEmpty())
			return null;
		// replace swaps every occurrence of the host text in the URL, not only the host part.
		return url.replace(host, ip);
	}

	/**
	 * 根据域名获取有效的IP
	 */
	public native static String getPositiveIp(String host, int index);

	/**
	 * 鉴权
	 */
	public native static int icAuth(AssetManager assetManager, String userName, String pwd, int playMode, String contentID,
			int videoBitrate, String account, int oemId);

	/**
	 * 获取频道列表
	 */
	public native static String icChlist(String contentType, int videoType);
	public native static int icChart(String request);

	public native static String icSearch(String request);

	/**
	 * 获取紧急通知
	 */

	public native static String icEmergency(String status);

	public native static String icFilterChannel();

	/**
	 * 不知道是啥原理，不传数据且不调用不能回调
	 */
	public native static int icFakeOption(String type, String content);

		/**
		 * 启动频道播放并接受监听返回的m3u8，这个函数实现的是频道播放。
		 * 
		 * @param channelID           最简频道信息json或者频道Id。eg.{“contentID”:“二维码标识”,"channelID": “channel://live-0012”}
		 *                            or channel://live-0012。最简频道信息可以频道列表中获取。
		 * @param listener            接收消息的监听接口。播放地址等消息会返回给listener。
		 */
	public native static int playbackStart(String channelID, int startTime, int endTime, ITellMessage listener, int referVodTask);

	public native static int playbackPause();

	public native static int playbackResume();

	public native static int playbackStop();

	public native static int vodPause();

	public native static int vodResume();

	public native static int getPlayingTime();
}
