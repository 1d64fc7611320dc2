/*
 * Drives a stepwise slide between offset 0 and anim_distance: a worker thread adds anim_speed to a
 * running offset every 30 ms and posts each step to a Handler, which passes it to the listener's
 * slideToggle. Only one worker lives at a time; calling slideUp or slideDown while it runs just
 * sets the step sign on the same thread. The last step is clipped so the offset lands exactly on 0
 * or anim_distance, after which onComplete is called from the worker thread. The object must be
 * built on a thread with a Looper, since the Handler binds to it.
 */
package com.solderel.nddaily.business;

import android.os.Handler;
import android.os.Message;

public class AnimationThread {

  private OnAnimationListener onAnimationListener;

  /**
   * Step per 30 ms tick; the constructor always overwrites this default.
   */
  private int anim_speed = 35;

  private int anim_distance;

  /**
   * Running offset, read and written by the worker and reset by the constructor of an upward
   * worker.
   */
  private int count_distance = 0;

  private UIAnimationThread navigationAnimation;
  
  private final int MSG_TYPE_SLIDE_NAVIGATION = 0x6;

  /**
   * @param anim_distance 动画的距离，没有默认值，需要调用者制定
   * @param anim_speed 动画的速度，默认为35，可设定
   */
  public AnimationThread(int anim_distance, int anim_speed) {
    this.anim_distance = anim_distance;
    this.anim_speed = anim_speed;
  }

  public void slideUp() {
    slideUp(true);
  }

  public void slideUp(boolean animation) {
    if (animation) {
      // A live worker is reused rather than starting another, so rapid taps do not queue extra
      // threads.
      if (navigationAnimation == null || !navigationAnimation.isAlive()) {
        /**
         * 避免快速的点击,导致发送大量的进度请求消息到UI线程,重复的连接延迟线程5次,都是第一次触发引起的
         * 在做滑动动画的时候如果触发了第二变得滑动动画,那么只在一个动画线程见做速度的修改即可
         */
        navigationAnimation = new UIAnimationThread(MSG_TYPE_SLIDE_NAVIGATION, -(anim_speed));
        navigationAnimation.start();
      }
      // Setting the step on a running worker reverses a downward slide midway.
      navigationAnimation.distance = -(anim_speed);
    } else if (onAnimationListener != null) {
      // Without animation the full distance goes to the listener in one call, and count_distance
      // is left unchanged.
      onAnimationListener.slideToggle(-anim_distance);
    }
  }

  public void slideDown() {
    slideDown(true);
  }

  public void slideDown(boolean animation) {
    if (animation) {
      if (navigationAnimation == null || !navigationAnimation.isAlive()) {
        navigationAnimation = new UIAnimationThread(MSG_TYPE_SLIDE_NAVIGATION, anim_speed);
        navigationAnimation.start();
      }
      navigationAnimation.distance = anim_speed;
    } else if (onAnimationListener != null) {
      onAnimationListener.slideToggle(anim_distance);
    }
  }

  /**
   * Built with the default constructor, so messages run on the constructing thread's Looper; arg1
   * carries the signed step.
   */
  Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (MSG_TYPE_SLIDE_NAVIGATION == msg.what && onAnimationListener != null) {
        onAnimationListener.slideToggle(msg.arg1);
      }
    }
  };

  public OnAnimationListener getOnAnimationListener() {
    return onAnimationListener;
  }

  public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
    this.onAnimationListener = onAnimationListener;
  }

  public void interruptAnimation() {
    if (navigationAnimation != null) {
      // interrupt is overridden below to only clear the loop flag, so the worker may still post
      // one step and then calls onComplete.
      navigationAnimation.interrupt();
      navigationAnimation = null;
    }
  }

  public boolean isRunning() {
    return navigationAnimation != null && navigationAnimation.isAlive();
  }

  /*
   * 在动画线程内发送进度条向下移动的命消息给UI handler
   */
  private class UIAnimationThread extends Thread {
    private boolean isRunning = true;
    int msg_type = 0;

    int distance = 0;

    public UIAnimationThread(int what, int distance) {
      this.msg_type = what;
      this.distance = distance;
      // An upward slide starts from the fully open offset anim_distance, whatever count_distance
      // held before.
      if (this.distance < 0) {
        count_distance = anim_distance;
      }
    }

    public void run() {
      try {
        while (isRunning) {
          // Clipping example with anim_distance 100 and speed 35: downward from 0 the steps are
          // 35, 35, 30, ending at 100; upward from 100 they are -35, -35, -30, ending at 0.
          if (distance < 0 && (count_distance + distance) <= 0) {
            distance = -count_distance;
            isRunning = false;
          } else if (distance > 0 && (count_distance + distance) >= anim_distance) {
            distance = anim_distance - count_distance;
            isRunning = false;
          }
          count_distance += distance;
          uiHandler.sendMessage(uiHandler.obtainMessage(msg_type, distance, 0));
          Thread.sleep(30);
        }
        if (onAnimationListener != null) {
          // Runs on the worker thread, not through the Handler, so listener code here is off the
          // Handler's thread.
          onAnimationListener.onComplete(count_distance);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void interrupt() {
      isRunning = false;
    }
  }

  public interface OnAnimationListener {

    public void onComplete(int distance);

    public void slideToggle(int distance);
  }
}
