/* Stand-in for the device platform's colour mode of a detected job. */
package jp.co.velralio.dsdk.auth.external;

public enum ColorModeName
{
  CHARGE_BLACK, CHARGE_FULL_COLOR, CHARGE_MONO_COLOR, CHARGE_TWIN_COLOR
}
