/*
 * Reports installer progress as a whole percentage, with IMPORTANT severity and the type
 * PERCENT_DONE. No upgrade step is attached.
 */
package com.bridelin.installer.events;

public class PercentDoneEvent extends com.bridelin.storageServer.api.installer.events.PercentDoneEvent
{
    private int m_percentDone;

    public PercentDoneEvent (int p_percentDone)
    {
        super (p_percentDone);
        m_percentDone = p_percentDone;
    }

    public int getSeverity()
    {
        return IMPORTANT;
    }

    public String getEventType()
    {
        return "PERCENT_DONE";
    }

    public String[] getParameters()
    {
        // The percentage is exposed as text, so 42 becomes the single parameter "42".
        return new String[] { Integer.toString (m_percentDone) };
    }

    public int getPercentDone()
    {
        return m_percentDone;
    }
}
