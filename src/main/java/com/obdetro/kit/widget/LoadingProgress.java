/*
 * Draws a horizontal loading bar whose percent label rides along the bar. The label tilts while it
 * moves and settles when it stops, above a status line that cycles through messages. Callers raise
 * a target with setProgress. A Timer ticking every 10 ms posts a step to the main-thread Handler,
 * which moves the shown progress one percent closer, repositions and relabels the icon, and drives
 * the tilt animators built by setupAnimators. show() must run first so those animators exist and
 * the text carousel starts; hide() stops the animators, the pending text start and the timer. When
 * the bar reads 100, the finish listener is called once and the timer is cancelled.
 */
package com.obdetro.kit.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.everyphant.jumbo.android.R;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Children come from R.layout.loading_progress and are found by id in initView, so that layout
 * must provide the progressbar, icon and update_info ids.
 */
public class LoadingProgress extends LinearLayout {
    private static final String TAG = "LoadingProgress";

    private int initialOffset = 0;
    private ProgressBar progressBar;
    private Button iconButton;
    private TextView updateInfo;
    private Handler handler;
    private Runnable textStarter;
    /**
     * Created once in initView and scheduled at a 10 ms period; a cancelled java.util.Timer cannot
     * be scheduled again, so stepping does not resume on this instance after hide() or after
     * reaching 100.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Widths cached in onLayout; they stay 0 until the first layout pass, so icon placement before
     * then ignores the bar geometry.
     */
    private int progressBarWidth;
    private int iconButtonWidth;
    private int layoutWidth;
    private int updateInfoWidth;

    /**
     * Looping text animator; startTextLoop cancels the previous one before replacing it.
     */
    private ValueAnimator repeatAnimator;
    private ValueAnimator fadeAnimator = null;

    private ValueAnimator progressAnimator;

    /**
     * Icon tilt sequence: rotateOut tilts to -20 degrees, spin then holds that angle until
     * cancelled, and end swings back through 10 to 0 once progress catches up.
     */
    private ValueAnimator rotateOutAnimator;
    private ValueAnimator spinAnimator;
    private ValueAnimator endAnimator;

    /**
     * Index into repeatTexts of the message now shown; wraps to 0 past the end.
     */
    private int textIndex = 0;
    private List<String> repeatTexts;
    private OnFinishListener onFinishListener;


    /**
     * Status messages; each constructor appends the same twelve, and show(true) replaces them with
     * a single install notice.
     */
    private List<String> messages = new ArrayList<>();
    /**
     * Built lazily on the first timer tick that finds the bar below 100, then reused by every
     * later tick.
     */
    private Runnable progressUpdater = null;
    /**
     * Percent currently drawn; moves one step per tick toward targetProgress and never backwards.
     */
    private int currentProgress;
    /**
     * False while the icon is stepping; set back to true when the end swing starts, so it starts
     * once per stop.
     */
    private boolean rotationDone = true;
    /**
     * Highest percent requested through setProgress.
     */
    private int targetProgress;

    private boolean forceUpdate = false;


    /**
     * Each constructor fills the same message list before initView, so the carousel has text even
     * if callers never set any.
     */
    public LoadingProgress(Context context) {
        super(context);
        {
            messages.add("累了么？来个焦糖布丁配拿铁");
            messages.add("你的吃相是最美的模样");
            messages.add("味道因回忆更美丽");
            messages.add("孤独的人都要吃饱饭");
            messages.add("你去征服世界，我只为你守候");
            messages.add("暖暖的，很贴心");
            messages.add("你可以对自己更好些");
            messages.add("简单的生活，比诗更浪漫");
            messages.add("想给你做出家的味道");
            messages.add("你才是城市的一道风景线");
            messages.add("在示例小店，发现一个小世界");
            messages.add("难以控制腹中的洪荒之力");
        }
        initView(context);
    }

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        {
            messages.add("累了么？来个焦糖布丁配拿铁");
            messages.add("你的吃相是最美的模样");
            messages.add("味道因回忆更美丽");
            messages.add("孤独的人都要吃饱饭");
            messages.add("你去征服世界，我只为你守候");
            messages.add("暖暖的，很贴心");
            messages.add("你可以对自己更好些");
            messages.add("简单的生活，比诗更浪漫");
            messages.add("想给你做出家的味道");
            messages.add("你才是城市的一道风景线");
            messages.add("在示例小店，发现一个小世界");
            messages.add("难以控制腹中的洪荒之力");
        }
        initView(context);
    }

    public LoadingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        {
            messages.add("累了么？来个焦糖布丁配拿铁");
            messages.add("你的吃相是最美的模样");
            messages.add("味道因回忆更美丽");
            messages.add("孤独的人都要吃饱饭");
            messages.add("你去征服世界，我只为你守候");
            messages.add("暖暖的，很贴心");
            messages.add("你可以对自己更好些");
            messages.add("简单的生活，比诗更浪漫");
            messages.add("想给你做出家的味道");
            messages.add("你才是城市的一道风景线");
            messages.add("在示例小店，发现一个小世界");
            messages.add("难以控制腹中的洪荒之力");
        }
        initView(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cached so the timer-driven updater can place the icon without querying views each tick.
        progressBarWidth = progressBar.getWidth();
        iconButtonWidth = iconButton.getWidth();
        layoutWidth = getWidth();
        updateInfoWidth = updateInfo.getWidth();
        // Pivot at the bottom centre, so tilting swings the label around the point that sits on
        // the bar.
        iconButton.setPivotY(iconButton.getHeight());
        iconButton.setPivotX(iconButton.getWidth() / 2);
        // Centres the icon over the filled end of the bar. With bar 400, layout 500, icon 60 and
        // progress 50: 50*400/100 = 200, minus 30, plus (500-400)/2 = 50, giving 220. The multiply
        // happens before the integer divide, so fractions are dropped only once.
        iconButton.setTranslationX((currentProgress * progressBarWidth / 100) - iconButtonWidth / 2 + (layoutWidth - progressBarWidth) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public interface OnFinishListener {
        void onFinish();
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Only raises the target: setProgress(40) after 60 leaves 60. The visible change happens
     * later, one step per timer tick.
     */
    public void setProgress(int progress) {
        if (updateInfo == null || progressBar == null || iconButton == null) {
            return;
        }

        if (targetProgress < progress) {
            targetProgress = progress;
        }
    }

    /**
     * Shows the first text centred at once. Unless the list has exactly one item, it schedules a
     * 1.5 s exit animation that hands over to the endless loop in startTextLoop.
     */
    public void setRepeatText(List<String> texts) {
        repeatTexts = texts;
        int oldWidth = updateInfo.getWidth();
        textIndex = 0;
        if (texts.size() > 0) {
            updateInfo.setText(texts.get(textIndex));
        }
        updateInfo.postInvalidate();
        // Offset is the free width beside the text; translating by half centres it. For example,
        // layout 500 and text 200 give offset 300 and x 150.
        int offset = (layoutWidth - updateInfo.getWidth());
        LogManager.logDebug(TAG, "repeatText: " + oldWidth + ":" + updateInfo.getWidth());

        updateInfo.setTranslationX(offset / 2);

        // One-shot exit: val runs 1 to 0, so x moves from offset/2 (centred) to offset
        // (right-aligned) while alpha fades to 0. With offset 300, x goes from 150 to 300.
        final ValueAnimator textAnimator = ValueAnimator.ofFloat(1, 0);
        textAnimator.setDuration(1500);
        textAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        textAnimator.setRepeatCount(0);
        textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Recomputed each frame because the text width can change after setText.
                int offset = (layoutWidth - updateInfo.getWidth());

                float val = (float) valueAnimator.getAnimatedValue();
                float x = offset * (1 - val) / 2 + offset / 2;
                updateInfo.setTranslationX(x);
                updateInfo.setAlpha(val);
                updateInfo.invalidate();

            }
        });

        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the first message leaves, the next one is set and the looping animation
                // takes over.
                nextRepeatText();
                startTextLoop();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // 文字数量不为 1 时，1.5s 后开始淡出并进入轮播
        if (texts.size() != 1) {
            textStarter = new Runnable() {
                @Override
                public void run() {
                    textAnimator.start();
                }
            };
            handler.postDelayed(textStarter, 1500);
        }
    }


    /**
     * Advances with wraparound: with three texts the index goes 0, 1, 2, 0.
     */
    private void nextRepeatText() {
        if (repeatTexts == null) {
            return;
        }

        if (textIndex + 1 >= repeatTexts.size()) {
            textIndex = 0;
        } else {
            textIndex++;
        }
        updateInfo.setText(repeatTexts.get(textIndex));
    }

    /**
     * Returns early if inflation did not supply the views. Otherwise it hides the widget and stops
     * the looping text, tilt animators, delayed text start and tick timer.
     */
    public void hide() {
        if (progressBar == null || iconButton == null) {
            return;
        }
        // INVISIBLE rather than GONE, so the view keeps its space and its cached widths stay
        // valid.
        setVisibility(View.INVISIBLE);
        if (repeatAnimator != null) {
            repeatAnimator.cancel();
        }
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (rotateOutAnimator != null) {
            rotateOutAnimator.cancel();
        }
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        // Removing the delayed starter keeps the first text exit from firing after hide.
        if (textStarter != null) {
            handler.removeCallbacks(textStarter);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Inflates the children, creates the main-looper Handler, and starts the 10 ms Timer whose
     * task posts progress steps to that Handler.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.loading_progress, this);
        progressBar = findViewById(R.id.progressbar);
        iconButton = findViewById(R.id.icon);
        updateInfo = findViewById(R.id.update_info);
        handler = new Handler(Looper.getMainLooper());
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // At 100 the tick posts one last updater run so the icon settles, then the finish
                // callback, and stops the timer; cancelling from inside the task makes this the
                // last run.
                if (progressBar.getProgress() == 100) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressUpdater != null) {
                                progressUpdater.run();
                            }
                            if (onFinishListener != null) {
                                onFinishListener.onFinish();
                                // Cleared so a listener fires at most once; a new one must be set
                                // to hear another completion.
                                onFinishListener = null;
                            }
                        }
                    });
                    if (timer != null) {
                        timer.cancel();
                    }
                    return;
                }
                if (progressUpdater == null) {
                    progressUpdater = new Runnable() {
                        @Override
                        public void run() {
                            // Caught up: stop tilting and, once per stop, swing the icon back
                            // upright from whatever angle it has reached.
                            if (currentProgress == targetProgress) {
                                if (rotateOutAnimator != null && rotateOutAnimator.isRunning()) {
                                    rotateOutAnimator.cancel();
                                }
                                if (spinAnimator != null && spinAnimator.isRunning()) {
                                    spinAnimator.cancel();
                                }
                                if (endAnimator != null && !endAnimator.isRunning() && !rotationDone) {
                                    startEndAnimation(iconButton.getRotation());
                                    rotationDone = true;
                                }
                            }
                            // Behind: advance one percent per tick, so closing a gap of 50 takes
                            // at least 50 ticks, about half a second at 10 ms.
                            if (currentProgress != targetProgress && currentProgress < targetProgress) {
                                rotationDone = false;
                                currentProgress++;
                                progressBar.setProgress(currentProgress);
                                iconButton.setTranslationX((currentProgress * progressBarWidth / 100) - iconButtonWidth / 2 + (layoutWidth - progressBarWidth) / 2);
                                iconButton.setText(currentProgress + "%");
                                // Tilting starts only when neither rotate-out nor spin is already
                                // running. Any end swing in progress is cancelled first so two
                                // animators do not drive the rotation at once.
                                if (rotateOutAnimator != null && !rotateOutAnimator.isRunning() && !spinAnimator.isRunning()) {
                                    if (endAnimator != null && endAnimator.isRunning()) {
                                        endAnimator.cancel();
                                    }
                                    startRotateOut(iconButton.getRotation());
                                }
                            }
                        }
                    };
                }
                // Dropping a still-queued run before posting keeps at most one updater waiting on
                // the main thread when ticks arrive faster than it is served.
                handler.removeCallbacks(progressUpdater);
                handler.post(progressUpdater);
            }
        };
        timer = new Timer();
        // First run after 10 ms, then every 10 ms.
        timer.schedule(timerTask, 10, 10);
    }

    /**
     * Restarts the endless carousel. Each cycle slides the text in from the left, holds it
     * centred, then slides it out to the right, and the message changes on every repeat.
     */
    public void startTextLoop() {
        if (repeatAnimator != null) {
            repeatAnimator.cancel();
        }
        // Keyframes 0, 1, 1, 2 split the interpolated fraction into thirds: slide from the left
        // edge to centre, hold at centre, then slide to the right edge.
        repeatAnimator = ValueAnimator.ofFloat(0f, 1f, 1.0f, 2f);
        repeatAnimator.setDuration(4500);
        repeatAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        repeatAnimator.setRepeatCount(-1);
        repeatAnimator.setRepeatMode(ValueAnimator.RESTART);
        repeatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int offset = (layoutWidth - updateInfo.getWidth());

                float val = (float) valueAnimator.getAnimatedValue();
                // With offset 300: val 0 gives x 0, val 1 gives 150 (centred), and val 2 gives
                // 300.
                float x = offset * val / 2;
                updateInfo.setTranslationX(x);
                // Folds val into alpha: 0.5 and 1.5 both give 0.5, so the text fades in, stays
                // opaque, then fades out.
                if (val > 1) {
                    val = 2 - val;
                }
                updateInfo.setAlpha(val);
                updateInfo.invalidate();

            }
        });
        repeatAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // The swap happens at a restart, where alpha is 0 at both ends, so the text
                // changes while invisible.
                nextRepeatText();
            }
        });

        repeatAnimator.start();
    }

    /**
     * Rebuilds rotateOutAnimator from the icon's current angle to -20 degrees over 300 ms. Its end
     * starts spinAnimator, so setupAnimators must have run first.
     */
    public void startRotateOut(float from) {
        ValueAnimator valueAnimator = new ValueAnimator();
        rotateOutAnimator = valueAnimator.ofFloat(from, -20f);
        rotateOutAnimator.setDuration(300);
        rotateOutAnimator.setInterpolator(new AccelerateInterpolator());
        rotateOutAnimator.setRepeatCount(0);
        rotateOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float rotate = (float) valueAnimator.getAnimatedValue();
                if (iconButton != null) {
                    iconButton.setRotation(rotate);
                }
            }
        });
        rotateOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                LogManager.logDebug(TAG, rotateOutAnimator + "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                LogManager.logDebug(TAG, rotateOutAnimator + "onAnimationEnd: ");
                // Hands over to the spin, which keeps the tilt until the updater cancels it.
                spinAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        rotateOutAnimator.start();
    }


    /**
     * Stores the force flag, makes the widget visible, and builds the animators. It then requests
     * at least 1 percent and starts the message display.
     */
    public void show(boolean forceUpdate) {
        LogManager.logDebug("ForceUpdate",
                "Show loading progress. Force=" + forceUpdate);

        this.forceUpdate = forceUpdate;
        if (updateInfo == null || progressBar == null || iconButton == null) {
            return;
        }
        setVisibility(View.VISIBLE);
        iconButton.forceLayout();
        iconButton.scrollTo(0, progressBar.getTop());
        // Animators must exist before the first step, since the updater only tilts when
        // rotateOutAnimator is non-null.
        setupAnimators(iconButton);
        // A target of at least 1 makes the icon start moving and tilting right away.
        this.setProgress(1);
        if (this.forceUpdate) {
            // A forced update shows one fixed install message, and a one-item list stays centred
            // with no carousel.
            messages.clear();
            messages.add("正在为您安装App最新版本，请稍候～");
        }
        iconButton.setText(currentProgress + "%");
        this.setRepeatText(this.messages);
    }


    /**
     * Builds the three tilt animators without starting them; the view argument is used only in the
     * log line.
     */
    public void setupAnimators(View view) {
        LogManager.logDebug(TAG, "floatAnim: x: " + view.getWidth() + "y: " + view.getHeight());

        ValueAnimator valueAnimator = new ValueAnimator();
        rotateOutAnimator = valueAnimator.ofFloat(0f, -20f);
        rotateOutAnimator.setDuration(300);
        rotateOutAnimator.setInterpolator(new AccelerateInterpolator());
        rotateOutAnimator.setRepeatCount(0);
        rotateOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float rotate = (float) valueAnimator.getAnimatedValue();
                if (iconButton != null) {
                    iconButton.setRotation(rotate);
                }
            }
        });
        rotateOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                LogManager.logDebug(TAG, rotateOutAnimator + "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                LogManager.logDebug(TAG, rotateOutAnimator + "onAnimationEnd: ");
                spinAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        valueAnimator = new ValueAnimator();
        // Start and end are both -20, so each repeat just keeps the icon tilted until the updater
        // cancels it.
        spinAnimator = valueAnimator.ofFloat(-20f, -20f);
        spinAnimator.setDuration(1000);
        spinAnimator.setInterpolator(new AccelerateInterpolator(0.5f));
        spinAnimator.setRepeatCount(-1);
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float rotate = (float) valueAnimator.getAnimatedValue();
                if (iconButton != null) {
                    iconButton.setRotation(rotate);
                }
            }
        });


        valueAnimator = new ValueAnimator();
        // Overshoots to 10 degrees before settling at 0; startEndAnimation rebuilds this from the
        // actual angle before running it.
        endAnimator = valueAnimator.ofFloat(-20f, 10f, 0f);
        endAnimator.setDuration(800);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.setRepeatCount(0);
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                LogManager.logDebug(TAG, "endAnimatoronAnimationUpdate: ");

                float rotate = (float) valueAnimator.getAnimatedValue();
                if (iconButton != null) {
                    iconButton.setRotation(rotate);
                }
            }

        });
    }

    /**
     * Replaces endAnimator with one starting at the icon's current angle, so a stop in mid-tilt
     * settles without a jump.
     */
    public void startEndAnimation(float from) {
        ValueAnimator valueAnimator = new ValueAnimator();
        endAnimator = valueAnimator.ofFloat(from, 10f, 0f);
        endAnimator.setDuration(800);
        endAnimator.setInterpolator(new AccelerateInterpolator());
        endAnimator.setRepeatCount(0);
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                LogManager.logDebug(TAG, "endAnimatoronAnimationUpdate: ");

                float rotate = (float) valueAnimator.getAnimatedValue();
                if (iconButton != null) {
                    iconButton.setRotation(rotate);
                }
            }

        });
        endAnimator.start();

    }

}
