/*
 * Declares the messaging operations an application uses: choosing the queue server, registering
 * message types, sending typed payloads, and fetching replies or web information as raw bytes.
 */
package velvidex.message;

import com.ibm.mq.MQException;

import java.io.IOException;

public interface IMessage
{
    public void setCommSer(String host_,int port_);
    public void regMsgType(int msgid,String description) throws IOException,MQException;
    public void regMsgType(String host_,int port_,int msgid,String description) throws IOException,MQException;
    public boolean sendMsg(byte b[],int msgtype,String keyword) throws MQException,IOException;
    public byte[] getMsg(int msgtype) throws MQException,IOException;
    public byte[] getWebInfo() throws MQException,IOException;
}
