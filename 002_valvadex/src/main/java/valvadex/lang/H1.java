package valvadex.lang;

/**
 * A callback taking 1 argument.
 */
public interface H1<A> {
	void process(A a) throws Exception;
}
