/*
 * Single-method hook that receives one argument when invoked.
 */
package ui;

public interface Callback {
  public abstract void invoke(Object object);
}
