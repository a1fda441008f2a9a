/*
 * Holds an int value and a separate default, each with its own presence flag; the getters throw
 * NoValueException for an absent one, and only setValue confirms the value and notifies observers,
 * while setDefault notifies nobody.
 */
package com.bridelin.common.api;

/**
 * An observable int value with an optional default.
 */
public class ObservableInteger extends ObservableValue
{
    private int m_value;
    private int m_default;

    public ObservableInteger() {}

    public ObservableInteger(int p_value)
    {
        m_value = p_value;
        m_hasValue = true;
    }

    public int getValue() throws NoValueException
    {
        if (!m_hasValue)
            throw new NoValueException("ObservableInteger: no value set");
        return m_value;
    }

    public void setValue(int p_value)
    {
        m_value = p_value;
        valueSet();
    }

    /**
     * True if a value is set and equals the given one.
     */
    public boolean valueEquals(int p_value)
    {
        // An object built with no value gives false even for 0, because the field's initial 0 does
        // not count as a value.
        return m_hasValue && m_value == p_value;
    }

    public int getDefault() throws NoValueException
    {
        if (!m_hasDefault)
            throw new NoValueException("ObservableInteger: no default set");
        return m_default;
    }

    public void setDefault(int p_default)
    {
        m_default = p_default;
        m_hasDefault = true;
    }

    public String toString()
    {
        // With value 5 and default 3 this prints 5; with no value it prints 3; with neither it
        // returns null.
        return m_hasValue ? String.valueOf(m_value) : (m_hasDefault ? String.valueOf(m_default) : null);
    }
}
