/* Stand-in for the device platform's refused panel switch (checked: Controller catches it). */
package jp.co.velralio.dsdk.system;

public class GetOwnerShipResultException extends Exception
{
}
