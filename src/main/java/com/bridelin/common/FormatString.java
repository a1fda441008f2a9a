/*
 * Expands C-style percent specifications in a format string, producing output only for %s with
 * width, precision and left alignment and for the %% literal. The format is scanned one character
 * at a time; each percent sign starts a parse of flags, width, precision and length modifier, then
 * the type character selects the output. Arguments are taken from the array in order. Padding
 * comes from a table of space strings, built up in pieces for widths beyond the table.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

public class FormatString
{
	/**
	* Formatting is based on the standard C format strings<br>
	*
	* <p>The general format for a format parmeter is
	*<br><code>%</code> [flags]* [width] [.precision] [length modifier] type.
	*</p>
	*<p><b>Flags</b>
	*<br><code>-</code> Left align the field. By default, fields are right aligned. 
	*<br><code>space</code>, <code>#</code>, <code>+</code> and <code>0</code> are accepted and ignored.
	*</p>
	*<p><b>Width</b>
	*<br>Minimum size of the field; shorter values are padded with spaces.
	*</p>
	*<p><b>Precision</b>
	*<br>Maximum number of characters taken from a string argument.
	*</p>
	*<p><b>Length Modifier</b>
	*<br><code>h</code>, <code>l</code> and <code>L</code> are accepted and ignored.
	*</p>
	*<p><b>Type</b>
	*<br><code>%</code> (a literal)
	*<br><code>s</code> String
	*<br>The other C types (<code>c d i u e E f g G o x X n p</code>) throw an IllegalStateException.
	*</p>
	*/
	public static String format(String p_fmt, String p_arg)
	{
		// Wraps the single string in a one-element array for the general form.
		return format(p_fmt, new Object[]{p_arg});
	}
	/**
	* @see FormatString
	*/
	public static String format(String p_fmt, Object[] p_args)
	{
		char[] l_fmt = p_fmt.toCharArray();
		StringBuffer l_out = new StringBuffer();
		// Arguments are consumed in order, one per %s; extra ones are ignored, and too few cause
		// an array index failure.
		int l_argIndex = 0;
		// The format must not end inside a specification, since the parsing steps index l_fmt
		// without a length check.
		for (int i = 0; i < l_fmt.length; i++)
		{
			if (l_fmt[i] == '%')
			{
				String l_arg = "";
				String l_leftpadding = "";
				String l_rightpadding = "";
				boolean left_adjustment = false;
				boolean always_display_sign = false;
				boolean prefix_with_space = false;
				boolean leading_zeros = false;
				boolean alternate_form = false;
				boolean done_parsing_flags = false;
				// The increment comes first, so the first character checked is the one after the
				// percent sign, and the loop ends with i on the first non-flag character.
				for (; !done_parsing_flags;)
				{
					i += 1;
					switch (l_fmt[i])
					{
						case '-' : 
							left_adjustment = true; 
							break;
						case '+' : 
							always_display_sign = true; 
							break;
						case ' ' : 
							prefix_with_space = true; 
							break;
						// A '0' is taken as a flag, so width digits can only begin with 1 to 9; in
						// %05s the 0 is a flag and the width is 5.
						case '0' : 
							leading_zeros = true; 
							break;
						case '#' : 
							alternate_form = true; 
							break;
						default : done_parsing_flags = true;
					}
				}
				int width = 0;
				// Digits build the width in base 10, so %-12s gives 12, and the loop leaves i on
				// the next character.
				for (; (l_fmt[i] >= '0' && l_fmt[i] <= '9'); i++)
				{
					width *= 10;
					width += (l_fmt[i] - '0');
				}
				
				int precision;
				// With no '.', precision is Integer.MAX_VALUE and strings are never cut; a '.'
				// with no digits gives precision 0, so %.s outputs an empty string.
				if (l_fmt[i] != '.')
					precision = Integer.MAX_VALUE;
				else
				{
					i++;
					precision = 0;
					for (; (l_fmt[i] >= '0' && l_fmt[i] <= '9'); i++)
					{
						precision *= 10;
						precision += (l_fmt[i] - '0');
					}
				}
				
				char length_modifier;
				// The modifier is read and skipped without changing the output.
				if (l_fmt[i] == 'h' || l_fmt[i] == 'l' || l_fmt[i] == 'L')
				{
					length_modifier = l_fmt[i];
					i++;
				}

				// A type character with no case leaves l_arg empty, so the whole specification
				// produces no output.
				switch (l_fmt[i])
				{
					// %% appends a percent sign and consumes no argument; the empty padding and
					// argument strings appended below add nothing.
					case '%' : 
						l_out.append("%"); 
						break;
					case 'c' : 
						throw new IllegalStateException("FormatString"); 
					case 'd' : 
					case 'i' : 
						throw new IllegalStateException("FormatString"); 
					case 'u' : 
						throw new IllegalStateException("FormatString"); 
					case 'e' : 
					case 'E' : 
						throw new IllegalStateException("FormatString"); 
					case 'f' : 
						throw new IllegalStateException("FormatString"); 
					case 'g' : 
					case 'G' : 
						throw new IllegalStateException("FormatString"); 
					case 'o' : 
						throw new IllegalStateException("FormatString"); 
					case 'x' : 
					case 'X' : 
						throw new IllegalStateException("FormatString"); 
					case 's' : 
						// The argument must be a String, since other types fail the cast and a
						// null fails at length().
						l_arg = (String)p_args[l_argIndex++];
						// Precision truncates first and width pads afterwards; for example %-6.2s
						// on "abcd" gives "ab" then four spaces, and %6.2s gives four spaces then
						// "ab".
						if (l_arg.length() > precision)
							l_arg = l_arg.substring(0, precision);
						if (l_arg.length() < width)
						{
							if (left_adjustment)
							{
								l_rightpadding = getSpaces(width - l_arg.length());
							}
							else
							{
								l_leftpadding = getSpaces(width - l_arg.length());
							}
						}
						break;
					case 'n' : 
						throw new IllegalStateException("FormatString"); 
					case 'p' : 
						throw new IllegalStateException("FormatString"); 
				}
				l_out.append(l_leftpadding);
				l_out.append(l_arg);
				l_out.append(l_rightpadding);
			}
			else
			{
				l_out.append(l_fmt[i]);
			}
		}
		return l_out.toString();
	}
	
	
	/**
	 * Returns p_howMany spaces. Small counts come straight from the table; larger ones append the
	 * longest entry of 66 spaces while the remainder is still too big, then the remainder's entry,
	 * so 100 gives 66 plus 34.
	 */
	private static String getSpaces(int p_howMany)
	{
		if (p_howMany < m_spaces.length)
			return m_spaces[p_howMany];
		else
		{
			StringBuffer l_spaces = new StringBuffer(p_howMany);
			for (; p_howMany >= m_spaces.length; p_howMany -= (m_spaces.length - 1))
				l_spaces.append(m_spaces[m_spaces.length - 1]);
			l_spaces.append(m_spaces[p_howMany]);
			return l_spaces.toString();
		}
	}

	/**
	 * Entry i holds i spaces, for i from 0 to 66.
	 */
	private static String[] m_spaces = new String[] {
			"", 
			" ", 
			"  ", 
			"   ", 
			"    ", 
			"     ", 
			"      ", 
			"       ", 
			"        ", 
			"         ", 
			"          ", 
			"           ", 
			"            ", 
			"             ", 
			"              ", 
			"               ", 
			"                ", 
			"                 ", 
			"                  ", 
			"                   ", 
			"                    ", 
			"                     ", 
			"                      ", 
			"                       ", 
			"                        ", 
			"                         ", 
			"                          ", 
			"                           ", 
			"                            ", 
			"                             ", 
			"                              ", 
			"                               ", 
			"                                ", 
			"                                 ", 
			"                                  ", 
			"                                   ", 
			"                                    ", 
			"                                     ", 
			"                                      ", 
			"                                       ", 
			"                                        ", 
			"                                         ", 
			"                                          ", 
			"                                           ", 
			"                                            ", 
			"                                             ", 
			"                                              ", 
			"                                               ", 
			"                                                ", 
			"                                                 ", 
			"                                                  ", 
			"                                                   ", 
			"                                                    ", 
			"                                                     ", 
			"                                                      ", 
			"                                                       ", 
			"                                                        ", 
			"                                                         ", 
			"                                                          ", 
			"                                                           ", 
			"                                                            ", 
			"                                                             ", 
			"                                                              ", 
			"                                                               ", 
			"                                                                ", 
			"                                                                 ", 
			"                                                                  "
			}; 
	
	/**
	 * Registers the class header string with ClassVersionCache when the class is loaded.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/FormatString.java,v 42.0 2003/12/05 01:58:13 devuser2 Exp $");
}
