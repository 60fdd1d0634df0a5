/*
 * Pairs one decoded header with its body bytes as a queued received frame.
 */
package lanreza.netbase;

class FramedMessage {

	private BaseHeader header;

	private byte[] body;

	FramedMessage(BaseHeader _header,byte[] _body){
		header=_header;
		body=_body;
	}

	BaseHeader getHeader() {
		return header;
	}

	byte[] getBody() {
		return body;
	}

}
