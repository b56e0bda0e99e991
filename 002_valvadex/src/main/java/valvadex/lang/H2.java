package valvadex.lang;

/**
 * A callback taking 2 arguments.
 */
public interface H2<A, B> {
	void process(A a, B b) throws Exception;
}
