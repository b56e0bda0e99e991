package valvadex.util;

/**
 * A text pattern, equal to another of the same text, so a set holds each pattern once.
 */
public class StrMatch {
	private final String pattern;

	public StrMatch(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StrMatch && pattern.equals(((StrMatch) o).pattern);
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
