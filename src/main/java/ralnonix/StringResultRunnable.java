package ralnonix;

/**
 * A runnable whose result or error can be acquired after it has run.
 */
public abstract class StringResultRunnable implements Runnable {
  /**
   * Both stay null until a subclass sets them when it runs.
   */
  public String result;
  public String error;
}
