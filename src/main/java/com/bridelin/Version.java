package com.bridelin;

public class Version
{
    public static String getReleaseVersion()
    {
        // Joins the first three elements with dots, so the values below give "4.2.33".
        return new StringBuffer().append(m_v1).append(".").append(m_v2).append(".").append(m_v3).toString();
    }
    public static String getPatchVersion()
    {
        return new StringBuffer().append(getReleaseVersion()).append(".").append(m_v4).toString();
    }
    public static int getV1()
    {
        return m_v1;
    }
    public static int getV2()
    {
        return m_v2;
    }
    public static int getV3()
    {
        return m_v3;
    }
    public static int getV4()
    {
        return m_v4;
    }
    //bridelin release version element 1
    private static int m_v1=4;
    //bridelin release version element 2
    private static int m_v2=2;
    //bridelin release version element 3/build number
    private static int m_v3=33;
    //bridelin release version element 4/patch number (this shows loaded patches/hotfixes)
    private static int m_v4=15;
}
