/* Stand-in for the device platform's window open failure (unchecked: callers of show() do not catch it). */
package jp.co.velralio.dsdk.panel;

public class WindowOpenException extends RuntimeException
{
}
