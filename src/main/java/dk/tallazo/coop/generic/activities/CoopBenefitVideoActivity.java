/*
 * Plays a video, given as a URI string in the launching intent, on a SurfaceView with a seek bar,
 * elapsed and total time labels, and a controller bar that hides itself. Preparation waits for the
 * surface: surfaceCreated calls playVideo, which drops any old player, clears the readiness flags
 * and prepares a new MediaPlayer asynchronously. Playback starts once both onPrepared and a
 * nonzero onVideoSizeChanged have arrived, in either order. A timer then moves the seek bar once a
 * second, in whole seconds. Completion, a null path or a data-source IOException finish the
 * activity, and onDestroy cancels the timer and releases the player.
 */
package dk.tallazo.coop.generic.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CoopBenefitVideoActivity extends FragmentActivity implements
        SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, View.OnClickListener,
        MediaPlayer.OnSeekCompleteListener, Animation.AnimationListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "CoopBenefitVideoActivity";
    /**
     * Intent extra key for the video URI string. A missing extra leaves mMediaPath null, and
     * playVideo then ends the activity.
     */
    public static final String EXTRA_MEDIA_PATH = "video_path";

    /**
     * Video height and width
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Indicate if the video size is known
     */
    private boolean mIsVideoSizeKnown = false;
    /**
     * Indicate if the video is ready to be played
     */
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * The Seek bar control
     */
    private SeekBar mSeekBarProgress;

    /**
     * The MediaPlayer object
     */
    private MediaPlayer mMediaPlayer;

    /**
     * The progress bar shown while the video is loading or seeking
     */
    private ProgressBar mProgressBarWait;

    private TextView mTextViewPlayed;

    private TextView mTextViewLength;

    private LinearLayout mLinearLayoutMediaController;

    private ImageView mImageViewPauseIndicator;

    /**
     * Fade-out for the controller bar. onAnimationStart sets the bar to GONE as soon as the fade
     * begins.
     */
    private Animation mHideMediaController;

    /**
     * Drives the seek bar. updateMediaProgress replaces it, and onCompletion and onDestroy cancel
     * it.
     */
    private Timer mUpdateTimer;

    private String mMediaPath;

    /**
     * True between surfaceCreated and surfaceDestroyed, so repeated surfaceCreated calls do not
     * prepare a second player for the same surface.
     */
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coop_video);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        
        hasSurface = false;

        mMediaPath = getIntent().getStringExtra(EXTRA_MEDIA_PATH);

        mLinearLayoutMediaController = (LinearLayout) findViewById(R.id.layout_media_controller);

        mLinearLayoutMediaController.setVisibility(View.GONE);
        mHideMediaController = AnimationUtils.loadAnimation(this, R.anim.coop_video_progressbar_disappearing);
        mHideMediaController.setAnimationListener(this);

        mImageViewPauseIndicator = (ImageView) findViewById(R.id.image_view_pause);
        mImageViewPauseIndicator.setVisibility(View.GONE);
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mImageViewPauseIndicator.setVisibility(View.VISIBLE);
        }

        mTextViewPlayed = (TextView) findViewById(R.id.text_view_played);

        mTextViewLength = (TextView) findViewById(R.id.text_view_video_length);

        // Retrieve the SurfaceView from the layout, then get its holder.
        SurfaceView mPreview = (SurfaceView) findViewById(R.id.surface_view);
        SurfaceHolder holder = mPreview.getHolder();
        
        if(hasSurface) {
  		    playVideo(holder);
  	    }
        else {
  		    // Preparation is deferred until the surface exists; surfaceCreated then calls
  		    // playVideo with this holder.
  		    holder.addCallback(this);
  		    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  		}
        
        mSeekBarProgress = (SeekBar) findViewById(R.id.seek_bar);
        
        mSeekBarProgress.setOnSeekBarChangeListener(this);
        // Seek bar units are whole seconds: the max is set from the duration divided by 1000, and
        // progress from the current position divided by 1000.
        mSeekBarProgress.setProgress(0);

        mProgressBarWait = (ProgressBar) findViewById(R.id.progress_bar);

    }
    
    /**
     * Releasing the old player before creating a new one avoids holding two players at once.
     * doCleanUp clears both readiness flags, so the new player's onPrepared and onVideoSizeChanged
     * must both arrive again before playback starts.
     */
    private void playVideo(SurfaceHolder holder) {
    	if (mMediaPath == null) {
            showToast("Please, set the video URI.");
        } else {
        	releaseMediaPlayer();
        	doCleanUp();
            initMediaPlayer(holder);
        }
    
    }

    /**
     * All callbacks are registered before prepareAsync so none are missed. prepareAsync returns at
     * once, and onPrepared follows later. Only IOException is caught here; it shows a toast, which
     * also finishes the activity.
     */
    private void initMediaPlayer(SurfaceHolder holder) {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setDataSource(this, Uri.parse(mMediaPath));
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            showToast("Error while initialising data source.");
        }
    }

    /**
     * Posts to the UI thread, so any thread can call it. The activity always finishes after the
     * toast is shown, so this is used only for errors that end playback.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(CoopBenefitVideoActivity.this, message,
                        Toast.LENGTH_LONG).show();

                finish();
            }
        });
    }

    /**
     * Starts the fade 5000 ms later. Each call posts its own runnable and none are removed, so
     * several taps schedule several hides.
     */
    private void hideMediaController() {
        mLinearLayoutMediaController.postDelayed(new Runnable() {

            @Override
            public void run() {

                mLinearLayoutMediaController
                        .startAnimation(mHideMediaController);
            }
        }, 5000l);
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        Log.i(TAG, "========== onProgressChanged : " + progress + " from user: " + fromUser);

        // Only programmatic updates from the timer rewrite the elapsed label, so a drag does not
        // change it. For example, progress 75 shows "0:01:15".
        if (!fromUser) {
            mTextViewPlayed.setText(durationInSecondsToString(progress));
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The seek happens only while playing. Progress is in seconds, so 90 becomes seekTo(90000),
     * and the spinner stays visible until onSeekComplete. While paused, no seek is made, and the
     * next timer tick moves the thumb back to the real position.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mMediaPlayer.isPlaying()) {
            mProgressBarWait.setVisibility(View.VISIBLE);
            mMediaPlayer.seekTo(seekBar.getProgress() * 1000);
        }
    }
    
    public void	surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
    }
    
    public void	surfaceCreated(SurfaceHolder holder) {
    	if (holder == null) {
	        	Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
	    }
	    // Only the first creation starts playback. A null holder is only logged and is still
	    // passed on.
	    if (!hasSurface) {
	        hasSurface = true;
	        playVideo(holder);
	    }
    }
    
    public void	surfaceDestroyed(SurfaceHolder holder) {
    	// Clearing the flag lets the next surfaceCreated prepare a fresh player.
    	hasSurface = false;
    }

    @Override
    protected void onPause() {
        if(!hasSurface){
	        SurfaceView mPreview = (SurfaceView) findViewById(R.id.surface_view);
	        SurfaceHolder holder = mPreview.getHolder();
	        holder.removeCallback(this);
        }
        super.onPause();
    }

    /**
     * Whichever of onPrepared and onVideoSizeChanged arrives second starts playback. The seek bar
     * max, length label and spinner are updated on whichever path starts playback.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        mIsVideoReadyToBePlayed = true;

        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();

            // getDuration is in milliseconds and is truncated to seconds. For example, 125500 ms
            // gives 125, shown as "0:02:05".
            int duration = mediaplayer.getDuration() / 1000;

            mSeekBarProgress.setMax(duration);

            mTextViewLength.setText(durationInSecondsToString(duration));

            mProgressBarWait.setVisibility(View.GONE);
        }
    }

    /**
     * Stops playback and ends the activity. The player itself is released later, in onDestroy.
     */
    public void onCompletion(MediaPlayer mediaplayer) {
        mediaplayer.stop();

        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
        finish();
    }

    /**
     * Any earlier timer is cancelled first, so only one ever ticks. Ticks start immediately and
     * repeat at a fixed rate of 1000 ms. The TimerTask runs on the timer's own thread, so the seek
     * bar is updated through runOnUiThread, and the null check skips ticks that run after
     * releaseMediaPlayer.
     */
    private void updateMediaProgress() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
        mUpdateTimer = new Timer("progress Updater");

        mUpdateTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mMediaPlayer != null) {
                            mSeekBarProgress.setProgress(mMediaPlayer
                                    .getCurrentPosition() / 1000);
                        }
                    }
                });
            }
        }, 0, 1000l);
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

        // The buffered fraction is applied to the duration in milliseconds and then turned into
        // seconds. For example, 200000 ms at 50 percent gives 100000, so the secondary progress is
        // 100.
        int currentProgress = (int) (mediaPlayer.getDuration() * (percent / 100F));

        mSeekBarProgress.setSecondaryProgress(currentProgress / 1000);
    }

    public void onClick(View v) {

        int id = v.getId();

        // The first tap only reveals the controller and schedules its hide. A tap while the
        // controller is visible toggles pause and the pause indicator.
        if (id == R.id.surface_view) {
            if (mLinearLayoutMediaController.getVisibility() == View.GONE) {
                mLinearLayoutMediaController.setVisibility(View.VISIBLE);
                hideMediaController();
            } else if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mImageViewPauseIndicator.setVisibility(View.VISIBLE);
                } else {
                    mMediaPlayer.start();
                    mImageViewPauseIndicator.setVisibility(View.GONE);
                }
            }
        }

    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {
        mProgressBarWait.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mLinearLayoutMediaController.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops new ticks. Ticks already posted to the UI thread see the null
        // player left by releaseMediaPlayer and do nothing.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
        releaseMediaPlayer();
        doCleanUp();
    }

    /**
     * Setting the field to null makes repeated calls harmless, and it is what the timer's null
     * check relies on.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // if size is 0, size is unknown (yet?)
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        
        mVideoWidth = width;
        mVideoHeight = height;
        mIsVideoSizeKnown = true;
        
        // it's possible to have received onVideoSizeChanged after onPrepared
        // at this point we may have all we need to start playback
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();

            int duration = mp.getDuration() / 1000;

            mSeekBarProgress.setMax(duration);

            mTextViewLength.setText(durationInSecondsToString(duration));

            mProgressBarWait.setVisibility(View.GONE);
        }
    }

    /**
     * The isPlaying guard keeps a repeated call from starting a second timer or re-showing the
     * controller.
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        if(!mMediaPlayer.isPlaying()){
	        mMediaPlayer.start();
	        updateMediaProgress();
	
	        mLinearLayoutMediaController.setVisibility(View.VISIBLE);
	
	        hideMediaController();
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, padding only minutes and seconds.
     * For example, 3725 gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5,
     * shown as "1:02:05".
     */
    private String durationInSecondsToString(int duration) {

        int hours = duration / 3600;
        int minutes = duration / 60 - hours * 60;
        int seconds = duration - hours * 3600 - minutes * 60;

        return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
    }
}
