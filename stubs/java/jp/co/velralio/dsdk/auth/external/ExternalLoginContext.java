/* Stand-in for the device platform's external login context: login() gives the module a Subject and unlocks the copier,
   logout() locks it again, setRemain(false) stops further jobs until the next login. */
package jp.co.velralio.dsdk.auth.external;

import java.util.HashMap;

import jp.co.velralio.dsdk.auth.LoginException;
import jp.co.velralio.dsdk.auth.Subject;

public class ExternalLoginContext
{
  /** The context logged in now; null while the copier is locked. */
  private static ExternalLoginContext _active;

  private final ExternalLoginModule _module;
  private final ExternalCallbackHandler _handler;
  private Subject _subject;
  private boolean _remain;

  public ExternalLoginContext(ExternalLoginModule module, ExternalCallbackHandler handler) throws LoginException
  {
    _module = module;
    _handler = handler;
  }

  public void login() throws LoginException
  {
    Subject subject = new Subject();
    _module.initialize(subject, _handler, new HashMap(), new HashMap());
    if (!_module.login())
    {
      throw new LoginException("The external login module refused the login");
    }
    _module.commit();
    synchronized (ExternalLoginContext.class)
    {
      _subject = subject;
      _remain = true;
      _active = this;
    }
  }

  public void logout() throws LoginException
  {
    synchronized (ExternalLoginContext.class)
    {
      if (_active == this)
      {
        _active = null;
      }
    }
    _module.logout();
  }

  public void setRemain(boolean remain)
  {
    synchronized (ExternalLoginContext.class)
    {
      _remain = remain;
    }
  }

  /** Device side: the context with an active external login, or null (copier locked). */
  public static synchronized ExternalLoginContext getActive()
  {
    return _active;
  }

  /** Device side: false once setRemain(false) stopped the jobs of this login. */
  public boolean getRemain()
  {
    synchronized (ExternalLoginContext.class)
    {
      return _remain;
    }
  }

  public Subject getSubject()
  {
    synchronized (ExternalLoginContext.class)
    {
      return _subject;
    }
  }
}
