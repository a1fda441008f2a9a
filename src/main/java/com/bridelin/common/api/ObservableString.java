/*
 * Holds a String value and a String default with separate presence flags; getValue and getDefault
 * throw NoValueException when theirs is absent, while getValueOrDefault and toString fall back
 * without throwing. Only setValue confirms the value and notifies observers.
 */
package com.bridelin.common.api;

/**
 * An observable String value with an optional default.
 */
public class ObservableString extends ObservableValue
{
    private String m_value;
    private String m_default;

    public ObservableString() {}

    public ObservableString(String p_value)
    {
        m_value = p_value;
        m_hasValue = true;
    }

    public String getValue() throws NoValueException
    {
        if (!m_hasValue)
            throw new NoValueException("ObservableString: no value set");
        return m_value;
    }

    public void setValue(String p_value)
    {
        // A null passed here still counts as a set, confirmed value, so getValueOrDefault then
        // returns null rather than the default.
        m_value = p_value;
        valueSet();
    }

    public String getDefault() throws NoValueException
    {
        if (!m_hasDefault)
            throw new NoValueException("ObservableString: no default set");
        return m_default;
    }

    public void setDefault(String p_default)
    {
        m_default = p_default;
        m_hasDefault = true;
    }

    /**
     * The value if set, else the default, else null.
     */
    public String getValueOrDefault()
    {
        if (m_hasValue)
            return m_value;
        return m_hasDefault ? m_default : null;
    }

    public String toString()
    {
        return getValueOrDefault();
    }
}
