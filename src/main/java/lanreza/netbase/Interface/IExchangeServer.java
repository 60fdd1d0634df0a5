package lanreza.netbase.Interface;

/** implemented by the library's caller */
public interface IExchangeServer {

	void DestroySession(IChannel channel);
}
