/* Stand-in for the device platform's machine lock flags: plain in-memory flags. */
package jp.co.velralio.dsdk.system;

import java.util.HashSet;
import java.util.Set;

/**
 * Each lock is held by the keys that set it and released by the same keys.
 */
public class LockMachineState
{
  private static final LockMachineState INSTANCE = new LockMachineState();

  private final Set _panelRelease = new HashSet();
  private final Set _intShift = new HashSet();
  private final Set _powerOff = new HashSet();

  public static LockMachineState getInstance()
  {
    return INSTANCE;
  }

  public synchronized void lockPanelRelease(String key)
  {
    _panelRelease.add(key);
  }

  public synchronized void unlockPanelRelease(String key)
  {
    _panelRelease.remove(key);
  }

  public synchronized void lockIntShift(String key)
  {
    _intShift.add(key);
  }

  public synchronized void unlockIntShift(String key)
  {
    _intShift.remove(key);
  }

  public synchronized void lockPowerOff(String key)
  {
    _powerOff.add(key);
  }

  /** True when this key held the lock. */
  public synchronized boolean unlockPowerOff(String key)
  {
    return _powerOff.remove(key);
  }

  public synchronized boolean isPanelReleaseLocked()
  {
    return !_panelRelease.isEmpty();
  }
}
