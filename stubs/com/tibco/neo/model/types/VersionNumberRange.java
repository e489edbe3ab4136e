/*
 * Stand-in for the TIBCO library class com.tibco.neo.model.types.VersionNumberRange,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.model.types;

/**
 * A range of versions: <code>[1.0.0,2.0.0)</code>, <code>(1.0,2.0]</code>, or a
 * bare <code>1.0.0</code> meaning at least that version.
 */
public class VersionNumberRange {

	/**
	 * The range that includes no version.
	 */
	public static final VersionNumberRange empty = new VersionNumberRange(new VersionNumber(0, 0, 0, null), false,
			new VersionNumber(0, 0, 0, null), false);

	private final VersionNumber low;

	private final boolean lowInclusive;

	private final VersionNumber high;

	private final boolean highInclusive;

	/**
	 * @param range the range text
	 * @throws IllegalArgumentException if the text is not a range
	 */
	public VersionNumberRange(String range) {
		String s = range.trim();
		if (s.startsWith("[") || s.startsWith("(")) { //$NON-NLS-1$ //$NON-NLS-2$
			int comma = s.indexOf(',');
			char last = s.charAt(s.length() - 1);
			if (comma < 0 || (last != ']' && last != ')')) {
				throw new IllegalArgumentException("Invalid version range: " + range); //$NON-NLS-1$
			}
			String highText = s.substring(comma + 1, s.length() - 1).trim();
			low = new VersionNumber(s.substring(1, comma));
			lowInclusive = s.charAt(0) == '[';
			high = highText.length() == 0 ? null : new VersionNumber(highText);
			highInclusive = last == ']';
		} else {
			low = new VersionNumber(s);
			lowInclusive = true;
			high = null;
			highInclusive = false;
		}
	}

	/**
	 * @param high the upper end, null for none
	 */
	public VersionNumberRange(VersionNumber low, boolean lowInclusive, VersionNumber high, boolean highInclusive) {
		this.low = low;
		this.lowInclusive = lowInclusive;
		this.high = high;
		this.highInclusive = highInclusive;
	}

	public boolean includes(VersionNumber v) {
		int l = v.compareTo(low);
		if (l < 0 || (l == 0 && !lowInclusive)) {
			return false;
		}
		if (high == null) {
			return true;
		}
		int h = v.compareTo(high);
		return h < 0 || (h == 0 && highInclusive);
	}

	public VersionNumber getLowVersion() {
		return low;
	}

	public boolean isLowInclusive() {
		return lowInclusive;
	}

	/**
	 * @return the upper end, null when unbounded
	 */
	public VersionNumber getHighVersion() {
		return high;
	}

	public boolean isHighInclusive() {
		return highInclusive;
	}

	@Override
	public String toString() {
		if (high == null) {
			return lowInclusive ? low.toString() : "(" + low + ",)"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return (lowInclusive ? "[" : "(") + low + "," + high + (highInclusive ? "]" : ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
