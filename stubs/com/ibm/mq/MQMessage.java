// Stand-in for IBM MQ's com.ibm.mq.MQMessage: a byte buffer that is written to before a put and
// read from after a get. Used by the tests and the example only.
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class MQMessage
{
    public byte[] messageId=new byte[24];
    public byte[] correlationId=new byte[24];
    public int encoding=MQC.MQENC_NATIVE;
    public int characterSet;
    byte[] data=new byte[0];
    int cursor;

    /**
     * Always appends at the end; the real MQMessage writes at the cursor, overwriting.
     */
    public void write(byte[] b,int off,int len) throws IOException
    {
        byte[] grown=Arrays.copyOf(data,data.length+len);
        System.arraycopy(b,off,grown,data.length,len);
        data=grown;
    }

    public int getMessageLength() throws IOException
    {
        return data.length;
    }

    public void readFully(byte[] b,int off,int len) throws IOException
    {
        if(cursor+len>data.length)
            throw new EOFException();
        System.arraycopy(data,cursor,b,off,len);
        cursor+=len;
    }
}
