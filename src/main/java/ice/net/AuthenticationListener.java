package ice.net;

import java.util.EventListener;

/**
 * Told by the {@link AuthenticationManager} when a server asks for a login it has no
 * answer for; the listener fills in the {@link Authentication} of the event, or sets it to
 * give up.
 */
public interface AuthenticationListener extends EventListener
{
    void onAuthenticationEvent(AuthenticationEvent e);
}
