// Stand-in for IBM MQ's com.ibm.mq.MQEnvironment: the static connection settings MessageImpl sets.
// The in-memory stand-in needs no connection, so they are only kept. Tests and example only.
package com.ibm.mq;

import java.util.Hashtable;

public class MQEnvironment
{
    public static String hostname;
    public static String channel;
    public static int port;
    public static int CCSID;
    public static Hashtable<Object,Object> properties=new Hashtable<Object,Object>();
}
