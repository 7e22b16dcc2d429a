/* Stand-in for the device platform's mode a directory is opened in. */
package jp.co.velralio.dip.devicemanagement;

public enum OpenMode
{
  EXCLUSIVE_LOCK
}
