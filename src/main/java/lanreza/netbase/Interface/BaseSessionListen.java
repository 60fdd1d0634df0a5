package lanreza.netbase.Interface;

import lanreza.netbase.BaseHeader;
import lanreza.netbase.BaseSession;

public interface BaseSessionListen {

	/** body holds the body and then the "other" bytes */
	void OnReadMessage(BaseSession session, BaseHeader header, byte[] body);

	void OnAgainConnect();
}
