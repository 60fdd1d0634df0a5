/*
 * Keeps one frame header in a fixed 112-byte array and reads or writes each field in place through
 * a ByteBuffer view. The array from getData is therefore the live header: filling it from the wire
 * makes the getters see those bytes. The static validate methods instead check a header lying at
 * any offset of a received array. That lets a reader test magic, version and lengths before
 * copying anything.
 */
package lanreza.netbase;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 112-byte frame header, big-endian, by offset: 0 magic (short), 2 version (byte), 3 type (short),
 * 5 priority (byte), 6 option (short), 8 body length (int), 12 other length (int),
 * 16 target, 48 source, 80 ID (32 bytes each, UTF-8, zero-padded).
 */
public class BaseHeader {

	private static final short MAGIC = 0x4E42;
	private static final byte VERSION = 1;
	private static final int STRING_SIZE = 32;
	/** the most body and other bytes a received frame may announce */
	private static final int MAX_LENGTH = 16 << 20;

	/**
	 * Returned uncopied by getData; every setter writes here.
	 */
	private final byte[] data = new byte[112];
	private final ByteBuffer buffer = ByteBuffer.wrap(data);

	/**
	 * Only magic and version are stamped, so the lengths stay 0 and the strings read as empty.
	 */
	public BaseHeader() {
		buffer.putShort(0, MAGIC);
		data[2] = VERSION;
	}

	public static boolean validateMagic(byte[] array, int offset) {
		return ByteBuffer.wrap(array).getShort(offset) == MAGIC;
	}

	public static boolean validateVer(byte[] array, int offset) {
		return array[offset + 2] == VERSION;
	}

	/** body and other lengths not negative, together at most MAX_LENGTH */
	public static boolean validateLength(byte[] array, int offset) {
		ByteBuffer buffer = ByteBuffer.wrap(array);
		int body = buffer.getInt(offset + 8), other = buffer.getInt(offset + 12);
		// Subtracting instead of adding keeps the sum from overflowing. With other at
		// Integer.MAX_VALUE, body + other would wrap negative and pass, but MAX_LENGTH - other is
		// negative, so a body of 0 fails.
		return body >= 0 && other >= 0 && body <= MAX_LENGTH - other;
	}

	public byte[] getData() {
		return data;
	}

	public short getType() {
		return buffer.getShort(3);
	}

	public void setType(short type) {
		buffer.putShort(3, type);
	}

	public byte getPriority() {
		return data[5];
	}

	public void setPriority(byte priority) {
		data[5] = priority;
	}

	public short getOption() {
		return buffer.getShort(6);
	}

	/**
	 * ORs bits in and never clears them: adding 1 then 4 gives 5.
	 */
	public void AddOption(short option) {
		buffer.putShort(6, (short) (getOption() | option));
	}

	public int getBodyLength() {
		return buffer.getInt(8);
	}

	public void setBodyLength(int length) {
		buffer.putInt(8, length);
	}

	public int getOther() {
		return buffer.getInt(12);
	}

	public void setOther(int length) {
		buffer.putInt(12, length);
	}

	public String getTarget() {
		return getString(16);
	}

	public void setTarget(String target) {
		setString(16, target);
	}

	public String getSource() {
		return getString(48);
	}

	public void setSource(String source) {
		setString(48, source);
	}

	public String getID() {
		return getString(80);
	}

	public void setID(String id) {
		setString(80, id);
	}

	private String getString(int offset) {
		int end = offset;
		// Stops at the first zero byte, or after 32 bytes when the value fills the field with no
		// terminator.
		while (end < offset + STRING_SIZE && data[end] != 0)
			end++;
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}

	private void setString(int offset, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// Clearing first matters: writing "ab" over "longer" would otherwise read back "abnger".
		Arrays.fill(data, offset, offset + STRING_SIZE, (byte) 0);
		// Longer values are cut at 32 bytes without error.
		System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, STRING_SIZE));
	}
}
