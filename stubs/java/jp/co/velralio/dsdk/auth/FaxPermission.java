/* Stand-in for the device platform's fax permission: a marker the login holds. */
package jp.co.velralio.dsdk.auth;

public class FaxPermission
{
}
