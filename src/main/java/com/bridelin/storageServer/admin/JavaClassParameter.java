package com.bridelin.storageServer.admin;

/**
 * A parameter naming a Java class that must be a subtype of a given base class. An empty value
 * is accepted (no class configured).
 */
public class JavaClassParameter extends ParameterImpl
{
	private String m_baseClassName;

	public JavaClassParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, String p_baseClassName)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal);
		m_baseClassName = p_baseClassName;
	}

	protected String checkValid(String p_value)
	{
		if (p_value == null)
			return "PARAM_MUST_BE_JAVA_CLASS_FORMAT";
		if (p_value.trim().length() == 0)
			return null;
		try {
			// loaded without initialising, so a check runs no static code of the class
			ClassLoader l_loader = JavaClassParameter.class.getClassLoader();
			Class l_class = Class.forName(p_value.trim(), false, l_loader);
			if (m_baseClassName != null && m_baseClassName.length() > 0
					&& !Class.forName(m_baseClassName, false, l_loader).isAssignableFrom(l_class))
				return "PARAM_MUST_BE_JAVA_CLASS_FORMAT";
			return null;
		}
		catch (ClassNotFoundException l_cnfe) {
			return "PARAM_MUST_BE_JAVA_CLASS_FORMAT";
		}
		catch (LinkageError l_le) {
			return "PARAM_MUST_BE_JAVA_CLASS_FORMAT";
		}
	}
}
