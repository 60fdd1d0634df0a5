/*
 * A reader thread for one session drains inbound data, waiting on its own monitor while the
 * session's InBufferQueue is empty until wakeup notifies it. Each pass reads the session's doflag
 * and runs one step: read a header, read a body, or shift a bad header by a byte to resynchronise,
 * calling back into the session for each. Any exception that escapes the loop disconnects the
 * session and ends the thread.
 */
package lanreza.netbase;

import org.misc.log.LogUtil;

public class BaseSessionRead extends Thread {

    private BaseSession session;
    /**
     * True whenever the thread is not parked in wait; it starts true, so wakeup notifies nothing
     * before the first wait.
     */
    private boolean flag;

    public boolean isFlag() {
        return this.flag;
    }

    /**
     * Notifies only when the reader has cleared flag, so calls made while it is running cost one
     * check and nothing more.
     */
    public synchronized void wakeup() {
    	if(!flag){
	        synchronized (this) {
	        	flag = true;
	            notify();
	        }
    	}
    }

    public BaseSessionRead(BaseSession baseSession) {
        this.session = baseSession;
        this.flag = true;
    }

    @Override
    public void run() {
        while (true) {
            try {
                while (true) {
                    synchronized (this) {
                        if (this.session.InBufferQueue.size() < 1) {
                        	// The queue is checked and the flag cleared under the same lock wakeup
                        	// holds, so data added before this check is seen, and a wakeup that sees
                        	// false always reaches this wait.
                        	this.flag = false;
                            this.wait();
                        }
                    }
                    AsyncBuffer Buffer = this.session.useBuffer;

                    // Values 1 to 5 each pick one step; any other value does nothing and the loop
                    // goes back to the queue check.
                    if (this.session.doflag == 1) {
                        boolean b = this.session.getBufferToRead(Buffer);
                        if (b) {
                            this.session.HandleReadHeader(Buffer);
                        }
                    } else if (this.session.doflag == 2) {
                        this.session.ReadBody();
                    } else if (this.session.doflag == 3) {
                        boolean b = this.session.getBufferToRead(Buffer);
                        if (b) {
                            this.session.HandleReadBody(Buffer);
                        }
                    } else if (this.session.doflag == 4) {
                        this.session.ReadHeader(Buffer);
                    } else if (this.session.doflag == 5) {
                        // Resynchronise: shift the header one byte left and append the next byte read
                        AsyncBuffer readBuffer = new AsyncBuffer(1);
                        boolean b = this.session.getBufferToRead(readBuffer);
                        try {
                            if (b) {
                                byte[] data = readBuffer.getData();
                                byte[] headerBytes = this.session.header.ToAsyncBuffer().getData();
                                // For example, header bytes [a, b, c, d] and a newly read byte e
                                // become [b, c, d, e], which is parsed again as a header.
                                for (int i = 0; i < headerBytes.length - 1; i++) {
                                    headerBytes[i] = headerBytes[i + 1];
                                }
                                headerBytes[headerBytes.length - 1] = data[0];
                                // The shifted-in byte is also recorded in the session's tl.
                                this.session.tl.add(data[0]);
                                readBuffer = new AsyncBuffer(headerBytes, true);
                                this.session.headErrorRead();
                                this.session.HandleReadHeader(readBuffer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.error("头文件出错后，平移寻找，这还出错，我们昏迷吧。" + e.getMessage());
                        }
                    }
                }

            } catch (Exception ex) {
                // This includes an InterruptedException thrown by wait.
                LogUtil.warn("Unusual error druing Recieve: " + ex.getMessage());
                // After a disconnect this thread ends.
                this.session.OnDisConnect(null);
                return;
            }
        }
    }
}
