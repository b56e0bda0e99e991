package valvadex.lang;

/**
 * A callback taking 4 arguments.
 */
public interface H4<A, B, C, D> {
	void process(A a, B b, C c, D d) throws Exception;
}
