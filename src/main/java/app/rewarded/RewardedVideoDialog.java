/*
 * Full-screen dialog that plays a rewarded video ad with a countdown and mute and close controls,
 * then replaces the banner web page with the full landing page when playback completes. onCreate
 * builds the views and a MediaPlayer. The player is configured only when the chosen TextureView or
 * SurfaceView reports its surface, and onPrepared then seeks to the saved position and starts
 * playback and the CountdownRunnable ticks. playState goes from 0 (no prepared player) to 2
 * (prepared, paused) to 1 (playing), back to 2 on pause, to 0 when the surface is destroyed, and
 * to 3 on completion; 3 is never left and marks the reward as earned. dismiss reports the outcome
 * to the RewardedVideoImpl controller and tears down the web view and player.
 */
package app.rewarded;

import app.core.AsyncExecutors;
import app.core.MonetizeUtils;
import app.core.EvsaNorLog;
import app.core.download.DownloadController;
import app.core.event.DialogEventListener;
import app.dialog.DialogCallback;
import app.log.ErrorReporter;
import app.notch.NotchHelper;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.monetize.common.widget.JavaScriptBridgeWebView;
import com.evsanor.monetize.common.widget.LifecycleView;

import java.io.File;
import java.util.List;

/**
 * 激励广告弹出视图
 */
public class RewardedVideoDialog extends Dialog implements LifecycleView.LifecycleListener, View.OnClickListener,
        AudioManager.OnAudioFocusChangeListener,
        TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        DialogEventListener, CountdownRunnable.TickListener, SurfaceHolder.Callback {

    /**
     * Empty marker type; every place that uses the controller casts it to RewardedVideoImpl.
     */
    public interface VideoController {
    }

    /**
     * View references filled by initViews from the inflated layout; they stay null until onCreate
     * has run it.
     */
    public LifecycleView lifecycleView;
    public RelativeLayout rootLayout;
    public FrameLayout videoContainer;
    public FrameLayout landingPageContainer;

    public TextView remainText;
    public ImageView muteButton;
    public ImageView closeButton;

    /**
     * appId, deviceId and adInfo.sales are passed to every tracking call below.
     */
    public String appId;
    public String deviceId;
    public AdData adInfo;

    /**
     * Picks the video view: true uses a TextureView with the onSurfaceTexture callbacks, false
     * uses a SurfaceView with the SurfaceHolder callbacks. Only the chosen view and its fields are
     * created.
     */
    public boolean useTextureView;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public TextureView textureView;
    /**
     * Surface wrapped around the TextureView's SurfaceTexture, kept so onSurfaceTextureDestroyed
     * can release it; only set on the TextureView path.
     */
    public Surface videoSurface;

    /**
     * Supplied by the controller and added to landingPageContainer. It shows the banner HTML first
     * and the landing page after completion; dismiss destroys it and clears this field and
     * impl.webView.
     */
    public JavaScriptBridgeWebView webView;
    public VideoController controller;

    public AudioManager audioManager;
    /**
     * Created in initPlayer; its running flag is set by resumeVideo and cleared by pauseVideo,
     * onCompletion, updateCountdown and dismiss.
     */
    public CountdownRunnable countdown;
    public MediaPlayer mediaPlayer;
    /**
     * Toggled by the mute button and applied once at the end of initPlayer.
     */
    public boolean soundOn = true;
    /**
     * True while the close confirmation alert is up; it stops onPrepared from starting playback
     * behind the alert.
     */
    public boolean confirmingClose = false;

    /**
     * 0 = no prepared player, 1 = playing, 2 = prepared but paused, 3 = completed.
     */
    public int playState = 0;
    /**
     * Last known position in milliseconds, refreshed on each countdown tick and when the surface
     * is destroyed. onPrepared seeks here, so playback continues where it stopped after the
     * surface is recreated; handleBackAction compares it with the minimum watch time.
     */
    public int playPosition = 0;

    /**
     * Only stores the arguments; views, player and countdown are built in onCreate.
     */
    public RewardedVideoDialog(Context context, String appId, String deviceId, AdData adInfo, boolean useTextureView, JavaScriptBridgeWebView webView, VideoController controller) {
        super(context);

        this.appId = appId;
        this.deviceId = deviceId;
        this.adInfo = adInfo;
        this.useTextureView = useTextureView;

        this.webView = webView;
        this.controller = controller;
    }

    /**
     * Reports the close, stops the countdown, destroys the web view and tracks an early close,
     * then posts the dialog's own dismissal and the player release to the main handler. Every step
     * before that post is inside one try, so a failure there still lets the dismissal run.
     */
    @Override
    public void dismiss() {
        try {
            final RewardedVideoImpl impl = (RewardedVideoImpl) this.controller;
            // Read before anything else changes. Only a completed video counts as rewarded;
            // closing from the confirmation alert at 20 s of a 30 s video gives false.
            final boolean rewarded = playState == 3;

            // Detaches the controller from this dialog. ClosedNotifier runs later from the main
            // handler, not inside dismiss.
            impl.dialog = null;
            impl.webView = null;
            impl.showing.set(false);
            ClosedNotifier closedNotifier = new ClosedNotifier(impl, rewarded);
            AsyncExecutors.getMainHandler().post(closedNotifier);

            // With running cleared, the next tick returns without calling updateCountdown, which
            // would otherwise read the player that is about to be released.
            if (countdown != null) {
                countdown.running = false;
            }

            // The null check also covers a second dismiss call, and an onCreate that failed before
            // the web view was set up.
            if (webView != null) {
                webView.removeCallbacks(null);
                webView.removeAllViews();
                landingPageContainer.removeView(webView);
                webView.setTag(null);

                webView.clearHistory();
                webView.destroy();
                webView = null;
            }

            // Close tracking applies only to unfinished videos; a completed one is reported
            // through ClosedNotifier with rewarded true.
            if (this.playState != 3) {
                MonetizeUtils.trackRewardClose(getContext(), appId, deviceId, adInfo.sales);
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Dismiss rewarded video dialog error "));
        }

        // The real dismissal and the player release run from the main handler. Audio focus is
        // abandoned only when a player was created, and the null check covers an onCreate that
        // failed before initPlayer.
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                RewardedVideoDialog.super.dismiss();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    audioManager.abandonAudioFocus(RewardedVideoDialog.this);
                }
            }
        };
        AsyncExecutors.getMainHandler().post(dismiss);
    }

    /**
     * Marks the controller as showing, queues PlayedNotifier, tracks the view, then builds views
     * and player. initViews must come before initPlayer because setSoundEnabled sets the
     * muteButton image. Any exception is logged and dismisses the dialog, which then reports a
     * close without reward.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final RewardedVideoImpl impl = (RewardedVideoImpl) this.controller;
            impl.showing.set(true);

            PlayedNotifier playedNotifier = new PlayedNotifier(impl);
            AsyncExecutors.getMainHandler().post(playedNotifier);

            MonetizeUtils.trackRewardView(getContext(), appId, deviceId, adInfo.sales);
            initViews();
            initPlayer();
        } catch (Exception ex) {
            EvsaNorLog.error(ErrorReporter.newMessage("Create rewarded video dialog error ").append(ex.getMessage()).toString());
            ex.printStackTrace();

            dismiss();
        }
    }

    /**
     * Lowers the volume to 30% on a short loss that allows ducking, silences the player on other
     * losses and restores full volume on gain; other codes are ignored. Playback itself continues,
     * and only the volume changes.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mediaPlayer.setVolume(0.3f, 0.3f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                mediaPlayer.setVolume(0.0f, 0.0f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            default:
                break;
        }
    }

    /**
     * Back goes through the same rule as the close button instead of Dialog's default behaviour.
     */
    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    /**
     * Views are matched against ids resolved from resource names at each click. The countdown text
     * acts as a second close control; like the close button it goes through handleBackAction, so a
     * tap before the minimum watch time does nothing.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        try {
            if (vid == MonetizeUtils.getIdResId(getContext(), "mute_iv")) { // 静音/非静音
                soundOn = !soundOn;
                setSoundEnabled(soundOn);
            } else if (vid == MonetizeUtils.getIdResId(getContext(), "close_ib") || vid == MonetizeUtils.getIdResId(getContext(), "remain_tv")) {
                handleBackAction();
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Handle user action error "));
        }
    }

    /**
     * Marks the reward as earned and stops the countdown. The mute button and countdown are
     * swapped for the close button, and the full landing page is loaded into the same web view
     * that showed the banner.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            countdown.running = false;
            playState = 3;
            muteButton.setVisibility(View.GONE);
            remainText.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);

            webView.loadDataWithBaseURL("file:///", adInfo.landingPage.html, "text/html", "UTF-8", null);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Complete rewarded video error "));
        }
    }

    /**
     * Reached after prepareAsync in either surface callback. A completed video keeps state 3, and
     * resumeVideo only acts on state 2, so it is not restarted. While the close alert is up the
     * player stays prepared but not started; the alert's resume button starts it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            if (playState != 3) {
                playState = 2;
            }
            EvsaNorLog.debug("video onPrepared seek to " + playPosition);

            if (!confirmingClose) {
                // playPosition is 0 the first time, and the saved position after a surface was
                // recreated, e.g. 12500 ms if the surface was destroyed 12.5 s into the video.
                mediaPlayer.seekTo(playPosition);
                resumeVideo();
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Play rewarded video error "));
        }
    }

    /**
     * Sets up the player again for each new texture. reset returns it to the idle state, which
     * setDataSource needs after the stop in onSurfaceTextureDestroyed, and prepareAsync leads to
     * onPrepared.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDataSource(adInfo.video.url);
            mediaPlayer.setLooping(false);
            // The wrapping Surface is kept in videoSurface so the destroy callback can release it.
            mediaPlayer.setSurface(videoSurface = new Surface(surface));
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Handle media player error"));
        }
    }

    /**
     * Pauses, saves the position and stops the player, so the next available texture prepares it
     * again from playPosition; the state drops to 0 unless the video has completed. Returning true
     * tells TextureView that the SurfaceTexture may be released and nothing renders into it
     * afterwards.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            pauseVideo();
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            videoSurface.release();
            if (playState != 3) {
                playState = 0;
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Destroy surface texture error "));
        }

        return true;
    }

    /**
     * Needs no action because the video view's size is fixed once in initViews.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * SurfaceView counterpart of onSurfaceTextureAvailable, with the same reset and asynchronous
     * prepare; here the player draws through the holder by setDisplay.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDataSource(adInfo.video.url);
            mediaPlayer.setLooping(false);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Handle media player error"));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Same pause, position save, stop and state reset as the TextureView path. The holder's
     * surface belongs to the SurfaceView, so nothing is released here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            pauseVideo();
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            if (playState != 3) {
                playState = 0;
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Destroy surface texture error "));
        }
    }

    /**
     * Reached after handleDownloadChoice passed this dialog to MonetizeUtils.requestPermissions.
     * Once storage access is granted the download choice is made again, using actions[1] when the
     * store app package checked below is installed and actions[0] otherwise. The controller
     * receives error 48 if the granted list lacks storage access.
     */
    @Override
    public void onPermissionsGranted(List<String> permissions) {
        if (permissions == null || !permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ((RewardedVideoImpl) this.controller).notifyError(48, "Insufficient permissions.");
            return;
        }

        int installAction = adInfo.conversion.actions[0];
        if (MonetizeUtils.isAppInstalled(getContext(), "com.taptap"))
            installAction = adInfo.conversion.actions[1];

        handleDownloadChoice(installAction);
    }

    /**
     * If the denied list includes storage access, an alert offers to open settings through
     * StoragePermissionListener. Otherwise the controller receives error 48.
     */
    @Override
    public void onPermissionsResult(final List<String> denied, final List<String> granted) {
        if (denied == null || !denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ((RewardedVideoImpl) this.controller).notifyError(48, "Insufficient permissions.");
            return;
        }

        try {
            Context dialogContext = this.getContext();
            String titleText = dialogContext.getString(MonetizeUtils.getStringResId(dialogContext, "evsanor_monetize_notice"));
            String msgText = dialogContext.getString(MonetizeUtils.getStringResId(dialogContext, "evsanor_monetize_need_sdcard_permission"));

            String positiveText = dialogContext.getString(MonetizeUtils.getStringResId(dialogContext, "evsanor_monetize_setting"));
            String negativeText = dialogContext.getString(MonetizeUtils.getStringResId(dialogContext, "evsanor_monetize_close"));

            DialogCallback callback = new StoragePermissionListener(this);
            MonetizeUtils.showAlertDialog(dialogContext, titleText, msgText, positiveText, negativeText, callback);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Show close notice dialog error "));
        }
    }

    /**
     * Called by CountdownRunnable every 500 ms while playing. The remaining time comes from the
     * player's position, not from the tick count: with duration 30 and position 12500 ms, 12500 /
     * 1000 truncates to 12 and 18 is shown.
     */
    public void updateCountdown(int elapsedSeconds) {
        playPosition = mediaPlayer.getCurrentPosition();
        // minDuration is in seconds and playPosition in milliseconds, so a minDuration of 15 is
        // passed at positions above 15000 ms.
        if (playPosition > adInfo.video.minDuration * 1000L) {
            remainText.setClickable(true);
        }

        String remainFormat = getContext().getString(MonetizeUtils.getStringResId(getContext(), "evsanor_monetize_remain"));
        long remainingSeconds = adInfo.video.duration - playPosition / 1000;

        // Once the position passes the stated duration by a full second, e.g. duration 30 and
        // position 31000 ms giving -1, the text is hidden and the ticks stop; at 30500 ms it still
        // shows 0.
        if (remainingSeconds >= 0) {
            String displayText = String.format(remainFormat, remainingSeconds);
            remainText.setText(displayText);
        } else {
            remainText.setVisibility(View.INVISIBLE);
            countdown.running = false;
        }
    }

    /**
     * 处理关闭事件.
     * 播放完成则直接关闭; 超过最小观看时长则弹出提示框, 否则不处理.
     */
    public final void handleBackAction() {
        // playPosition is whatever the last tick or surface callback stored, so it can lag the
        // player by up to about 500 ms.
        try {
            if (playState == 3) {
                dismiss();
            } else if (playPosition > adInfo.video.minDuration * 1000L) {
                showCloseNotice();
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Handle back action error "));
        }
    }

    /**
     * Pauses and raises confirmingClose, so a surface recreated behind the alert is prepared
     * without starting. Resume restarts playback and the countdown. Close dismisses without the
     * reward, because this path is only taken while playState is not 3.
     */
    public void showCloseNotice() {
        try {
            pauseVideo();
            confirmingClose = true;

            String titleText = getContext().getString(MonetizeUtils.getStringResId(getContext(), "evsanor_monetize_notice"));
            String msgText = getContext().getString(MonetizeUtils.getStringResId(getContext(), "evsanor_monetize_lose_reward"));
            String positiveText = getContext().getString(MonetizeUtils.getStringResId(getContext(), "evsanor_monetize_resume"));
            String negativeText = getContext().getString(MonetizeUtils.getStringResId(getContext(), "evsanor_monetize_close"));

            DialogCallback callback = new DialogCallback() {
                @Override
                public void onPositive() {
                    resumeVideo();
                    confirmingClose = false;
                }

                @Override
                public void onNegative() {
                    dismiss();
                }
            };
            MonetizeUtils.showAlertDialog(getContext(), titleText, msgText, positiveText, negativeText, callback);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Show close notice dialog error "));
        }
    }

    /**
     * Turning sound on requests music-stream focus before raising the volume. Turning it off
     * silences the player and gives focus back, so onAudioFocusChange no longer changes the volume
     * while muted. The image shows the current state: mute_off while sound is on.
     */
    public final void setSoundEnabled(boolean enable) {
        if (enable) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mediaPlayer.setVolume(1.0f, 1.0f);
            muteButton.setImageResource(getContext().getResources().getIdentifier("evsanor_monetize_mute_off", "drawable", getContext().getPackageName()));
        } else {
            mediaPlayer.setVolume(0.0f, 0.0f);
            audioManager.abandonAudioFocus(this);
            muteButton.setImageResource(getContext().getResources().getIdentifier("evsanor_monetize_mute_on", "drawable", getContext().getPackageName()));
        }
    }

    /**
     * Acts only while playing (state 1), so a completed, unprepared or already paused player is
     * left alone. Clearing running ends the tick chain.
     */
    public final void pauseVideo() {
        try {
            if (playState == 1) {
                mediaPlayer.pause();
                countdown.running = false;
                playState = 2;
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Pause video error "));
        }
    }

    /**
     * Acts only on a prepared, paused player (state 2). The countdown is posted only when it is
     * not already running, so a resume during ticking does not post it again.
     */
    public final void resumeVideo() {
        try {
            if (playState == 2) {
                mediaPlayer.start();
                if (!countdown.running) {
                    countdown.running = true;
                    countdown.handler.post(countdown);
                }
                playState = 1;
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Resume video error "));
        }
    }

    /**
     * The fullscreen flag and the no-title feature are set before setContentView, because
     * Window.requestFeature must be called before content is added.
     */
    public final void initViews() {
        final Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        Context context = getContext();
        LayoutInflater inflater = getLayoutInflater();
        // The layout and every view id are looked up by resource name at runtime.
        int rootId = context.getResources().getIdentifier("evsanor_monetize_rewardedvideo", "layout", context.getPackageName());
        View view = inflater.inflate(rootId, null);
        setContentView(view);

        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // 透明
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 背景遮罩透明度
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // A dim amount of 0 with the transparent background leaves whatever is behind the
            // dialog undimmed, so only the layout's own content is drawn.
            layoutParams.dimAmount = 0.0f;
            window.setAttributes(layoutParams);
        }

        rootLayout = findViewById(MonetizeUtils.getIdResId(getContext(), "root_rl"));
        lifecycleView = findViewById(MonetizeUtils.getIdResId(getContext(), "lifecycle_lv"));
        videoContainer = findViewById(MonetizeUtils.getIdResId(getContext(), "video_container_fl"));
        landingPageContainer = findViewById(MonetizeUtils.getIdResId(getContext(), "landing_page_container_fl"));

        remainText = findViewById(MonetizeUtils.getIdResId(getContext(), "remain_tv"));
        muteButton = findViewById(MonetizeUtils.getIdResId(getContext(), "mute_iv"));
        closeButton = findViewById(MonetizeUtils.getIdResId(getContext(), "close_ib"));
        remainText.setClickable(false);

        // Only the selected view type is created; initPlayer attaches the matching surface
        // callback to it.
        if (useTextureView) {
            textureView = new TextureView(getContext());
            videoContainer.addView(textureView);
            textureView.setScaleX(1.00001f);
        } else {
            surfaceView = new SurfaceView(getContext());
            videoContainer.addView(surfaceView);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        }

        closeButton.bringToFront();
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        muteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        remainText.setOnClickListener(this);
        lifecycleView.attachListener(this);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        final int screenHeight = displayMetrics.heightPixels;
        final int screenWidth = displayMetrics.widthPixels;

        // adjust video view size
        ViewGroup.LayoutParams lparams;
        if (useTextureView) {
            lparams = textureView.getLayoutParams();
        } else {
            lparams = surfaceView.getLayoutParams();
        }

        // The video view sits in a FrameLayout, so its params can be cast and centred with
        // gravity.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lparams;
        final int videoWidth = adInfo.video.width;
        final int videoHeight = adInfo.video.height;
        // Scales the video to the screen height and checks whether that width fits. A 1280x720
        // video on a 2340x1080 screen gives 1280*1080/720 = 1920 < 2340, so it is shown 1920x1080,
        // centred with bars at the sides. On a 1080x2340 screen the width 4160 is too wide, so it
        // becomes 1080 wide and 720*1080/1280 = 607 high. A video height of 0 throws here, and
        // onCreate then dismisses the dialog.
        final int videoAreaWidth = videoWidth * screenHeight / videoHeight;

        if (screenWidth > videoAreaWidth) {
            params.height = screenHeight;
            params.width = videoAreaWidth;
        } else {
            params.width = screenWidth;
            params.height = videoHeight * screenWidth / videoWidth;
        }
        params.gravity = Gravity.CENTER;

        if (useTextureView) {
            textureView.setLayoutParams(params);
        } else {
            surfaceView.setLayoutParams(params);
        }

        // A page's request to show a custom view, such as full-screen video, is declined at once
        // by calling onCustomViewHidden.
        WebChromeClient customWebChromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {
            }

            // A request to open a new window gets a new WebView that routes every navigation to
            // handleActionUrl and blocks the load. Links opened in a new window therefore act as
            // install or view actions and load nothing.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                try {
                    WebView sub = new WebView(view.getContext());
                    sub.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                            handleActionUrl(url);
                            return true;
                        }
                    });

                    // Handing the new WebView back through the transport message completes the
                    // page's new-window request.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(sub);
                    resultMsg.sendToTarget();
                } catch (Exception ex) {
                    ErrorReporter.logException(ex, ErrorReporter.newMessage("Handle landing page action error "));
                }
                return true;
            }
        };
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(customWebChromeClient);
        webView.loadDataWithBaseURL("file:///", adInfo.landingPage.bannerHtml, "text/html", "UTF-8", null);

        landingPageContainer.addView(webView);

        int orientation = getContext().getResources().getConfiguration().orientation;

        // 竖屏且有刘海时, 为根布局留出顶部空间
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait only: the root layout gets top padding equal to the notch height, so its
            // content starts below the notch.
            NotchHelper notchHelper = NotchHelper.getInstance();
            if (notchHelper.hasNotch(window)) {
                rootLayout.setPadding(0, notchHelper.getNotchHeight(window), 0, 0);
            }
        }
    }

    /**
     * The countdown handler uses the main looper, so the ticks run on the UI thread, where they
     * update views. The player starts idle and gets its data source only when the surface callback
     * fires.
     */
    public final void initPlayer() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        countdown = new CountdownRunnable(new Handler(Looper.getMainLooper()), this);
        mediaPlayer = new MediaPlayer();

        if (useTextureView) {
            textureView.setSurfaceTextureListener(this);
        } else {
            surfaceHolder.addCallback(this);
        }

        // Applies the initial sound setting; since soundOn starts true, this requests audio focus
        // and sets the unmuted image.
        setSoundEnabled(soundOn);
    }

    /**
     * 通过广告中的操作链接，执行不同的功能
     */
    public final void handleActionUrl(String action) {
        // Only the exact install URL is handled specially. If the advertised package is installed
        // it is launched and the click tracked; otherwise the download choice is taken from
        // conversion.actions as in onPermissionsGranted. Any other URL opens with ACTION_VIEW, and
        // exceptions such as no app handling it are logged.
        try {
            if ("evsanor://monetize/install".equals(action)) {
                if (MonetizeUtils.isAppInstalled(getContext(), adInfo.conversion.bundle)) {
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(adInfo.conversion.bundle);
                    getContext().startActivity(intent);
                    MonetizeUtils.trackRewardClick(getContext(), this.appId, deviceId, adInfo.sales);
                    return;
                }

                int action0 = adInfo.conversion.actions[0];
                int action1 = adInfo.conversion.actions[1];

                // 已安装TapTap时使用第二种下载方式，否则使用第一种
                int downloadBy = !MonetizeUtils.isAppInstalled(getContext(), "com.taptap") ? action0 : action1;

                handleDownloadChoice(downloadBy);
            } else {
                Uri url = Uri.parse(action);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                getContext().startActivity(intent);
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Handle download action error "));
        }
    }

    /**
     * Action 0 downloads the advertised APK. Action 1 goes through the store app: its scheme if
     * installed, otherwise a download of the store app's own APK. Action 2 opens a market details
     * page, and any other value does nothing. Without storage access the request goes to
     * MonetizeUtils.requestPermissions and continues in onPermissionsGranted or
     * onPermissionsResult.
     */
    public final void handleDownloadChoice(final int action) {
        if (action == 0) {
            boolean granted = MonetizeUtils.hasAllPermissions(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (granted) {
                showDownloadingToast();
                MonetizeUtils.trackRewardClick(getContext(), this.appId, deviceId, adInfo.sales);
                // fileNameOf keeps only the last path segment, e.g. a name of games/Foo gives
                // Foo.apk, so the saved file name has no directory part.
                DownloadController.INSTANCE.download(adInfo.conversion.name, fileNameOf(adInfo.conversion.name + ".apk"), adInfo.conversion.apk);
            } else {
                MonetizeUtils.requestPermissions(getContext(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (action == 1) {
            if (MonetizeUtils.isAppInstalled(getContext(), "com.taptap")) {
                showDownloadingToast();
                MonetizeUtils.trackRewardClick(getContext(), this.appId, deviceId, adInfo.sales);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.conversion.taptapScheme)));
            } else {
                boolean granted = MonetizeUtils.hasAllPermissions(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

                if (granted) {
                    showDownloadingToast();
                    MonetizeUtils.trackRewardClick(getContext(), this.appId, deviceId, adInfo.sales);
                    // The store APK file name is built from conversion.projectId and passed
                    // through fileNameOf like the direct download.
                    DownloadController.INSTANCE.download("TapTap", fileNameOf("TapTap_" + adInfo.conversion.projectId + ".apk"), adInfo.conversion.taptapUrl);
                } else {
                    MonetizeUtils.requestPermissions(getContext(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        } else if (action == 2) {
            showDownloadingToast();
            startInAppStore(getContext(), adInfo.conversion.bundle);
        }
    }

    public final void showDownloadingToast() {
        int resourceId = MonetizeUtils.getStringResId(getContext(), "evsanor_monetize_downloading");
        String message = getContext().getString(resourceId);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the part after the last separator; a name with no separator comes back unchanged.
     */
    private static String fileNameOf(String name) {
        return new File(name).getName();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the store page start from a context that is not an Activity. If
     * no app handles market URIs, the exception is dropped and nothing else happens.
     */
    private static void startInAppStore(Context context, String packageName) {
        try {
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }
}
