package com.bridelin.storageServer.admin.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.InternalAdminUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Exception when there is an error on the admin input
 */
public class AdminInputException
	extends ContextException
{
	private String m_messageCode;
	//if an array of formatting strings is used, it should be saved here
	private String[] m_formattingStrings;
	private static final String MESSAGE_BUNDLE_LOCATION = "com.bridelin.storageServer.messages";

	/**
	 * Leaves the message code and formatting strings null, so getMessage then translates a null
	 * code.
	 */
	public AdminInputException(Context context){ super(context); }

	/**
	 * The given string is used both as the exception message and as the message code.
	 */
	public AdminInputException(String messageCode, Context context)
	{
		super(messageCode, context);
		m_messageCode = messageCode;
	}


	/**
	 * Construct an AdminInputException with a localized error message translated from a string resource.
	 *
	 * @param traceMessage Trace message to log with exception
	 * @param messageCode String resource to translate with message
	 * @param context request's context
	 */
	public AdminInputException(
		String traceMessage,
		String messageCode,
		Context context
		)
 	{
		this(traceMessage,messageCode,null,null,context);
	}

	/**
	 * Construct an AdminInputException with a localized error message translated from a string resource.
	 *
	 * @param traceMessage Trace message to log with exception
	 * @param messageCode String resource to translate with message
	 * @param formattingStrings Values used to format the translated message
	 * @param context request's context
	 */
	public AdminInputException(
		String traceMessage,
		String messageCode,
		String[] formattingStrings,
		Context context
		)
 	{
		this(traceMessage,messageCode,formattingStrings,null,context);
	}


	/**
	 * Construct an AdminInputException with a localized error message translated from a string resource.
	 *
	 * @param traceMessage Trace message to log with exception
	 * @param messageCode String resource to translate with message
	 * @param e Exception that needs to be logged with this exception.
	 * @param context request's context
	 */
	public AdminInputException(
		String traceMessage,
		String messageCode,
		Exception e,
		Context context
		)
 	{
		this(traceMessage,messageCode,null,e,context);
	}

	/**
	 * Construct an AdminInputException with a localized error message translated from a string resource.
	 *
	 * @param traceMessage Trace message to log with exception
	 * @param messageCode String resource to translate with message
	 * @param formattingStrings Values used to format the translated message
	 * @param e Exception that needs to be logged with this exception.
	 * @param context request's context
	 */
	public AdminInputException(
		String traceMessage,
		String messageCode,
		String[] formattingStrings,
		Exception e,
		Context context
		)
 	{
		// The stored message is translated with the JVM's user.language property rather than a
		// request's locale; getMessage(req) translates again for the client. The trace message
		// comes first, separated by one space.
		super(traceMessage+" "+InternalAdminUtil.translateAdminString(System.getProperty("user.language"),messageCode,formattingStrings),context);
		m_messageCode = messageCode;
		m_formattingStrings = formattingStrings;

 		// A null cause is allowed and leaves the cause unset.
 		if(e!=null)
 		{
 			// Carries over the cause's logged flag so this exception reports the same logging
 			// state.
 			if(e instanceof BridelinException)
 				setLogged(((BridelinException)e).getLogged());
 			m_exception = e;
 		}
	}

	/**
	 * Uses the first two values joined by a space as both the trace message and the message code;
	 * the third value is not used.
	 */
	public AdminInputException(String p_fullParamName, String p_translatedParamName, String p_requestParamVal, Context p_context)
	{
		this(p_fullParamName + " " + p_translatedParamName, p_fullParamName + " " + p_translatedParamName, p_context);
	}


	/**
	 * Always returns null
	 */
	public String getParameterName()
	{
		return null;
	}


	/**
	 * Returns a message which can be displayed to the client, translated for the given request.
	 *
	 * @param req The client request.
	 */
	public String getMessage (HttpServletRequest req)
	{
		// Constructors that take no formatting strings leave this null, so the unformatted
		// translation is used.
		if (m_formattingStrings==null)
			return (InternalAdminUtil.translateAdminString(req,m_messageCode));
		else
			return (InternalAdminUtil.translateAdminString(req,m_messageCode,m_formattingStrings));
	}

}
