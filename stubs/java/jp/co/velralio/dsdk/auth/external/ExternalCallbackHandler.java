/* Stand-in for the device platform's login callback handler. */
package jp.co.velralio.dsdk.auth.external;

import java.io.IOException;

import jp.co.velralio.dsdk.auth.UnsupportedCallbackException;

public interface ExternalCallbackHandler
{
  void handle(ExternalCallback[] callbacks) throws IOException, UnsupportedCallbackException;
}
