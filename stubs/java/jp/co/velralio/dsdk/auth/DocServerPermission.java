/* Stand-in for the device platform's document server permission: a marker the login holds. */
package jp.co.velralio.dsdk.auth;

public class DocServerPermission
{
}
