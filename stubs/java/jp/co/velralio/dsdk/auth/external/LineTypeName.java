/* Stand-in for the device platform's fax line type of a detected fax. */
package jp.co.velralio.dsdk.auth.external;

public enum LineTypeName
{
  G3
}
