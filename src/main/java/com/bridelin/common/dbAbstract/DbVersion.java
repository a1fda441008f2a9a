package com.bridelin.common.dbAbstract;

/**
 * The schema version range in which a column, index or table exists: from the first version on,
 * or from the first version up to (not including) the second.
 */
public class DbVersion {

	public DbVersion(int p_major, int p_minor, int p_build) {
		m_from = code(p_major, p_minor, p_build);
		m_until = Long.MAX_VALUE;
	}

	public DbVersion(int p_major, int p_minor, int p_build, int p_untilMajor, int p_untilMinor, int p_untilBuild) {
		m_from = code(p_major, p_minor, p_build);
		m_until = code(p_untilMajor, p_untilMinor, p_untilBuild);
	}

	/**
	 * Does the item exist in the given schema version?
	 */
	public boolean existsInVersion(int p_major, int p_minor, int p_build) {
		long l_v = code(p_major, p_minor, p_build);
		return l_v >= m_from && l_v < m_until;
	}

	public String toString() {
		return "DbVersion[" + m_from + "," + (m_until == Long.MAX_VALUE ? "" : String.valueOf(m_until)) + ")";
	}

	private static long code(int p_major, int p_minor, int p_build) {
		return ((long) p_major * 1000000L) + ((long) p_minor * 1000L) + p_build;
	}

	private final long m_from;
	private final long m_until;
}
