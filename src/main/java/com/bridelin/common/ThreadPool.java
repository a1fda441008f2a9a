package com.bridelin.common;

import java.util.LinkedList;

/**
 * A bounded set of PooledThreads that run Runnables. A thread runs its Runnable once and then
 * comes back through returnThread; one that ended abnormally is terminated instead of reused.
 */
public class ThreadPool
{
    public ThreadPool(String p_name, int p_size)
    {
        m_name = p_name;
        m_size = p_size < 1 ? 1 : p_size;
        m_group = new ThreadGroup(p_name);
    }

    /**
     * Number of threads running a Runnable.
     */
    public synchronized int getInUse()
    {
        return m_inUse;
    }

    /**
     * True if runPooledThread can run a Runnable now.
     */
    public synchronized boolean isThreadAvailable()
    {
        return m_inUse < m_size;
    }

    /**
     * Runs the Runnable on an idle thread of the pool, or on a new one.
     *
     * @throws InternalException if all threads of the pool are busy
     */
    public synchronized void runPooledThread(Runnable p_runnable) throws InternalException
    {
        if (m_inUse >= m_size)
        {
            throw new InternalException("ThreadPool:10 all " + m_size + " threads of pool " + m_name + " are busy");
        }
        PooledThread l_thread = m_idle.isEmpty()
            ? new PooledThread(this, m_group, m_name + "-" + (++m_created))
            : (PooledThread) m_idle.removeFirst();
        m_inUse++;
        l_thread.setRunner(p_runnable);
        l_thread.startRunning();
    }

    /**
     * Called by a PooledThread when its Runnable is done.
     */
    public synchronized void returnThread(PooledThread p_thread, boolean p_terminate)
    {
        m_inUse--;
        if (p_terminate)
        {
            p_thread.kill();
        }
        else
        {
            m_idle.addFirst(p_thread);
        }
    }

    private final String m_name;
    private final int m_size;
    private final ThreadGroup m_group;
    private final LinkedList m_idle = new LinkedList();
    private int m_inUse = 0;
    private int m_created = 0;
}
