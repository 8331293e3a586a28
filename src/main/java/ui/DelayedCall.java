/*
 * Timer task that, when run, passes its stored argument to its callback.
 */
package ui;

import java.util.TimerTask;

public final class DelayedCall extends TimerTask {
  private Callback callback;
  private Object argument;
  
  public DelayedCall(Callback cb, Object arg) { this.callback=cb; this.argument=arg; }
  public final void run() { this.callback.invoke(this.argument); }
}
