/* Stand-in for the device platform's login callback: a marker; the device asks for none. */
package jp.co.velralio.dsdk.auth.external;

public interface ExternalCallback
{
}
