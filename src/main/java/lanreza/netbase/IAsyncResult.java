/*
 * Holds an IOHandler and an AsyncBuffer, fixed at construction and exposed through getters, so
 * both travel as one value.
 */
package lanreza.netbase;

import lanreza.netbase.Interface.IOHandler;

public class IAsyncResult {
	private IOHandler ioHandler;
	private AsyncBuffer asyncBuffer;

	public IAsyncResult(IOHandler io, AsyncBuffer ab) {
		this.ioHandler = io;
		this.asyncBuffer = ab;
	}

	public IOHandler getIoHandler() {
		return ioHandler;
	}

	public AsyncBuffer getAsyncBuffer() {
		return asyncBuffer;
	}

}
