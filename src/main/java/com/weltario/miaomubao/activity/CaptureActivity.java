/*
 * Runs a camera barcode scanner and acts on the decoded text. The camera opens only when a preview
 * surface exists. onResume opens it directly if the surface survived a pause; otherwise
 * surfaceCreated does it. onPause stops the decode handler and closes the driver. Each successful
 * decode reaches handleDecode, which beeps and vibrates, sends the text by its prefix to a user
 * page, a group page or a card exchange request, and then finishes the activity.
 */
package com.weltario.miaomubao.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import api.ApiManager;
import barcode.DecodeResult;
import camera.CameraManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ToastUtils;
import decoding.CaptureActivityHandler;
import decoding.InactivityTimer;
import network.HttpParams;

public class CaptureActivity extends BaseActivity implements
        SurfaceHolder.Callback {
    public static final String EXTRA_QR_CODE_RESULT = "QR_CODE_RESULT";
    private ViewfinderView viewfinderView;
    /**
     * Tracks whether the preview surface currently exists. surfaceCreated sets it and
     * surfaceDestroyed clears it. onResume reads it to choose between opening the camera now or
     * waiting for the callback.
     */
    private boolean hasSurface;
    private Vector decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    private static final long VIBRATE_DURATION = 200L;
    private CaptureActivityHandler captureHandler;

    private void initCamera(SurfaceHolder surfaceHolder) {
        // If the driver fails to open, the method returns without creating a decode handler, so
        // getHandler returns null and no frames are decoded.
        try {
            // Open the Camera and start doing preview stuff
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // Created once per open. onPause sets it to null, so the next resume builds a new one.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet);
        }
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Called when the QR code scanning was successful.
     *
     * @param result The contents of the QR code.
     * @param bundle The captured image.
     */
    public void handleDecode(DecodeResult result, Bitmap bundle) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = result.getText();
        // An empty decode shows a toast, but the activity still finishes below.
        if (TextUtils.isEmpty(resultString)) {
            Toast.makeText(CaptureActivity.this, "Scan failed!", Toast.LENGTH_SHORT)
                    .show();
        } else {
            handleResultText(resultString);
        }
        finish();
    }

    private void handleResultText(String resultString) {
        Intent intent = null;
        // Each known prefix is stripped and the rest is used as the payload; for example,
        // "100|abc" passes "abc" as the user id extra. Any other text only shows a toast and opens
        // nothing.
        if (resultString.startsWith("100|")) {//苗客
            intent = new Intent(mContext, OtherUserHomeActivity.class);
            intent.putExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO", resultString.substring("100|".length(), resultString.length()));
        } else if (resultString.startsWith("200|")) {//群
            intent = new Intent(mContext, GroupActivity.class);
            String gid = resultString.substring("200|".length(), resultString.length());
            // A non-numeric group id leaves id at 0, so "200|x" still opens GroupActivity with
            // GROUP_ID 0.
            int id = 0;
            try {
                id = Integer.valueOf(gid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            intent.putExtra("GROUP_ID", id);
        } else if (resultString.startsWith("300|")) {//服务器兑换卡券
            String code = resultString.substring("300|".length(), resultString.length());
            // Card codes start no activity here; CardExchangeHandler receives the response.
            exchangeCard(code);
        } else {
            ToastUtils.showTextToast(mContext, "目前仅支持扫描本应用内二维码");
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * 兑换卡券
     */
    private void exchangeCard(String code) {
        ApiManager apiManager = ApiManager.getInstance();
        String url = apiManager.buildUrl("/card/exchange");
        HttpParams params = apiManager.exchangeCardParams(code);
        httpClient.post(mContext, url, params, new CardExchangeHandler(CaptureActivity.this));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_capture);
        setTitle("扫一扫");
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // The push-buffer type is set only on API levels below 11, where preview surfaces need
            // it.
            if (Build.VERSION.SDK_INT < 11) {
                surfaceHolder
                        .setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
        // Both are cleared on every resume. initCamera hands whatever they hold to the decode
        // handler when it creates one.
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A silent or vibrate ringer mode turns off the beep, but vibration stays on either way.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        // Closed on every pause, which releases the camera even when no handler was created.
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    private void initBeepSound() {
        // The player is built only once, and only while beeping is on. Later resumes reuse it, and
        // playBeepAndVibrate checks playBeep again before starting it.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed as soon as setDataSource returns, because the
                // player keeps its own handle.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // If setup fails the player is dropped, so scans go on without a beep.
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // VIBRATE_DURATION is in milliseconds, so each decode gives a 200 ms pulse.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }
}
