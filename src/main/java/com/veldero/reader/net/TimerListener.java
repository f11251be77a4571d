package com.veldero.reader.net;

/**
 * Callback that RepeatingTimer, through TimerRunnable, invokes on each tick.
 */
public abstract interface TimerListener
{
  public abstract void OnTimer();
}
