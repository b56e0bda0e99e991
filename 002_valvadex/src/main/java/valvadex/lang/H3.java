package valvadex.lang;

/**
 * A callback taking 3 arguments.
 */
public interface H3<A, B, C> {
	void process(A a, B b, C c) throws Exception;
}
