/*
 * Turns outgoing messages into length-prefixed binary blocks and then performs one HTTP exchange
 * per run, handing the outcome back to the main screen listener. sendMessage writes an optional
 * session-opening block (type 1) followed by a message block (type 2) and queues the bytes under a
 * contact key. run must have params set beforehand (path, body bytes, contact key); it sends
 * credential headers while sessionPending is set and the session header otherwise. sessionPending,
 * sessionTime and sessionId are shared by both methods, and a session id read from a response
 * clears sessionPending for later requests.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import app.messaging.MainScreen;
import ui.FormCanvas;

public final class CommandDispatcher implements Runnable{
	/**
	 * jpgSupport starts true and only becomes false when loading the bundled JPEG resource throws
	 * IOException; it chooses the image format advertised in the session block.
	 */
	public CommandDispatcher(MainScreen _WM){
		this.listener=_WM;
		jpgSupport=true;
		// probe whether the device can decode JPEG images
		try{
			Image.createImage("/big/jpg.jpg");
		}catch(IOException ex) {
            jpgSupport=false;
	   }
	}
	
	public void sendMessage(String toId, Vector ppmExtra, byte msgId, String contactKey){
		try{
			// a new session is requested when one is pending or the last one is 15 minutes old
			if(sessionPending || (System.currentTimeMillis()-sessionTime>=1000l*60l*15l)){
				sessionPending=true;
				sessionTime=System.currentTimeMillis();
			}
			// When forceSend is on and the current user differs from savedUser, a new session is
			// forced and savedUser is updated, so this fires once per user change; run later sends
			// savedUser in the identity header.
			if(MainScreen.settings.currentUser != null && !MainScreen.settings.currentUser.equals(MainScreen.settings.savedUser) && MainScreen.settings.forceSend){
				sessionPending=true;
				sessionTime=System.currentTimeMillis();
				MainScreen.settings.savedUser=MainScreen.settings.currentUser;
			}
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			int inlen=0;
			if(sessionPending){
				String clientName="j2meV0.1";
				String imgOut="png";
				if(jpgSupport){
					imgOut="jpg";
				}
				String sounds="amr;midi;wav";
				// inlen counts the bytes written after the length int, e.g. "j2meV0.1" (8 bytes),
				// "jpg" and "amr;midi;wav" with an empty profile give 24+5+14+10 = 53.
				inlen+=1+2+2+clientName.getBytes("UTF-8").length+2+2+2+2+1+1+1;
				inlen+=2+imgOut.getBytes("UTF-8").length;
				inlen+=2+sounds.getBytes("UTF-8").length;
				inlen+=8+2;
				if(MainScreen.settings.profileName==null){
					inlen+=("".getBytes()).length;
				}else{
					inlen+=MainScreen.settings.profileName.getBytes("UTF-8").length;
				}
				// Each block is a type short, then an int length, then the body.
				dos.writeShort(1);
				dos.writeInt(inlen);
				dos.writeByte(0x01);
				dos.writeShort(6);
				dos.writeUTF(clientName);
				dos.writeShort(MainScreen.settings.segments[0]);
				dos.writeShort(MainScreen.settings.segments[1]);
				dos.writeShort(MainScreen.settings.segments[2]);
				dos.writeShort(MainScreen.settings.segments[3]);
				dos.writeByte(MainScreen.settings.segments[4]);
				dos.writeByte(MainScreen.settings.segments[5]);
				dos.writeByte(0xff);
				dos.writeUTF(imgOut);
				dos.writeUTF(sounds);
				dos.writeByte(0);
				dos.writeByte(0);
				dos.writeByte(0);
				dos.writeByte(0);
				dos.writeByte(1);
				dos.writeByte(1);
				dos.writeByte(1);
				dos.writeByte(1);
				dos.writeUTF(MainScreen.settings.profileName==null?"":MainScreen.settings.profileName);
			}
			// The message block is always written, so when a session is pending one buffer carries
			// both blocks.
			dos.writeShort(2);
			int inlen2;
			if(ppmExtra!=null){
				int len=0;
				for(int i=0;i<ppmExtra.size();i++){
					len+=((String[])ppmExtra.elementAt(i))[0].getBytes("UTF-8").length+2;
					len+=((String[])ppmExtra.elementAt(i))[1].getBytes("UTF-8").length+2;
					len+=1;
				}
				// Same length rule as above, e.g. toId "abc" with no extras gives 1+4+1+1+1+3+2 =
				// 13. Each extra adds key and value with their UTF prefixes plus a separator byte.
				inlen2=1+4+1+1+1+toId.getBytes("UTF-8").length+2+len;
				dos.writeInt(inlen2);
				dos.writeByte(msgId);
				dos.writeUTF(toId);
				dos.writeInt(1000);
				dos.writeByte(0);
				dos.writeByte(0);
				dos.writeByte(ppmExtra.size());
				// Each extra is a String[] whose element 0 is written, then a zero byte, then
				// element 1.
				for(int i=0;i<ppmExtra.size();i++){
					dos.writeUTF(((String[])ppmExtra.elementAt(i))[0]);
					dos.writeByte(0);
					dos.writeUTF(((String[])ppmExtra.elementAt(i))[1]);
				}
			}
			else{
				inlen2=1+4+1+1+1+toId.getBytes("UTF-8").length+2;
				dos.writeInt(inlen2);
				dos.writeByte(msgId);
				dos.writeUTF(toId);
				dos.writeInt(1000);
				dos.writeByte(0);
				dos.writeByte(0);
				dos.writeByte(0);
			}
			// Nothing is sent here; the packet is queued under contactKey. Any exception is
			// printed and the packet is dropped.
			MainScreen.app.enqueueData(contactKey, baos);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Expects params to be {path, body bytes, contact key}. The result goes to the listener as
	 * command 6 with {body, declared length, key}, or as command 7 with {error text, key}.
	 */
	public void run(){
		
		String domain=MainScreen.settings.zwpServer;
		byte[] outBytes=(byte[])params[1];
		String path=(String)params[0];
		int len=0;
		String contactKey=(String)params[2];
		FormCanvas baseXForm=MainScreen.findForm(contactKey);
		String error=Strings.errorMessage;
		// With the proxy enabled, the request goes to a fixed host and the real domain travels in
		// X-Online-Host.
		String URL=MainScreen.settings.proxyEnabled==true?"http://10.0.0.172:80"+path:"http://"+domain+path;
		HttpConnection c = null;
		DataOutputStream tmpOutOS=null;
		DataInputStream is = null;
		ByteArrayOutputStream buf=null;
		try {
			lastActivity=System.currentTimeMillis();
			// A visible form for this contact counts as a cancel; error is cleared so command 7
			// carries an empty message.
			if(baseXForm.visible==true){
				error="";
				throw new Exception("error:user cancel");
			}
			c = (HttpConnection) Connector.open(URL,Connector.READ_WRITE,true);
			c.setRequestMethod(outBytes!=null?HttpConnection.POST:HttpConnection.GET);
			c.setRequestProperty("X-Online-Host",domain);
			if(MainScreen.settings.forceSend){
				c.setRequestProperty("ZWP_IM_LOGIN","true");
			}
			if(MainScreen.settings.puid!=null){
				c.setRequestProperty("ZWP_IM_PUID",MainScreen.settings.puid);
			}
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Content-Length", ""+outBytes.length);
			// Credential, operator, identity, version and user-agent headers are sent only while a
			// session is pending; otherwise the stored session id identifies the client.
			if(sessionPending){
				if(MainScreen.settings.operator!=null && MainScreen.settings.operator.length()>0){
					c.setRequestProperty("ZWP_IM_OPERATOR",MainScreen.settings.operator);
				}
				if(MainScreen.settings.accountName==null || MainScreen.settings.accountName.length()==0){
					
				}else
				if(MainScreen.settings.picaPass==null || MainScreen.settings.picaPass.length()==0){
					c.setRequestProperty("Pica-Auth",MainScreen.settings.accountName+"/123");
				}
				else{
					c.setRequestProperty("Pica-Auth",MainScreen.settings.accountName+"/"+MainScreen.settings.picaPass);
					
				}
				if(MainScreen.settings.savedUser!=null){
					c.setRequestProperty("ZWP_IM_ID",MainScreen.settings.savedUser+"/"+MainScreen.settings.idSuffix);
				}else
				if(MainScreen.settings.idFallback!=null){
					c.setRequestProperty("ZWP_IM_ID",MainScreen.settings.idFallback+"/123");
				}
				c.setRequestProperty("ZWP_IM_VERSION",AppConstants.clientVersion);
				if(MainScreen.settings.userAgent!=null){
					c.setRequestProperty("ZWP_IM_UA",MainScreen.settings.userAgent);
				}else{
					try{
						String pl=System.getProperty("microedition.platform");
						if(pl!=null && !pl.equals("")){
							c.setRequestProperty("ZWP_IM_UA",pl);
						}
					}catch(Exception ex2){
						ex2.printStackTrace();
					}
				}
				
			}else{
	   		   c.setRequestProperty("Pica-Session",sessionId);
	   	   }
						
			tmpOutOS=c.openDataOutputStream();
			tmpOutOS.write(outBytes);
			try{
				lastActivity=System.currentTimeMillis();
				if(baseXForm.visible==true){
					error="";
					throw new Exception("error:user cancel");
				}
				// Responses 480 and 205 set sessionPending so the next request reopens the
				// session, and they report the busy message instead of the generic one.
				int response = c.getResponseCode();
				if(response==200){
					
				}
				else{
					if(c.getResponseCode()==480 || c.getResponseCode()==205){
						sessionPending=true;
						error=Strings.errorBusy;
					}
					throw new Exception("error:"+c.getResponseCode());
				}
				
				
				try{
					if(tmpOutOS!=null){
						tmpOutOS.close();
						tmpOutOS=null;
					}
				}catch(Exception ex){ex.printStackTrace();}
				lastActivity=System.currentTimeMillis();
				// The declared length falls back to a second header when Content-Length is absent
				// or zero, and negatives become 0.
				len=(int)c.getHeaderFieldInt("Content-Length", 0);
				if(len==0){
					len=(int)c.getHeaderFieldInt("Pica-Resplen", 0);
				}
				if(len<0){
					len=0;
				}
				if(sessionPending){
					// A returned session id ends the pending state. If none comes back, the next
					// request sends credentials again.
					sessionId = c.getHeaderField("pica-session");
					if(sessionId!=null){
						sessionPending=false;
					}
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
				throw ex;
			}
			is = c.openDataInputStream();
			buf=new ByteArrayOutputStream();
			byte[] buffer = new byte[128];
			int bytesReceived = -1;
			// The body is read in 128-byte chunks until read returns 0 or -1.
			while((bytesReceived = is.read(buffer)) > 0){
				buf.write(buffer,0,bytesReceived);
			}
			Object[] ret=new Object[3];
			ret[0]=buf.toByteArray();
			ret[1]=new Integer(len);
			ret[2]=contactKey;
			
			listener.handleCommand((byte) 6, ret);
			if(is!=null){
				try{
					is.close();
					is=null;
				}catch(Exception ex){ex.printStackTrace();}
			}
			try{
				buf.close();
				buf=null;
			}catch(Exception ex){ex.printStackTrace();}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Object[] ret=new Object[2];
			ret[0]=error;
			ret[1]=contactKey;
			
			listener.handleCommand((byte) 7, ret);
			return;
		}
		finally{
			if(tmpOutOS!=null){
				try{
					tmpOutOS.close();
				}catch(Exception ex){ex.printStackTrace();}
			}
			
			if(buf!=null){
				try{
					buf.close();
				}catch(Exception ex){ex.printStackTrace();}
			}
			if(is!=null){
				try{
					is.close();
				}catch(Exception ex){ex.printStackTrace();}
			}
			if(c!=null){
				try{
					c.close();
				}catch(Exception ex){ex.printStackTrace();}
			}
		}
	   }
	
	private MainScreen listener;
	public Object[] params;
	/**
	 * Set by sendMessage and by busy responses, and cleared only when run receives a session id.
	 */
	public boolean sessionPending;
	private long sessionTime=0;
	public String sessionId=null;
	/**
	 * Refreshed before each blocking network step, so it records the time of the latest one.
	 */
	public volatile long lastActivity;
	private boolean jpgSupport;
}
