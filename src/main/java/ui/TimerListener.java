/*
 * Receives timer callbacks; ref tells which scheduled timer fired.
 */
package ui;

public interface TimerListener {

	public void onTimer(Object ref);
}
