/*
 * Implements IMessage over IBM MQ client connections, building XML commands with dom4j and binary
 * frames with ByteBuffer. The host and port set by setCommSer or the four-argument regMsgType are
 * shared by every other method. Those methods return early, sending nothing or giving false or
 * null, until a non-empty host is stored. Each send or receive writes the static MQEnvironment
 * settings and then opens its own queue manager connection, named from host and port. Registration
 * and web-info commands go to the LManager queue, application messages go to LApplication, and
 * replies are read from queues named L plus a type number.
 */
package velvidex.message;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Title:        messagehandler
 * Description:  Provide some message operations interface to Application
 */

public class MessageImpl implements IMessage
{
  /**
   * Set only through setCommSer or the four-argument regMsgType. A null or empty host makes
   * sendMsg, getMsg, getWebInfo and the two-argument regMsgType return early.
   */
  private String host;
  /**
   * Defaults to 0, which passes the port<0 checks, and forms part of the queue manager name.
   */
  private int port;

  public MessageImpl(){}

  /**
   * Stores the server without validation; each operation checks it later, so a bad value shows up
   * only when a send or get is attempted.
   */
  public void setCommSer(String host_,int port_)
  {
      host=host_;
      port=port_;
  }
/*
in:
* msgid:the message type id
* description:the description the message type
*/
  public void regMsgType(int msgid,String description) throws IOException,MQException
  {
      // Invalid settings or a negative id return silently, so the caller cannot tell that the
      // registration was skipped.
      if(host==null || host.length()<1 || port<0 || msgid<0)
          return;

      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement( "command" );

      Element temp=root.addElement("cmntype");
      temp.setText("regmsgtype");

      temp=root.addElement("msgid");
      temp.setText(String.valueOf(msgid));

      temp=root.addElement("description");
      temp.setText(description);

      // The document is pretty-printed as UTF-8 into memory; closing the writer flushes it, so
      // toByteArray must come after close or the bytes may be incomplete.
      ByteArrayOutputStream baos=new ByteArrayOutputStream(8192);
      Writer wr=new OutputStreamWriter(baos,"UTF-8");
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(wr,format);
      writer.write( doc );
      writer.close();

      // Registration requests go to the LManager queue, and no reply is read.
      sendMsgToQueue(baos.toByteArray(),"LManager");
    }

/*
in:
* host_,port_:host and port for mq service
* msgid:the message type id
* description:the description the message type
*/
  public void regMsgType(String host_,int port_,int msgid,String description) throws IOException,MQException
  {

      // Arguments are checked before being stored, so a rejected call leaves the earlier host and
      // port in place.
      if(host_==null || host_.length()<1 || port_<0 || msgid<0)
          return;

      // Kept for later calls, so this overload also serves as setCommSer.
      host=host_;
      port=port_;
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement( "command" );

      Element temp=root.addElement("cmntype");
      temp.setText("regmsgtype");

      temp=root.addElement("msgid");
      temp.setText(String.valueOf(msgid));

      temp=root.addElement("description");
      temp.setText(description);

      ByteArrayOutputStream baos=new ByteArrayOutputStream(8192);
      Writer wr=new OutputStreamWriter(baos,"UTF-8");
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(wr,format);
      writer.write( doc );
      writer.close();

      sendMsgToQueue(baos.toByteArray(),"LManager");
    }

/*
inputs:
*msg:message needed to send
*msgtype:message type
*keywords:the target keywords written ahead of the message type
*return:true if the message was sent, false if the arguments are invalid or too long
*/
  public boolean sendMsg(byte msg[],int msgtype,String keywords) throws MQException,IOException
  {

      if(host==null || host.length()<1 || port<0 || msgtype<0)
          return false;

      // The limit counts only keyword and payload bytes, and the 8 header bytes are added on top:
      // 4,194,000 bytes of content yield a 4,194,008-byte frame. getBytes uses the platform
      // default charset here and below, so the length prefix matches the bytes written.
      if(msg.length+keywords.getBytes().length>4194000)
         return false;

      // Layout is a 4-byte keyword length, the keyword bytes, a 4-byte msgtype, then msg. Example: 3
      // keyword bytes and 10 msg bytes give a 21-byte array.
      ByteBuffer bb=ByteBuffer.allocate(msg.length+keywords.getBytes().length+8);
      bb.putInt(keywords.getBytes().length);
      bb.put(keywords.getBytes());
      bb.putInt(msgtype);
      bb.put(msg);
      // bb.array() is exactly the frame, because the buffer was allocated to the precise size and
      // completely filled.
      sendMsgToQueue(bb.array(),"LApplication");
      return true;
   }

  public byte[] getMsg(int msgtype) throws MQException,IOException
  {

      if(host==null || host.length()<1 || port<0 || msgtype<0)
          return null;

      int strLen=0;
      byte strData[]=null;
      // MQEnvironment fields are static, so these settings apply to every MQ connection made in
      // the process afterwards and must be set before the queue manager is constructed.
      MQEnvironment.hostname=host;
      MQEnvironment.channel="JAVA.CHANNEL";
      MQEnvironment.port=port;
      MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY,MQC.TRANSPORT_MQSERIES);
      MQEnvironment.CCSID=1313;
      // The queue manager name comes from host and port; for example, host alpha and port 1414
      // give MQalpha.1414.
      MQQueueManager qMgr=new MQQueueManager("MQ"+host+"."+port);
      int openOptions=MQC.MQOO_INPUT_AS_Q_DEF|MQC.MQOO_INQUIRE|MQC.MQOO_FAIL_IF_QUIESCING;
      // Each message type has its own input queue, so msgtype 7 reads from L7.
      MQQueue qInputQ=qMgr.accessQueue("L"+String.valueOf(msgtype),openOptions);
      MQMessage retrievedMessage=new MQMessage();
      retrievedMessage.messageId=MQC.MQMI_NONE;
      retrievedMessage.correlationId=MQC.MQCI_NONE;
      retrievedMessage.encoding=MQC.MQENC_NATIVE;
      retrievedMessage.characterSet=0;
      MQGetMessageOptions gmo=new MQGetMessageOptions();
      // Waits up to 500 ms; if nothing arrives, get throws MQException after the queue and
      // connection are closed.
      gmo.options=MQC.MQGMO_WAIT|MQC.MQGMO_ACCEPT_TRUNCATED_MSG;
      gmo.waitInterval=500;
      retrievedMessage.messageId=MQC.MQMI_NONE;
      retrievedMessage.correlationId=MQC.MQCI_NONE;
      retrievedMessage.encoding=MQC.MQENC_NATIVE;
      retrievedMessage.characterSet=0;
      try
      {
          qInputQ.get(retrievedMessage,gmo);
          // The whole message body is copied into a new array of the reported length.
          strLen=retrievedMessage.getMessageLength();
          strData=new byte[strLen];
          retrievedMessage.readFully(strData,0,strLen);
      }
      finally
      {
          qInputQ.close();
          qMgr.disconnect();
      }
      return strData;
   }

   /**
    * Used by both regMsgType overloads and by sendMsg: it opens a fresh connection, puts b as one
    * message on qname with default put options, then closes the queue and disconnects.
    */
   private void sendMsgToQueue(byte b[],String qname) throws MQException,IOException
   {
     MQEnvironment.hostname=host;
     MQEnvironment.channel="JAVA.CHANNEL";
     MQEnvironment.port=port;
     MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY,MQC.TRANSPORT_MQSERIES);
     MQEnvironment.CCSID=1381;
     MQQueueManager qMgr=new MQQueueManager("MQ"+host+"."+port);
     int openOptions=MQC.MQOO_OUTPUT|MQC.MQOO_FAIL_IF_QUIESCING;
     MQQueue qRequestQ=qMgr.accessQueue(qname,openOptions);
     MQMessage mqmsg=new MQMessage();
     mqmsg.characterSet=1381;
     mqmsg.write(b,0,b.length);
     MQPutMessageOptions pmo=new MQPutMessageOptions();
     qRequestQ.put(mqmsg,pmo);
     qRequestQ.close();
     qMgr.disconnect();
   }

   /**
    * Sends a getwebinfo command to LManager and waits for the answer on queue L0. It returns the
    * first message found there, whoever sent it, or null if the queue stays empty through all
    * polls.
    */
   public byte[] getWebInfo() throws MQException,IOException
   {
       if(host==null || host.length()<1 || port<0)
           return null;
       
      int strLen=0;
      byte strData[]=null;
      MQEnvironment.hostname=host;
      MQEnvironment.channel="JAVA.CHANNEL";
      MQEnvironment.port=port;
      MQEnvironment.properties.put(MQC.TRANSPORT_PROPERTY,MQC.TRANSPORT_MQSERIES);
      MQEnvironment.CCSID=1313;
      // One connection serves both the request and the reply read, and it is released in the
      // finally block below.
      MQQueueManager qMgr=new MQQueueManager("MQ"+host+"."+port);
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement( "command" );

      Element temp=root.addElement("cmntype");
      temp.setText("getwebinfo");

      ByteArrayOutputStream baos=new ByteArrayOutputStream(8192);
      Writer wr=new OutputStreamWriter(baos,"UTF-8");
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter writer = new XMLWriter(wr,format);
      writer.write( doc );
      writer.close();

      //send getwebinfo cmd
      int openOptions=MQC.MQOO_OUTPUT|MQC.MQOO_FAIL_IF_QUIESCING;
      MQQueue qRequestQ=qMgr.accessQueue("LManager",openOptions);
      MQMessage mqmsg=new MQMessage();
      mqmsg.characterSet=1381;
      byte reout[]=baos.toByteArray();
      mqmsg.write(reout,0,reout.length);
      MQPutMessageOptions pmo=new MQPutMessageOptions();
      qRequestQ.put(mqmsg,pmo);
      // Only the output queue is closed here; the connection stays open for reading the reply.
      qRequestQ.close();

      //get webinfo
      openOptions=MQC.MQOO_INPUT_AS_Q_DEF|MQC.MQOO_INQUIRE|MQC.MQOO_FAIL_IF_QUIESCING;
      // INQUIRE is among the open options so that getCurrentDepth can be called on this queue
      // inside the loop.
      MQQueue qInputQ=qMgr.accessQueue("L0",openOptions);
      MQMessage retrievedMessage=new MQMessage();
      retrievedMessage.messageId=MQC.MQMI_NONE;
      retrievedMessage.correlationId=MQC.MQCI_NONE;
      retrievedMessage.encoding=MQC.MQENC_NATIVE;
      retrievedMessage.characterSet=0;
      MQGetMessageOptions gmo=new MQGetMessageOptions();
      gmo.options=MQC.MQGMO_WAIT|MQC.MQGMO_ACCEPT_TRUNCATED_MSG;
      gmo.waitInterval=500;
      retrievedMessage.messageId=MQC.MQMI_NONE;
      retrievedMessage.correlationId=MQC.MQCI_NONE;
      retrievedMessage.encoding=MQC.MQENC_NATIVE;
      retrievedMessage.characterSet=0;
      
      //try get webinfo for 5 times
      int time=5;
      // Polls the queue depth up to five times, 500 ms apart, so about 2.5 s pass before null is
      // returned with no reply; an interrupt stops the polling at once and stays set.
      try
      {
          while(time>0) 
          {
              if(qInputQ.getCurrentDepth()<1)
              {
                  try
                  {
                      Thread.sleep(500);
                  }
                  catch(InterruptedException e)
                  {
                      Thread.currentThread().interrupt();
                      break;
                  }
                  // Only empty polls use up an attempt; a message that is found ends the loop at
                  // once.
                  time--;
                  continue;
              }
              else{
              // Depth was at least 1, so the 500 ms wait normally returns at once; if another
              // reader took the message first, get throws MQException after the wait.
              qInputQ.get(retrievedMessage,gmo);
              strLen=retrievedMessage.getMessageLength();
              strData=new byte[strLen];
              retrievedMessage.readFully(strData,0,strLen);
              break;
              }
          }
      }
      finally
      {
          //release message queue
          qInputQ.close();
          qMgr.disconnect();
      }
      return strData;
   }
}
