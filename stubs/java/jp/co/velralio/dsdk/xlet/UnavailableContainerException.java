/* Stand-in for the device platform's missing container failure (checked). */
package jp.co.velralio.dsdk.xlet;

public class UnavailableContainerException extends Exception
{
}
