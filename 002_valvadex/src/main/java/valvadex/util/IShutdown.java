package valvadex.util;

/**
 * A part that stops when the agent shuts down.
 */
public interface IShutdown {
	void shutdown();
}
