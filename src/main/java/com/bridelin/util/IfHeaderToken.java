package com.bridelin.util;

/**
 * One condition of a WebDAV If header: a lock token or an entity tag, possibly negated by "Not".
 */
public class IfHeaderToken
{
    public static final int LOCKTOKEN = 1;
    public static final int STRONGETAG = 2;
    public static final int WEAKETAG = 3;

    public IfHeaderToken(int p_type, String p_value, boolean p_not)
    {
        m_type = p_type;
        m_value = p_value;
        m_not = p_not;
    }

    public int getTokenType()
    {
        return m_type;
    }

    public String getTokenValue()
    {
        return m_value;
    }

    public boolean isNot()
    {
        return m_not;
    }

    public String toString()
    {
        String l_value = m_type == LOCKTOKEN ? "<" + m_value + ">" : (m_type == WEAKETAG ? "[W/" + m_value + "]" : "[" + m_value + "]");
        return m_not ? "Not " + l_value : l_value;
    }

    private final int m_type;
    private final String m_value;
    private final boolean m_not;
}
