/*
 * Parses an Accept-Language header once, at construction, into a list of language codes ordered by
 * quality and then by position in the header. It then serves that list through a read-only
 * iterator.
 */
package com.bridelin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Iterates over the language codes of an HTTP Accept-Language header, best quality first
 * ("en-US" is given as "en_US"). "*" and languages with q=0 are skipped.
 */
public class AcceptLanguageHeader implements Iterator
{
    public AcceptLanguageHeader(String p_header)
    {
        List l_entries = new ArrayList();
        if (p_header != null)
        {
            StringTokenizer l_st = new StringTokenizer(p_header, ",");
            int l_order = 0;
            while (l_st.hasMoreTokens())
            {
                String l_part = l_st.nextToken().trim();
                float l_q = 1.0f;
                int l_semi = l_part.indexOf(';');
                if (l_semi >= 0)
                {
                    // Everything after the first ';' is treated as parameters, so only a leading
                    // q= is read, and a further parameter after it makes the number fail to parse.
                    String l_params = l_part.substring(l_semi + 1).trim();
                    l_part = l_part.substring(0, l_semi).trim();
                    if (l_params.startsWith("q="))
                    {
                        try
                        {
                            l_q = Float.parseFloat(l_params.substring(2).trim());
                        }
                        catch (NumberFormatException l_nfe)
                        {
                            // An unreadable q value counts as 0, which drops the item at the check
                            // below.
                            l_q = 0.0f;
                        }
                    }
                }
                if (l_part.length() == 0 || l_part.equals("*") || l_q <= 0.0f)
                    continue;
                // The order number counts only kept items and breaks ties between equal qualities.
                l_entries.add(new Object[] {l_part.replace('-', '_'), Float.valueOf(l_q), Integer.valueOf(l_order++)});
            }
        }
        Collections.sort(l_entries, (a, b) -> {
            Object[] l_a = (Object[]) a;
            Object[] l_b = (Object[]) b;
            // Sorts by quality descending, then by header order: "en-US,en;q=0.8,fr" gives en_US
            // (1.0, 0), en (0.8, 1) and fr (1.0, 2), and is served as en_US, fr, en.
            int l_c = ((Float) l_b[1]).compareTo((Float) l_a[1]);
            return l_c != 0 ? l_c : ((Integer) l_a[2]).compareTo((Integer) l_b[2]);
        });
        m_languages = new ArrayList();
        for (int i = 0; i < l_entries.size(); i++)
            m_languages.add(((Object[]) l_entries.get(i))[0]);
        // The iterator runs over a private list, so calling remove throws.
        m_iterator = m_languages.iterator();
    }

    public boolean hasNext()
    {
        return m_iterator.hasNext();
    }

    public Object next()
    {
        return m_iterator.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    private final List m_languages;
    private final Iterator m_iterator;
}
