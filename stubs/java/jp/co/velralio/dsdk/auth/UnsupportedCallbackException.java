/* Stand-in for the device platform's unsupported login callback: plain checked exception. */
package jp.co.velralio.dsdk.auth;

public class UnsupportedCallbackException extends Exception
{
}
