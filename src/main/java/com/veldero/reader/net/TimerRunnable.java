/*
 * Performs one tick of RepeatingTimer: it calls the listener, then reposts itself after the
 * interval. A null listener stops the reposting.
 */
package com.veldero.reader.net;

final class TimerRunnable
  implements Runnable
{
  final RepeatingTimer timer;

  TimerRunnable(RepeatingTimer timer)
  {
    this.timer = timer;
  }

  public final void run()
  {
    if (this.timer.listener != null)
    {
      this.timer.listener.OnTimer();
      this.timer.handler.postDelayed(this.timer.tickRunnable, this.timer.interval);
    }
  }
}
