/*
 * Calls the listener's OnTimer repeatedly on the Handler's thread, every interval milliseconds,
 * through a self-reposting TimerRunnable. start does nothing while the timer is running. stop
 * removes the pending tick and clears the listener, which ends the cycle.
 */
package com.veldero.reader.net;

import android.os.Handler;

public final class RepeatingTimer
{
  Handler handler = new Handler();
  int interval = 1;
  TimerListener listener = null;
  Runnable tickRunnable;
  private boolean running;

  public RepeatingTimer(TimerListener listener)
  {
    this.listener = listener;
    this.tickRunnable = new TimerRunnable(this);
  }

  public final void start()
  {
    if (!this.running)
    {
      this.handler.postDelayed(this.tickRunnable, this.interval);
      this.running = true;
    }
  }

  public final void stop()
  {
    this.handler.removeCallbacks(this.tickRunnable);
    this.listener = null;
    this.running = false;
  }
}
