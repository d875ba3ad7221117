/*
 * Shows a draggable panel window above an Activity's content, added through the WindowManager with
 * that Activity's window token, with the builder's content view wrapped in a
 * FloatWindowParentLayout. create() posts createWindowContent onto the content view, which fills
 * the one shared LayoutParams, adds the wrapper invisibly, places it by gravity and installs
 * touch, layout, configuration and handler listeners. Drags move the params' x and y. On release,
 * startAutoToEdgeAnimator snaps the window to an edge, and for the horizontal and vertical
 * patterns it queues a message that 3000 ms later slides the window half off-screen and fades it.
 * isCreated gates setVisible and remove, and every position change is pushed through
 * updateViewLayout.
 */
package com.ixtalor.core.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.window.callback.OnFloatWindowCallback;
import com.ixtalor.core.window.callback.OnFloatWindowTouchEventCallback;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends ContextWrapper over the builder's base context, so getResources, getSystemService and
 * getBaseContext here resolve against that context.
 */
public class FloatWindow extends ContextWrapper implements IFloatWindowProvider {

    /**
     * Message code for the delayed half-hide. It is queued on the handler 3000 ms after an edge
     * snap ends or is cancelled, and the callback installed in setFloatWindowListener turns it
     * into setDelayHalfHide.
     */
    private final static int ACTION_AUTO_TO_EDGE = 1001;

    /**
     * Values for Builder.setSidePattern. HORIZONTAL snaps and half-hides along x, VERTICAL along
     * y, and SIDE snaps along whichever axis has the nearer edge without scheduling a half-hide.
     */
    public static final int RESULT_HORIZONTAL = 3;
    public static final int RESULT_SIDE = 1;
    public static final int RESULT_VERTICAL = 2;

    /**
     * Held by reference, not copied, so each setting is read at the moment it is used; changing
     * the builder after build() still affects this window.
     */
    private final Builder builder;

    /**
     * True from a successful createWindowContent until remove(). setVisible and remove refuse to
     * act while it is false, and create() skips re-adding while it is true.
     */
    private boolean isCreated;

    /**
     * Set once a move passes the 9 px threshold and cleared on each ACTION_DOWN. A release only
     * snaps to an edge when it is true, so taps never move the window.
     */
    private boolean isDrag;

    private boolean isShowing;

    /**
     * Raw screen coordinates of the last touch point used for a move. Ignored sub-threshold moves
     * leave it unchanged, so their deltas keep growing from the down point.
     */
    private float lastTouchX;

    private float lastTouchY;

    private final WindowManager windowManager;

    /**
     * The single LayoutParams instance for the window. Drag, gravity, snap and configuration code
     * all mutate its x, y and flags, then push it with updateViewLayout.
     */
    private final WindowManager.LayoutParams windowLayoutParams;

    private final FloatWindowParentLayout windowParentLayout;

    /**
     * setOnCallback and setOnTouchEventCallback clear these sets before adding, so each holds at
     * most one entry at a time.
     */
    private final CopyOnWriteArraySet<OnFloatWindowCallback> onFloatWindowCallbacks;

    private final CopyOnWriteArraySet<OnFloatWindowTouchEventCallback> onFloatWindowTouchEventCallbacks;

    /**
     * Read once at construction. It is added to y after gravity placement and used as the portrait
     * lower bound while dragging.
     */
    private final int statusBarHeight;

    /**
     * Holds the main-looper handler that carries the half-hide message; getHandler refills it if
     * empty.
     */
    private final AtomicReference<ActionHandler> actionHandler;

    /**
     * Axis of the most recent startAutoToEdgeAnimator call: true means x, false means y. The
     * update listener reads this field on every frame rather than a captured copy.
     */
    private boolean isHorizontal;

    /**
     * -1 until the wrapper has been measured. setContentRelativePosition compares the current
     * measured size against these values to tell how far to shift x and y.
     */
    private int lastMeasuredHeight;

    private int lastMeasuredWidth;

    /**
     * Only wires fields; no window is added until create(). The layout params are blank here and
     * get their type, token, flags and size in createWindowContent.
     */
    public FloatWindow(Builder builder) {
        super(builder.getBaseContext());
        this.actionHandler = new AtomicReference<>();
        this.onFloatWindowCallbacks = new CopyOnWriteArraySet<>();
        this.onFloatWindowTouchEventCallbacks = new CopyOnWriteArraySet<>();
        this.isHorizontal = false;
        this.lastTouchY = 0.0F;
        this.lastMeasuredWidth = -1;
        this.lastMeasuredHeight = -1;
        this.builder = builder;
        this.actionHandler.set(new ActionHandler());
        this.windowLayoutParams = new WindowManager.LayoutParams();
        this.statusBarHeight = DisplayHelper.getStatusBarHeight(this);
        this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        this.windowParentLayout = new FloatWindowParentLayout(this.getBaseContext()).setWindow(this);
    }

    /**
     * Clamps a proposed x into 0..parentWidth and truncates it to int. Example with width 1080:
     * -12.5 gives 0, 1200.7 gives 1080, and 300.9 gives 300. The upper bound is the screen width
     * itself, so the window's left edge may reach the right screen edge.
     */
    private int calculationXAxisTouchOffset(float offset, int parentWidth) {
        int resultOffset;
        if (offset > parentWidth) {
            resultOffset = parentWidth;
        } else {
            resultOffset = (int) (offset < 0 ? 0 : offset);
        }
        return resultOffset;
    }

    /**
     * Clamps a proposed y from above by parentHeight. In portrait the lower bound is the status
     * bar height, which keeps the window below it; in landscape only the upper bound applies.
     * Example in portrait with a 63 px bar and height 2340: 20 gives 63, 2500 gives 2340, and
     * 900.4 gives 900.
     */
    private int calculationYAxisTouchOffset(float offset, int parentHeight) {
        int resultOffset;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (offset <= statusBarHeight) {
                resultOffset = this.statusBarHeight;
            } else {
                if (offset > parentHeight) {
                    resultOffset = parentHeight;
                } else {
                    resultOffset = (int) offset;
                }
            }
        } else {
            if (offset > parentHeight) {
                resultOffset = parentHeight;
            } else {
                resultOffset = (int) offset;
            }
        }
        return resultOffset;
    }

    /**
     * Runs posted on the content view, so decorView has been laid out and its width and height are
     * real sizes.
     */
    private void createWindowContent(View decorView) {
        try {
            final int decorViewWidth = decorView.getWidth();
            final int decorViewHeight = decorView.getHeight();
            // The Activity window's token parents this TYPE_APPLICATION_PANEL window, so it sits
            // over that Activity.
            this.getLayoutParams().token = this.getWindowToken();
            this.getLayoutParams().format = PixelFormat.RGBA_8888;
            // START|TOP makes x and y plain offsets from the top-left corner, which every position
            // calculation in this class assumes.
            this.getLayoutParams().gravity = Gravity.START | Gravity.TOP;
            this.getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
            this.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.getLayoutParams().type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            // NOT_TOUCH_MODAL lets touches outside the panel reach the Activity; NOT_FOCUSABLE
            // keeps key input and the soft keyboard with the Activity.
            this.getLayoutParams().flags =
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Added invisible; setVisible(true) is what shows it and sets isShowing.
            this.windowParentLayout.setVisibility(View.INVISIBLE);
            // Clears the wrapper before adding the content view. A null content view, or one that
            // already has another parent, makes addView throw, and that lands in the catch below.
            this.windowParentLayout.removeAllViews();
            this.windowParentLayout.addView(this.builder.contentView);
            // The wrapper must be added before gravity placement, which posts to the wrapper and
            // reads its laid-out size.
            this.getWindowManager().addView(this.windowParentLayout, this.getLayoutParams());
            // Passes the content view's size as the area to place within; the placement itself
            // runs later on the wrapper's queue.
            this.setRelativePositionByGravity(decorViewWidth, decorViewHeight);
            this.setFloatWindowListener(decorView);
            this.isCreated = true;
            LogHelper.d("悬浮窗创建完成!");
            // Success is reported after isCreated is set. notifyCallbacks only notifies listeners
            // while the layout is attached, so a failure is passed to the listeners directly.
            this.notifyCallbacks(true, "创建悬浮窗完成");
        } catch (Exception exception) {
            // isCreated stays false, so a later create() posts a fresh attempt.
            this.isCreated = false;
            LogHelper.d("创建悬浮窗异常：" + exception.getMessage());
            for (OnFloatWindowCallback callback : this.onFloatWindowCallbacks) {
                callback.createdResult(this.windowParentLayout, false, exception.getMessage());
            }
        }
    }

    /**
     * Walks the ContextWrapper chain from the base context down to the first Activity. It returns
     * null when the chain reaches a non-wrapper context first. Each call walks the chain again.
     */
    private Activity getActivity() {
        Activity activity = null;
        if (this.getBaseContext() != null) {
            Context tempContext = this.getBaseContext();
            while (tempContext instanceof ContextWrapper) {
                if (tempContext instanceof Activity) {
                    activity = (Activity) tempContext;
                    break;
                }
                tempContext = ((ContextWrapper) tempContext).getBaseContext();
            }
        }
        if (activity == null) {
            LogHelper.d("activity is null!");
        }
        return activity;
    }

    /**
     * Token of the Activity's decor view, or null when there is no Activity or window; a view has
     * a window token only while it is attached.
     */
    private IBinder getWindowToken() {
        return (this.getActivity() != null && this.getActivity().getWindow() != null)
                ? this.getActivity().getWindow().getDecorView().getWindowToken() : null;
    }

    /**
     * Drag logic for the wrapper. Every event resets alpha to 1, which undoes any fade from a
     * half-hide, and the bounds come from the full display size rather than the content view.
     */
    private void handleTouchEvent(View view, MotionEvent event) {
        int parentWidth;
        int parentHeight;
        float deltaX;
        float deltaY;
        this.windowParentLayout.setAlpha(1.0F);
        parentWidth = this.getResources().getDisplayMetrics().widthPixels;
        parentHeight = this.getResources().getDisplayMetrics().heightPixels;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A new gesture clears the drag flag and takes the down point as the base for deltas.
            case MotionEvent.ACTION_DOWN:
                this.isDrag = false;
                this.lastTouchX = event.getRawX();
                this.lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = event.getRawX() - this.lastTouchX;
                deltaY = event.getRawY() - this.lastTouchY;
                // Only start dragging once the finger has moved at least 9px
                if (!this.isDrag && deltaX * deltaX + deltaY * deltaY < 81.0F) {
                    return;
                }
                // Once isDrag is true the threshold is skipped and every move is applied. The
                // squared distance is compared with 81 to avoid a square root: dx 6, dy 6 gives 72
                // and is ignored, while dx 6, dy 7 gives 85 and starts the drag.
                this.isDrag = true;
                this.getLayoutParams().x = this.calculationXAxisTouchOffset(this.getLayoutParams().x + deltaX, parentWidth);
                this.getLayoutParams().y = this.calculationYAxisTouchOffset(this.getLayoutParams().y + deltaY, parentHeight);
                // Resets flags to the plain pair, dropping FLAG_LAYOUT_NO_LIMITS and
                // FLAG_LAYOUT_INSET_DECOR that the half-hide animator may have added.
                this.getLayoutParams().flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                this.getWindowManager().updateViewLayout(view, this.getLayoutParams());
                // Stored only after the move is applied, so the next delta measures from this
                // point.
                this.lastTouchX = event.getRawX();
                this.lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag snaps; a tap's release or cancel leaves the position as it is.
                // The display size is passed as the bounds.
                if (this.isDrag) {
                    if (this.builder.isAutoToEdge) {
                        this.startAutoToEdgeAnimator(parentWidth, parentHeight);
                    }
                }
                break;
        }
    }

    /**
     * Slides one axis of the window from start to end with the animator's default duration and
     * interpolator. FLAG_LAYOUT_NO_LIMITS is set on each frame so the window may extend past the
     * screen edge for the half-hide. Each call makes a new animator and keeps no reference to it,
     * so a later call does not stop an earlier one.
     */
    private void setAutoToEdgeAnimator(final boolean isHorizontal, final int start, final int end) {
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        if (valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                try {
                    if (FloatWindow.this.windowParentLayout.isAttachedToWindow()) {
                        final int currentValue = (int) animator.getAnimatedValue();
                        if (isHorizontal) {
                            FloatWindow.this.getLayoutParams().x = currentValue;
                        } else {
                            FloatWindow.this.getLayoutParams().y = currentValue;
                        }
                        FloatWindow.this.getLayoutParams().flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        FloatWindow.this.getWindowManager().updateViewLayout(
                                FloatWindow.this.windowParentLayout, FloatWindow.this.getLayoutParams());
                    } else {
                        LogHelper.d("FloatWindow贴边异常,视图未添加到Window!");
                    }
                } catch (Exception e) {
                    LogHelper.d("FloatWindow贴边异常" + e.getMessage());
                }
            }
        });
        // Whether the slide ends or is cancelled, the window gets INSET_DECOR added to its flags
        // and then fades from alpha.first to alpha.second.
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                if (FloatWindow.this.windowParentLayout.isAttachedToWindow()) {
                    FloatWindow.this.getLayoutParams().flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                    FloatWindow.this.getWindowManager().updateViewLayout(
                            FloatWindow.this.windowParentLayout, FloatWindow.this.getLayoutParams());
                    FloatWindow.this.startAlphaAnimator();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (FloatWindow.this.windowParentLayout.isAttachedToWindow()) {
                    FloatWindow.this.getLayoutParams().flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                    FloatWindow.this.getWindowManager().updateViewLayout(
                            FloatWindow.this.windowParentLayout, FloatWindow.this.getLayoutParams());
                    FloatWindow.this.startAlphaAnimator();
                }
            }
        });
    }

    /**
     * Calls each OnFloatWindowCallback only while the wrapper is attached to a window; before
     * attach or after removal it reports nothing.
     */
    private void notifyCallbacks(boolean success, String message) {
        if (this.windowParentLayout.isAttachedToWindow()) {
            for (OnFloatWindowCallback callback : this.onFloatWindowCallbacks) {
                callback.createdResult(this.windowParentLayout, success, message);
            }
        }
    }

    /**
     * Runs on every global layout of the wrapper and keeps the side named by the builder's gravity
     * anchored when the content changes size. It does nothing before creation, on the first
     * measurement (sizes still -1), or when the size is unchanged.
     */
    private void setContentRelativePosition() {
        if (this.isCreated && this.windowParentLayout.isAttachedToWindow()) {
            final boolean isInit = this.lastMeasuredWidth == -1 || this.lastMeasuredHeight == -1;
            final boolean isSurfaceChanged = this.lastMeasuredWidth != this.windowParentLayout.getMeasuredWidth()
                    || this.lastMeasuredHeight != this.windowParentLayout.getMeasuredHeight();
            if (isInit || !isSurfaceChanged) {
                return;
            }
            // Gravity is compared for equality, so combined values such as END|TOP match no branch
            // and are not adjusted. CENTER equals CENTER_HORIZONTAL|CENTER_VERTICAL and is handled
            // by both the x branch and the y branch.
            if (this.builder.gravity == Gravity.END) {
                // Growth moves x left by the same amount to hold the right edge. Width 200 to 260
                // gives delta 60, and x 880 becomes 820, so the right edge stays at 1080.
                final int deltaX =  this.windowParentLayout.getMeasuredWidth() - this.lastMeasuredWidth;
                this.getLayoutParams().x = this.getLayoutParams().x - deltaX;
            } else if (this.builder.gravity == Gravity.CENTER_HORIZONTAL || this.builder.gravity == Gravity.CENTER) {
                // For centered gravity, x moves by the difference between half the old width and
                // half the new width. Here lastMeasuredWidth still holds the previous measured width of
                // this view.
                final int oldCenterX = this.lastMeasuredWidth / 2;
                // Example: width 200 to 260 gives 100 - 130 = -30, so x 440 becomes 410 and the
                // centre stays at 540.
                final int viewCenterX = this.windowParentLayout.getMeasuredWidth() / 2;
                final int deltaX = oldCenterX - viewCenterX;
                this.getLayoutParams().x = this.getLayoutParams().x + deltaX;
            }

            if (this.builder.gravity == Gravity.BOTTOM) {
                // Mirrors END on the vertical axis: growth raises y by the height increase so the
                // bottom edge stays put.
                final int deltaY =  this.windowParentLayout.getMeasuredHeight() - this.lastMeasuredHeight;
                this.getLayoutParams().y = this.getLayoutParams().y - deltaY;
            }  else if (this.builder.gravity == Gravity.CENTER_VERTICAL || this.builder.gravity == Gravity.CENTER) {
                final int oldCenterY = this.lastMeasuredHeight / 2;
                final int viewCenterY = this.windowParentLayout.getMeasuredHeight() / 2;
                final int deltaY = oldCenterY - viewCenterY;
                this.getLayoutParams().y = this.getLayoutParams().y + deltaY;
            }

            // Stored before pushing, so the next global layout sees no change and returns early.
            this.lastMeasuredWidth =  this.windowParentLayout.getMeasuredWidth();
            this.lastMeasuredHeight =  this.windowParentLayout.getMeasuredHeight();
            this.getWindowManager().updateViewLayout(this.windowParentLayout, this.getLayoutParams());
        }
    }

    /**
     * Triggered by the delayed ACTION_AUTO_TO_EDGE message. The screen size is read now, but the
     * window's size is read inside a post so any pending layout of the wrapper has finished first.
     */
    private void setDelayHalfHide() {
        final int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        this.windowParentLayout.post(new Runnable() {
            @Override
            public void run() {
                int start;
                int screenSize;
                boolean isToLeft;
                int end;
                final int windowParentWidth = FloatWindow.this.windowParentLayout.getWidth();
                final int windowParentHeight = FloatWindow.this.windowParentLayout.getHeight();
                final int xOffset = FloatWindow.this.getLayoutParams().x;
                // The side is chosen by where the window's centre lies relative to the middle of
                // the screen.
                final int xCenter = xOffset + windowParentWidth / 2;
                final int yOffset = FloatWindow.this.getLayoutParams().y;
                final int yCenter = yOffset + windowParentHeight / 2;
                // Slide the window so that half of it goes past the nearest screen edge
                switch (FloatWindow.this.builder.pattern) {
                    // Only HORIZONTAL and VERTICAL have cases; RESULT_SIDE and any other value do
                    // nothing here.
                    case FloatWindow.RESULT_HORIZONTAL:
                        screenSize = screenWidth;
                        isToLeft = xCenter <= screenSize / 2;
                        // The slide starts from the snapped edge position rather than the current
                        // x. Example with screen 1080 and window 120: centre 60 picks left and
                        // slides 0 to -60, while centre 1020 picks right and slides 960 to 1020.
                        start = isToLeft ? 0 : screenSize - windowParentWidth;
                        end = isToLeft ? -(windowParentWidth / 2) : screenSize - (windowParentWidth / 2);
                        final boolean isLandscape = FloatWindow.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                        // In landscape, when x has reached the screen width, as a right-side snap
                        // to the full width leaves it, the slide is skipped and only the fade
                        // runs.
                        if (isLandscape && FloatWindow.this.getLayoutParams().x >= screenWidth) {
                            FloatWindow.this.startAlphaAnimator();
                        } else {
                            FloatWindow.this.setAutoToEdgeAnimator(true, start, end);
                        }
                        break;
                    case FloatWindow.RESULT_VERTICAL:
                        screenSize = screenHeight;
                        isToLeft = yCenter <= screenSize / 2;
                        // Same choice as the horizontal case, using heights and y.
                        start = isToLeft ? 0 : screenSize - windowParentHeight;
                        end = isToLeft ? -(windowParentHeight / 2) : screenSize - (windowParentHeight / 2);
                        FloatWindow.this.setAutoToEdgeAnimator(false, start, end);
                        break;
                }
            }
        });
    }

    /**
     * Installs the wrapper's callbacks once per creation. decorView is the content view captured
     * at creation and supplies the bounds on configuration changes.
     */
    private void setFloatWindowListener(final View decorView) {
        this.windowParentLayout.setOnTouchCallbacks(new FloatWindowParentLayout.OnTouchEventCallback() {
            @Override
            public void onTouch(View view, MotionEvent event) {
                // With dragging disabled, the touch listeners are not told either. Listeners see
                // each event before the drag logic moves the window.
                if (FloatWindow.this.builder.dragEnable) {
                    FloatWindow.this.setTouchEventChangedCallback(view, event);
                    FloatWindow.this.handleTouchEvent(view, event);
                }
            }
        });
        this.windowParentLayout.setOnLayoutChangedCallback(new Runnable() {
            @Override
            public void run() {
                // Records the wrapper's size after each layout, the baseline that
                // setContentRelativePosition compares against.
                FloatWindow.this.lastMeasuredWidth = FloatWindow.this.windowParentLayout.getMeasuredWidth();
                FloatWindow.this.lastMeasuredHeight = FloatWindow.this.windowParentLayout.getMeasuredHeight();
            }
        });
        this.windowParentLayout.setOnConfigurationChangedCallback(new FloatWindowParentLayout.OnConfigurationChangedCallback() {
            @Override
            public void onChanged(View view, Configuration configuration) {
                // After a configuration change these are the largest x and y that keep the whole
                // wrapper inside the content view, and the position is pulled back to them if it
                // lies beyond.
                final int xMaxOffset = decorView.getWidth() - view.getWidth();
                final int yMaxOffset = decorView.getHeight() - view.getHeight();
                FloatWindow.this.getLayoutParams().x = Math.min(FloatWindow.this.getLayoutParams().x, xMaxOffset);
                FloatWindow.this.getLayoutParams().y = Math.min(FloatWindow.this.getLayoutParams().y, yMaxOffset);
                FloatWindow.this.getWindowManager().updateViewLayout(view, FloatWindow.this.getLayoutParams());
                // The snap gets these maximum offsets as its width and height, so edges are
                // measured by where the window's left or top edge may go.
                if (FloatWindow.this.builder.isAutoToEdge) {
                    FloatWindow.this.startAutoToEdgeAnimator(xMaxOffset, yMaxOffset);
                }
            }
        });
        // Each global layout re-anchors the window to its gravity side when the content resizes.
        this.windowParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FloatWindow.this.setContentRelativePosition();
            }
        });
        // Routes the delayed ACTION_AUTO_TO_EDGE message to the half-hide. The handler holds this
        // callback, so setting it again replaces it.
        this.getHandler().setOnEventCallback(new ActionHandler.OnCallback() {
            @Override
            public void onEvent(Message msg) {
                if (msg.what == FloatWindow.ACTION_AUTO_TO_EDGE) {
                    FloatWindow.this.setDelayHalfHide();
                }
            }
        });
    }

    /**
     * Places the window by gravity within the given area (the content view's size), then adds the
     * builder offsets and the status bar height. It is posted to the wrapper so the wrapper's
     * width and height are known. Unmatched values, such as START|TOP, leave x and y as they were
     * before the additions.
     */
    private void setRelativePositionByGravity(final int windowParentWidth, final int windowParentHeight) {
        this.windowParentLayout.post(new Runnable() {
            @Override
            public void run() {
                int measuredWidth = FloatWindow.this.windowParentLayout.getWidth();
                int measuredHeight = FloatWindow.this.windowParentLayout.getHeight();
                switch (FloatWindow.this.builder.gravity) {
                    case Gravity.END | Gravity.TOP:
                    case Gravity.END :
                        FloatWindow.this.getLayoutParams().x = windowParentWidth - measuredWidth;
                        break;
                    case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                    case Gravity.CENTER_HORIZONTAL:
                        // Subtraction binds tighter than >>, so this is (area - window) / 2: 1080
                        // and 200 give 440.
                        FloatWindow.this.getLayoutParams().x = windowParentWidth - measuredWidth >> 1;
                        break;
                    case Gravity.END | Gravity.BOTTOM:
                        // No break: this falls into the BOTTOM case, so END|BOTTOM sets both x and
                        // y.
                        FloatWindow.this.getLayoutParams().x = windowParentWidth - measuredWidth;
                    case Gravity.BOTTOM:
                    case Gravity.START | Gravity.BOTTOM:
                        FloatWindow.this.getLayoutParams().y = windowParentHeight - measuredHeight;
                        break;
                    case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
                        FloatWindow.this.getLayoutParams().x = windowParentWidth - measuredWidth >> 1;
                        FloatWindow.this.getLayoutParams().y = windowParentHeight - measuredHeight;
                        break;
                    case Gravity.CENTER_VERTICAL:
                    case Gravity.START | Gravity.CENTER_VERTICAL:
                        FloatWindow.this.getLayoutParams().y = windowParentHeight - measuredHeight >> 1;
                        break;
                    case Gravity.CENTER:
                        FloatWindow.this.getLayoutParams().x = windowParentWidth - measuredWidth >> 1;
                        FloatWindow.this.getLayoutParams().y = windowParentHeight - measuredHeight >> 1;
                        break;
                    case Gravity.END | Gravity.CENTER_VERTICAL:
                        FloatWindow.this.getLayoutParams().x = windowParentWidth - measuredWidth;
                        FloatWindow.this.getLayoutParams().y = windowParentHeight - measuredHeight >> 1;
                        break;
                    default:
                        break;
                }
                // The offsets and the status bar height are added after the gravity position is
                // assigned.
                FloatWindow.this.getLayoutParams().x += FloatWindow.this.builder.offsets.first;
                // The status bar height is added for every gravity, bottom ones included.
                FloatWindow.this.getLayoutParams().y += FloatWindow.this.statusBarHeight + FloatWindow.this.builder.offsets.second;
                FloatWindow.this.getWindowManager().updateViewLayout(FloatWindow.this.windowParentLayout, FloatWindow.this.getLayoutParams());
            }
        });
    }

    /**
     * Iterates a snapshot of the copy-on-write set, so listeners added or removed during dispatch
     * do not affect this pass.
     */
    private void setTouchEventChangedCallback(final View view, final MotionEvent event) {
        final Iterator<OnFloatWindowTouchEventCallback> iterator = this.onFloatWindowTouchEventCallbacks.iterator();
        while (iterator.hasNext()) {
            iterator.next().onTouchEventChanged(view, event);
        }
    }

    /**
     * Fades the wrapper from alpha.first to alpha.second with default timing; with the default
     * pair of 1 to 1 nothing visibly changes. The next touch resets alpha to 1.
     */
    private void startAlphaAnimator() {
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(this.builder.alpha.first, this.builder.alpha.second);
        if (valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                try {
                    if (FloatWindow.this.windowParentLayout.isAttachedToWindow()) {
                        float currentValue = (float) animator.getAnimatedValue();
                        FloatWindow.this.windowParentLayout.setAlpha(currentValue);
                    } else {
                        LogHelper.d("FloatWindow贴边异常,视图未添加到Window!");
                    }
                } catch (Exception e) {
                    LogHelper.d("FloatWindow设置透明度异常" + e.getMessage());
                }
            }
        });
    }

    /**
     * Snaps along one axis to the nearer edge of the given area. xOffset and yOffset are the
     * distances from the window's left and top to the far edges, and the final offsets are the
     * distances to the nearer edge on each axis.
     */
    private void startAutoToEdgeAnimator(final int parentWidth, final int parentHeight) {
        final int xOffset = parentWidth - this.getLayoutParams().x;
        final int yOffset = parentHeight - this.getLayoutParams().y;
        final int finalXOffset = Math.min(this.getLayoutParams().x, xOffset);
        final int finalYOffset = Math.min(this.getLayoutParams().y, yOffset);
        int endValue;
        switch (this.builder.pattern) {
            case FloatWindow.RESULT_HORIZONTAL:
                // isHorizontal true animates the x coordinate and false animates y. The update
                // listener below reads the same field to pick the axis.
                this.isHorizontal = true;
                // An x below half the width snaps to 0; otherwise x + (width - x) is the width
                // itself. Example with width 1080: x 300 snaps to 0, and x 700 snaps to 1080.
                if (this.getLayoutParams().x < xOffset) {
                    endValue = 0;
                } else {
                    endValue = this.getLayoutParams().x + xOffset;
                }
                break;
            case FloatWindow.RESULT_VERTICAL:
                this.isHorizontal = false;
                // A y below half the height snaps to 0; otherwise it snaps to the full height.
                if (this.getLayoutParams().y < yOffset) {
                    endValue = 0;
                }  else {
                    endValue = parentHeight;
                }
                break;
            case FloatWindow.RESULT_SIDE:
                // SIDE picks the axis with the nearer edge. Example at 1080 by 2340 with x 100 and
                // y 1000: the nearest x edge is 100 away and the nearest y edge 1000, so the
                // window slides horizontally to 0.
                if (finalXOffset < finalYOffset) {
                    this.isHorizontal = true;
                    if (this.getLayoutParams().x < xOffset) {
                        endValue = 0;
                    } else {
                        endValue = this.getLayoutParams().x + xOffset;
                    }
                } else {
                    this.isHorizontal = false;
                    if (this.getLayoutParams().y < yOffset) {
                         endValue = 0;
                     }  else {
                         endValue = parentHeight;
                     }
                }

                break;
            default:
                // For other patterns the end is 0, and isHorizontal keeps the axis from the
                // previous call.
                endValue = 0;
                break;
        }
        // Starts from the current coordinate on the chosen axis, so the slide is continuous.
        final int startValue = this.isHorizontal ? this.getLayoutParams().x : this.getLayoutParams().y;
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        if (valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        valueAnimator.start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                try {
                    if (FloatWindow.this.windowParentLayout.isAttachedToWindow()) {
                        final int currentValue = (int) animator.getAnimatedValue();
                        if (FloatWindow.this.isHorizontal) {
                            FloatWindow.this.getLayoutParams().x = currentValue;
                        } else {
                            FloatWindow.this.getLayoutParams().y = currentValue;
                        }
                        FloatWindow.this.getWindowManager().updateViewLayout(
                                FloatWindow.this.windowParentLayout, FloatWindow.this.getLayoutParams());
                    } else {
                        LogHelper.d("FloatWindow Offset error, View未添加到Window!");
                    }
                } catch (Exception e) {
                    LogHelper.d("FloatWindow Offset error:" + e.getMessage());
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                // For HORIZONTAL and VERTICAL, a pending half-hide is removed before a fresh one
                // is queued. Only one is ever waiting, and its 3000 ms delay restarts after each
                // snap.
                if (FloatWindow.this.builder.pattern != FloatWindow.RESULT_SIDE) {
                    if (FloatWindow.this.getHandler().hasMessages(ACTION_AUTO_TO_EDGE)) {
                        FloatWindow.this.getHandler().removeMessages(ACTION_AUTO_TO_EDGE);
                    }
                    FloatWindow.this.getHandler().sendEmptyMessageDelayed(ACTION_AUTO_TO_EDGE, 3000);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (FloatWindow.this.builder.pattern != FloatWindow.RESULT_SIDE) {
                    if (FloatWindow.this.getHandler().hasMessages(ACTION_AUTO_TO_EDGE)) {
                        FloatWindow.this.getHandler().removeMessages(ACTION_AUTO_TO_EDGE);
                    }
                    FloatWindow.this.getHandler().sendEmptyMessageDelayed(ACTION_AUTO_TO_EDGE, 3000);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Clears the edge flags so the snap runs with just NOT_FOCUSABLE and
                // NOT_TOUCH_MODAL.
                if (FloatWindow.this.windowParentLayout.isAttachedToWindow()) {
                    FloatWindow.this.getLayoutParams().flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    FloatWindow.this.getWindowManager().updateViewLayout(
                            FloatWindow.this.windowParentLayout, FloatWindow.this.getLayoutParams());
                }
            }
        });
    }

    /**
     * Starts creation and returns this in every case. Creation is posted to the Activity's content
     * view so it runs after layout, and a call after success only reports success again. Failures
     * here go through notifyCallbacks, which reports nothing while the wrapper is detached.
     */
    @Override
    public IFloatWindowProvider create() {
        final String failedMessage;
        if (this.getActivity() == null) {
            this.isCreated = false;
            LogHelper.d("创建悬浮窗异常：" + "activity is null!");
            failedMessage = "activity is null!";
        } else {
            final View decorView = this.getActivity().getWindow().findViewById(android.R.id.content);
            if (decorView != null) {
                // isCreated is set only inside the posted task, so two create() calls made before
                // it runs both post a creation.
                if (this.isCreated) {
                    LogHelper.d("悬浮窗已创建，请勿重复创建！");
                    this.notifyCallbacks(true, "悬浮窗已创建");
                } else {
                    decorView.post(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindow.this.createWindowContent(decorView);
                        }
                    });
                }
                return this;
            } else {
                this.isCreated = false;
                LogHelper.d("创建悬浮窗异常：" + "decorView is null!");
                failedMessage = "decorView is null!";
            }
        }
        this.notifyCallbacks(false, failedMessage);
        return this;
    }

    /**
     * Returns the main-looper handler, making a new one if the reference is empty.
     */
    public ActionHandler getHandler() {
        if (this.actionHandler.get() == null) {
            this.actionHandler.set(new ActionHandler());
        }
        return this.actionHandler.get();
    }

    /**
     * Returns the live shared params, not a copy; changes reach the window only after
     * updateViewLayout.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        return this.windowLayoutParams;
    }

    public WindowManager getWindowManager() {
        return this.windowManager;
    }

    public boolean isDrag() {
        return this.isDrag;
    }

    @Override
    public boolean isShowing() {
        return this.isShowing;
    }

    @Override
    public void remove() {
        this.remove(null);
    }

    /**
     * Clears isCreated and isShowing before removing, so the window counts as removed even if
     * removeView throws. The runnable runs after a successful removal and also after a failure.
     */
    @Override
    public void remove(Runnable runnable) {
        if (!this.isCreated) {
            this.notifyCallbacks(false, "请先创建悬浮窗!");
        } else {
            this.isCreated = false;
            this.isShowing = false;
            try {
                // Only removes while attached; a detached wrapper is treated as already removed.
                if (this.windowParentLayout.isAttachedToWindow()) {
                    this.getWindowManager().removeView(this.windowParentLayout);
                }
                LogHelper.d("FloatWindow remove success");
                if (runnable != null) {
                    runnable.run();
                }
            } catch (Exception e) {
                LogHelper.d("FloatWindow remove exception:" + e.getMessage());
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    @Override
    public void setOnCallback(OnFloatWindowCallback callback) {
        this.onFloatWindowCallbacks.clear();
        this.onFloatWindowCallbacks.add(callback);
    }

    @Override
    public void setOnTouchEventCallback(OnFloatWindowTouchEventCallback callback) {
        this.onFloatWindowTouchEventCallbacks.clear();
        this.onFloatWindowTouchEventCallbacks.add(callback);
    }

    /**
     * Shows or hides the created window. Hiding uses GONE and keeps the current alpha. Showing
     * resets alpha to 1 and, with auto-edge on, snaps to an edge once the content view has laid
     * out.
     */
    @Override
    public void setVisible(final boolean visible) {
        if (!this.isCreated) {
            this.notifyCallbacks(false, "请先创建悬浮窗!");
        } else if (this.windowParentLayout != null && this.windowParentLayout.isAttachedToWindow()) {
            this.isShowing = visible;
            this.windowParentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.windowParentLayout.setAlpha(visible ? 1.0F : this.windowParentLayout.getAlpha());
            // The bounds are the content size minus the window size, the same maximum offsets the
            // configuration handler passes to the snap.
            if (visible && this.builder.isAutoToEdge && this.getActivity() != null) {
                final View decorView = this.getActivity().findViewById(android.R.id.content);
                if (decorView != null) {
                    decorView.post(new Runnable() {
                        @Override
                        public void run() {
                            int parentWidth = decorView.getWidth();
                            int viewWidth = FloatWindow.this.windowParentLayout.getWidth();
                            int parentHeight = decorView.getHeight();
                            int viewHeight = FloatWindow.this.windowParentLayout.getHeight();
                            int xOffset = parentWidth - viewWidth;
                            int yOffset = parentHeight - viewHeight;
                            FloatWindow.this.startAutoToEdgeAnimator(xOffset, yOffset);
                        }
                    });
                }
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage and the half-hide it triggers run on the UI
     * thread whichever thread sent the message. Being static, it keeps no implicit reference to
     * the window; the callback holds that reference.
     */
    private static class ActionHandler extends Handler {

        private OnCallback onEventCallback;

        public ActionHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.onEventCallback != null) {
                this.onEventCallback.onEvent(msg);
            }
        }

        public void setOnEventCallback(OnCallback onCallback) {
            this.onEventCallback = onCallback;
        }

        public interface OnCallback {
            void onEvent(Message message);
        }
    }

    /**
     * Collects settings for FloatWindow, and its ContextWrapper base context becomes the window's
     * context. Defaults are draggable, auto-edge on, the SIDE pattern, CENTER gravity, zero
     * offsets and alpha 1 to 1.
     */
    public static class Builder extends ContextWrapper {

        private View contentView;

        private boolean dragEnable;

        private boolean isAutoToEdge;

        private Pair<Float, Float> alpha;

        private Pair<Integer, Integer> offsets;

        private int gravity;

        private int pattern;

        public Builder(Context context) {
            super(context);
            this.contentView = null;
            this.dragEnable = true;
            this.isAutoToEdge = true;
            this.pattern = FloatWindow.RESULT_SIDE;
            this.gravity = Gravity.CENTER;
            this.offsets = Pair.create(0, 0);
            this.alpha = Pair.create(1.0F, 1.0F);
        }

        /**
         * Each call makes a separate window that reads this builder's fields when it needs them.
         */
        public IFloatWindowProvider build() {
            return new FloatWindow(this);
        }

        /**
         * max becomes the alpha the fade starts from, and min the alpha it ends at.
         */
        public Builder setAlpha(float max, float min) {
            this.alpha = Pair.create(max, min);
            return this;
        }

        public Builder setAutoToEdge(boolean enable) {
            this.isAutoToEdge = enable;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setDrag(boolean enable) {
            this.dragEnable = enable;
            return this;
        }

        /**
         * Resets the offsets to zero.
         */
        public Builder setGravity(int xy) {
            return this.setGravity(xy, 0, 0);
        }

        /**
         * The gravity value is matched against fixed combinations in setRelativePositionByGravity
         * and compared for equality in setContentRelativePosition. The offsets are added after
         * gravity placement.
         */
        public Builder setGravity(int xy, int xOffset, int yOffset) {
            this.gravity = xy;
            this.offsets = Pair.create(xOffset, yOffset);
            return this;
        }

        /**
         * Expects RESULT_SIDE, RESULT_VERTICAL or RESULT_HORIZONTAL. Any other value snaps to 0 on
         * the axis kept from the previous snap and never half-hides.
         */
        public Builder setSidePattern(int pattern) {
            this.pattern = pattern;
            return this;
        }
    }
}
