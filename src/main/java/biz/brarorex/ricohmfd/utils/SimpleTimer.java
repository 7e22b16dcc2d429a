package biz.brarorex.ricohmfd.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Encapsulates a Java Timer making it a little bit easier to use.
 * Provides methods to control a single task with a repeat period.
 */
public class SimpleTimer
{
  /**
   * Daemon thread, so a running timer does not keep the JVM alive.
   */
  private final Timer _timer;
  
  final Runnable _runnable;
  private long _periodMillis;
  
  private TimerTask _currentTask;

  /**
   * Create a new simple timer instance with the supplied period in milliseconds.
   * 
   * @param runnable The runnable to execute. Note that the run method is executed within thread context provided
   * by Timer. Thus the Runnable should just perform a simple method call, or place work on a queue and signal. It
   * should not execute anything lengthy. 
   * @param periodMillis Period between task executions in milliseconds.
   */
  public SimpleTimer(Runnable runnable, long periodMillis)
  {
    _timer = new Timer(true);
    _periodMillis = periodMillis;
    _runnable = runnable;
  }  
  
  /**
   * Starts this simple timer.
   */
  public synchronized void start()
  {
    // The first run happens one full period after start.
    scheduleTask( _periodMillis );
  }
  
  /**
   * Resets this timer, so that the next run will occur in the specified initial delay. 
   * All future repeats will occur based on the existing repeat value.
   */
  public synchronized void resetWithInitialDelay( long initialDelay )
  {
    scheduleTask( initialDelay );
  }
  
  /**
   * Starts the timer task with the specified initial delay. 
   */
  private synchronized void scheduleTask( long initialDelay )
  {
    // Cancelling first keeps at most one task scheduled. Calling start again restarts the delay
    // instead of adding a second task.
    cancelCurrentTask();
    _currentTask = createNewTimerTask();
    _timer.schedule( _currentTask, initialDelay, _periodMillis );
  }
  
  /**
   * Stops this simple timer until start is called again.
   */
  public synchronized void stop()
  {
    cancelCurrentTask();
  }
  
  /**
   * Shuts down this timer. Once it is shutdown, it cannot be started again.
   */
  public synchronized void shutdown()
  {
    // After this, scheduling throws IllegalStateException from java.util.Timer, so start and
    // resetWithInitialDelay fail.
    _timer.cancel();
  }
  
  private synchronized void cancelCurrentTask()
  {
    if( _currentTask != null ) {
      _currentTask.cancel();
      _currentTask = null;
    }
  }

  private TimerTask createNewTimerTask()
  {
    // A fresh task is needed each time because a cancelled or already scheduled TimerTask cannot
    // be scheduled again.
    return new TimerTask()
    {
      public void run()
      {
        _runnable.run();
      }
    };
  }
  
  public final synchronized long getPeriodMillis()
  {
    return _periodMillis;
  }
  
  /**
   * This method only affects the next time a task is scheduled. The previous period still applies until
   * then. 
   * @param periodMillis
   */
  public final synchronized void setPeriodMillis(long periodMillis)
  {
    _periodMillis = periodMillis;
  }
}
