package biz.brarorex.ricohmfd;

/**
 * Information about the client build
 */
public final class ClientInfo
{
  //~ Static Attributes ||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /** Specifies whether the build supports card readers. */
  public static final boolean SUPPORTS_CARD_READERS = true;
      
  public static final String DEVICE_TYPE = "RICOH_V4";
  
  /** The min version this client supports */
  public static int MIN_VERSION_MAJOR = 4;
  public static int MIN_VERSION_MINOR = 10;
  
  //~ Constructors |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /**
   *  Constructor
   */
  private ClientInfo() { }

  //~ Methods |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /**
   * @return null if no new version, otherwise the 'new version' message.
   */
  public static String getNewVersionAvailableMessage()
  {
    // Always null, so no new-version message is ever shown.
    return null;
  }
}
