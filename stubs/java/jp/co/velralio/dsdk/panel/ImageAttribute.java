/* Stand-in for the device platform's image drawing attributes: nothing is drawn. */
package jp.co.velralio.dsdk.panel;

public class ImageAttribute
{
}
