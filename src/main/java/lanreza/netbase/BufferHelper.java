package lanreza.netbase;

import java.nio.ByteBuffer;

class BufferHelper {

	/** writing -> reading */
	static void flipToRead(ByteBuffer buffer) {
		buffer.flip();
	}

	/** unread bytes to the front, back to writing */
	static void crunch(ByteBuffer buffer) {
		buffer.compact();
	}

	/** reading mode in, writing mode out: the unread bytes, in a buffer of at least size bytes */
	static ByteBuffer realloc(ByteBuffer buffer, int size) {
		if (buffer.capacity() >= size) {
			buffer.compact();
			return buffer;
		}
		return ByteBuffer.allocate(size).put(buffer);
	}
}
