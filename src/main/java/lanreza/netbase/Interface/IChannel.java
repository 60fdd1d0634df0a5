package lanreza.netbase.Interface;

/** implemented by the library's caller, on the same object as its BaseSessionListen */
public interface IChannel {

	IExchangeServer getExchangeServer();
}
