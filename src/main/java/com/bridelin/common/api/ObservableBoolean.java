/*
 * Holds a boolean whose getValue throws NoValueException until a value exists; the constructor
 * only marks it present, while setValue also confirms it and notifies observers.
 */
package com.bridelin.common.api;

/**
 * An observable boolean value.
 */
public class ObservableBoolean extends ObservableValue
{
    private boolean m_value;

    public ObservableBoolean() {}

    public ObservableBoolean(boolean p_value)
    {
        m_value = p_value;
        m_hasValue = true;
    }

    public boolean getValue() throws NoValueException
    {
        if (!m_hasValue)
            throw new NoValueException("ObservableBoolean: no value set");
        return m_value;
    }

    public void setValue(boolean p_value)
    {
        m_value = p_value;
        valueSet();
    }

    public String toString()
    {
        // Gives null rather than "false" when no value exists.
        return m_hasValue ? String.valueOf(m_value) : null;
    }
}
