package ice.net;

import java.util.EventObject;

/**
 * An object that contains authentication-related event information.
 */
public class AuthenticationEvent extends EventObject
{
  public final static int UNKNOWN_INCOMING = 1;

  private int type;
  private Authentication authentication;

  /**
   * Constructor.  Returns a new AuthenticationEvent.  "type" should be one of: AuthenticationEvent.UNKNOWN_INCOMING, ...
   */
  public AuthenticationEvent(int type,Authentication authentication,Object source)
  {
    super(source);
    this.type = type;
    this.authentication = authentication;
  }

  /**
   * Returns the event type.  Should be one of: AuthenticationEvent.UNKNOWN_INCOMING, ...
   */ 
  public int getType()
  {
    return type;
  }

  /**
   * Returns the Authentication object relating to this event.
   */ 
  public Authentication getAuthentication()
  {
    return authentication;
  }
}
