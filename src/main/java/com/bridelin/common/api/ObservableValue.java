package com.bridelin.common.api;

import java.util.Observable;

/**
 * A value with an optional default that tells its observers when it is set.
 * A value given to the constructor is present but not yet confirmed; setValue confirms it.
 */
public abstract class ObservableValue extends Observable
{
    protected boolean m_hasValue = false;
    protected boolean m_hasDefault = false;
    protected boolean m_confirmed = false;

    public boolean hasBeenConfirmed() { return m_confirmed; }

    public boolean hasDefaultValue() { return m_hasDefault; }

    /**
     * Marks the value as set and confirmed, and notifies the observers.
     */
    protected void valueSet()
    {
        m_hasValue = true;
        m_confirmed = true;
        setChanged();
        notifyObservers();
    }
}
