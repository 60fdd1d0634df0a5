/*
 * Package-private Runnable whose empty run body does nothing when invoked.
 */
package lanreza.netbase;

class WriteCount implements Runnable {

	@Override
	public void run() {
	}
}
