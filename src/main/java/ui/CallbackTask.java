/*
 * Adapts a TimerListener to java.util.Timer by calling its onTimer with the argument given at
 * construction.
 */
package ui;

import java.util.TimerTask;

public final class CallbackTask extends TimerTask
{
	private TimerListener target;
	private Object argument;

	public CallbackTask(TimerListener target, Object arg)
	{
		this.target = target;
		this.argument = arg;
	}

	public final void run()
	{
		target.onTimer(argument);
	}
}
