/*
 * Reactor callback: handleIO gets each ready key, and handleError is called when registering or
 * handling throws.
 */
package lanreza.netbase.Interface;

import java.nio.channels.SelectionKey;

public interface IEventHandler {

	void handleIO(SelectionKey selectionKey, Object userContext);

	void handleError(Exception e, Object userContext);
}
