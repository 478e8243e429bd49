package cn.welrolix.alirecord;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.weltario.miaomubao.R;

/**
 * Camera and live-push screen part. The camera and the push engine are absent here, so the
 * fragment is a plain stand-in: it keeps the push request (RTMP URL, bitrates, camera) and the
 * switches the pusher flips, and shows the push state as text.
 */
public class LiveCameraFragment extends BaseFragment {

    private String rtmpUrl;
    private int cameraFacing;
    private int videoResolution;
    private boolean portrait;
    private int frameRate;
    private int minBitrate;
    private int maxBitrate;
    private int bestBitrate;
    private int initBitrate;

    private boolean pushing;
    private boolean muted;
    private boolean beautyOn;
    private boolean flashLightOn;
    private TextView stateText;

    public static class RequestBuilder {
        private final LiveCameraFragment fragment = new LiveCameraFragment();

        public RequestBuilder rtmpUrl(String url) { fragment.rtmpUrl = url; return this; }
        public RequestBuilder cameraFacing(int facing) { fragment.cameraFacing = facing; return this; }
        public RequestBuilder videoResolution(int resolution) { fragment.videoResolution = resolution; return this; }
        public RequestBuilder portrait(boolean portrait) { fragment.portrait = portrait; return this; }
        public RequestBuilder frameRate(int rate) { fragment.frameRate = rate; return this; }
        public RequestBuilder minBitrate(int bitrate) { fragment.minBitrate = bitrate; return this; }
        public RequestBuilder maxBitrate(int bitrate) { fragment.maxBitrate = bitrate; return this; }
        public RequestBuilder bestBitrate(int bitrate) { fragment.bestBitrate = bitrate; return this; }
        public RequestBuilder initBitrate(int bitrate) { fragment.initBitrate = bitrate; return this; }

        public LiveCameraFragment build() { return fragment; }
    }

    /**
     * Starts or pauses pushing to the RTMP URL; with no URL nothing is pushed.
     */
    public void switchPush(boolean on) {
        pushing = on && !TextUtils.isEmpty(rtmpUrl);
        showState();
    }

    public void switchMute(boolean on) { muted = on; showState(); }

    public void switchBeautyOn(boolean on) { beautyOn = on; }

    public void switchFlashLightOn(boolean on) { flashLightOn = on; }

    public void switchCamera() { cameraFacing = cameraFacing == 0 ? 1 : 0; }

    public boolean isPushing() { return pushing; }

    public boolean isMuted() { return muted; }

    public String getRtmpUrl() { return rtmpUrl; }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        stateText = (TextView) findViewById(R.id.tv_camera_state);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        showState();
    }

    @Override
    protected int rootViewId() {
        return R.layout.fragment_live_camera;
    }

    private void showState() {
        if (stateText == null) return;
        if (TextUtils.isEmpty(rtmpUrl)) {
            stateText.setText("暂无推流地址");
        } else if (pushing) {
            stateText.setText((muted ? "直播中（静音） " : "直播中 ") + rtmpUrl);
        } else {
            stateText.setText("直播已暂停");
        }
    }
}
