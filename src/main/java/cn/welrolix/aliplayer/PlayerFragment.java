package cn.welrolix.aliplayer;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.weltario.miaomubao.R;

/**
 * Player screen part for a live or recorded stream. The video engine is absent here, so the
 * fragment is a plain stand-in: it takes the stream URL and shows the player's state as text
 * (no stream, an error the caller set, or the URL it plays).
 */
public class PlayerFragment extends BaseFragment {

    private static final String ARG_URL = "ARG_PLAY_URL";

    private String playUrl;
    private String errorString;
    private String finishMessage;
    private boolean canShowProgress = true;
    private TextView stateText;

    public static PlayerFragment newInstance(String url) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Text shown in place of the stream; null plays the URL.
     */
    public void updateErrorString(String error) {
        errorString = error;
        showState();
    }

    /**
     * Text shown when the stream ends.
     */
    public void updateFinishMessage(String message) {
        finishMessage = message;
    }

    public void setCanShowProgress(boolean canShow) {
        canShowProgress = canShow;
    }

    public boolean isCanShowProgress() {
        return canShowProgress;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    /**
     * The stream has ended: shows the finish message.
     */
    public void onCompletion() {
        if (stateText != null) stateText.setText(finishMessage);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        playUrl = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        stateText = (TextView) findViewById(R.id.tv_player_state);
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
        return R.layout.fragment_player;
    }

    private void showState() {
        if (stateText == null) return;
        if (!TextUtils.isEmpty(errorString)) {
            stateText.setText(errorString);
        } else if (TextUtils.isEmpty(playUrl)) {
            stateText.setText("暂无播放地址");
        } else {
            stateText.setText("正在播放 " + playUrl);
        }
    }
}
