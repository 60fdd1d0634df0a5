package lanreza.netbase.Interface;

public interface ITimer {

	/** runs the timer's task once on the reactor thread after millis; re-arms if already scheduled */
	void schedule(long millis);

	void cancel();
}
