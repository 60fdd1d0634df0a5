package lanreza.netbase.Interface;

import java.nio.channels.SelectableChannel;
import java.nio.channels.Selector;

public interface IReactor {

	/** adds ops to the channel's interest set; handler.handleIO gets its ready keys */
	void register(SelectableChannel channel, int ops, IEventHandler handler, Object userContext);

	void unregister(SelectableChannel channel, int ops);

	void runInReactor(Runnable task);

	Selector getSelector();

	ITimer newTimer(Runnable task);
}
