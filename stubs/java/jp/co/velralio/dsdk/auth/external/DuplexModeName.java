/* Stand-in for the device platform's side of a detected copy: CHARGE_FACE_2 is the back of a duplex sheet. */
package jp.co.velralio.dsdk.auth.external;

public enum DuplexModeName
{
  CHARGE_FACE_1, CHARGE_FACE_2
}
