/*
 * Turns a binary stream of tagged chunks into components on a FormCanvas, then shows the finished
 * form. parseStream reads each chunk header and routes it by tag to a handler. Each handler reads
 * its own fields and skips any leftover payload bytes, so the next header lines up. Some handlers
 * add text, images, links, text boxes, choices or check boxes. Others only consume the chunk and
 * discard it. The static engine field is shared by every method, and one handler starts a per-form
 * Timer whose callback comes back through onTimer.
 */
package ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import app.messaging.MainScreen;
import core.Strings;

public final class MessageReader implements TimerListener
{
    /**
     * Static but set by the constructor, so the most recently constructed reader decides which
     * MainScreen the static abort methods use.
     */
    private static MainScreen engine ;    

    public MessageReader(MainScreen midlet)
    {
        engine = midlet ;
    }

    /**
     * Reads chunks until the consumed byte count reaches streamLength, an unknown tag appears, or
     * f.visible is found set. streamLength is the count of meaningful bytes in stream and is also
     * the divisor for progress, so it must not be zero. Any exception is printed and rethrown, and
     * the stream is closed in every case.
     */
    public final void parseStream(byte[] stream, int streamLength, FormCanvas f) throws Exception
    {
        DataInputStream          dis          = null ;
        int                      size         = 0 ;
        int                      currSize     = 0 ;        
		int						 countChunks  = 0 ;
    
		// The form stays shown while parsing runs and is hidden again just before layout.
		f.show() ;
		
		try
		{
			dis = new DataInputStream (new ByteArrayInputStream(stream)) ;
    
			while(true)
			{    
				// a set flag is cleared and ends the parsing
				if (f.visible)                
				{
					// Clearing the flag lets the next parse start fresh; the break still runs the
					// hide, layout and rebuild steps below.
					f.visible = false ;
					break ;
				}
	
				// each chunk: short tag, int payload length, payload
				short      tagID = dis.readShort() ;
				size = dis.readInt() ;
				// Counts the chunk header: a 2-byte short tag plus a 4-byte int length.
				currSize += 6;
				// Payload bytes since the last repaint. With streamLength 1000 the canvas repaints
				// once this passes 200, and only while this form is the current screen.
				countChunks += size ;
				if (f.label.equals(MainScreen.formNameFor(MainScreen.peekState())) && countChunks > streamLength / 5)
				{           
					f.canvas.repaint() ;
					countChunks = 0 ;
				}
				
				switch (tagID)
				{ 
					case 4096:  skipThreeInts(dis, size) ; break ;
					case 4097:  skipTwoBytesB(dis, size) ; break ;
					case 4098:  skipTwoInts(dis, size) ; break ;
					case 4099:  skipThreeBytes(dis, size) ; break ;
					case 4100:  skipTwoShorts(dis, size) ; break ;
					case 4101:  skipShort(dis, size) ; break ;

					case 8192:  loadImage(dis, size, f) ; break ;
					case 8193:  skipMixedRecord(dis, size) ; break ;

					case 12288: handleTitle(dis, size, f) ; break ;
					case 12289: pushSeparator(f) ; break ;
					case 12290: skipTwoBytes(dis, size) ; break ;
					case 12291: skipNamedPair(dis, size) ; break ;
					case 12292: handleLabel(dis, size, f) ; break ;
					case 12293: handleMessage(dis, size, f) ; break ;
					case 12294: skipString(dis, size) ; break ;
					case 12295: handleItem(dis, size, f) ; break ;
					case 12296: scheduleAutoTimer(dis, size, f) ; break ;

					case 16384: handleOption(dis, size, f) ; break ;
					case 16385: handleChoices(dis, size, f) ; break ;
					case 16386: skipRecord(dis, size) ; break ;
					case 16387: handleCommand(dis, size, f) ; break ;
					case 16388: skipTriple(dis, size) ; break ;
					case 16389: skipTripleAlt(dis, size) ; break ;
					case 16390: skipTripleB(dis, size) ; break ;
					case 16391: skipPairB(dis, size) ; break ;
					case 16392: skipTripleC(dis, size) ; break ;
					case 16393: handleLink(dis, size, f) ; break ;
					case 16394: handleToggle(dis, size, f) ; break ;

					case 20480: skipStringPair(dis, size) ; break ;
	
					// An unknown tag returns at once, without hide, layoutItems or the screen
					// rebuild; only the finally block runs.
					default:
										return ;       
				}
		
				currSize += size ; 
				// Progress is scaled to the view width. For example, currSize 500, viewWidth 240
				// and streamLength 1000 give an offset of 120.
				f.setHintOffset((short) (currSize*f.viewWidth/streamLength)) ;
				if (Runtime.getRuntime().freeMemory() < 20000)
				{
					System.gc() ;            
				}
                
				// Counts below streamLength read another chunk; reaching or passing it ends the
				// loop.
				if (currSize < streamLength)
				{
					continue ;
				}
				else
				{
					break ;
				}
			}

			f.hide() ;
			f.layoutItems();
			// Marks the freshly built form as unmodified.
			f.modified = false ;

			// Only the form that matches the current state is rebuilt on screen; background forms
			// keep their parsed items until shown.
			if (f.label.equals(MainScreen.formNameFor(MainScreen.peekState())))
			{
				MenuPanel mp = null ;                      
				try
				{               
					if ((mp = (MenuPanel) MainScreen.findWidget("window")) != null)
						mp.setMenuShown(false) ;
					engine.buildScreen((int) f.kind, f) ;   
				}
				catch(Exception e)
				{
					e.printStackTrace() ;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace() ;
			throw e;
		}
		finally
		{
			if (dis != null)
				dis.close();
		}

		return ;

	}

    private static void handleTitle(DataInputStream dis, int size, FormCanvas form)
        throws IOException
    {
        String text = dis.readUTF() ;
        // readUTF consumes a 2-byte length prefix plus the encoded bytes, so both are subtracted
        // from the payload size. Any surplus is skipped.
        int unread = size - (text.getBytes("UTF-8").length+2);
        if (unread > 0)
        {
            dis.skip(unread) ;
        }

        // The text is stored before the screen check, so a form that is not current keeps its
        // title for later.
        form.defaultText = text ;
        if (MainScreen.peekState() == form.kind)
        {        
            MenuPanel mp = null ;
            try
            {
                if ((mp = (MenuPanel) MainScreen.findWidget("window")) != null)
                {
                    // Icon variant 3 is used when lastMessage is "1" or the form kind is 62; every
                    // other case uses 13.
                    if ("1".equals(MainScreen.lastMessage) || form.kind == 62)
                    {
                        mp.setHeaderIcon(form.defaultText, 3) ;        
                    }
                    else
                    {
                        mp.setHeaderIcon(form.defaultText, 13) ;        
                    }                                                            
                }
            }
            catch (Exception e)
            {
                e.printStackTrace() ;
            }        
        }
    }
    
    private static void handleItem(DataInputStream dis, int size, FormCanvas form)
        throws IOException
    {
        String   dest = dis.readUTF() ;
        int      imageID = dis.readInt() ;
        short    width   = dis.readShort() ;
        short    height   = dis.readShort() ;
        String   dis_name = dis.readUTF() ;
        String   script = dis.readUTF() ;
        byte     flag   = dis.readByte() ;
        String   postData = dis.readUTF() ;
        
        // The 9 fixed bytes are the int image id (4), the two shorts (2+2) and the flag byte (1).
        // Each string adds its 2-byte prefix.
        int unread = size - (9 + dest.getBytes("UTF-8").length+2 + dis_name.getBytes("UTF-8").length +2
        				+ script.getBytes("UTF-8").length +2 + postData.getBytes("UTF-8").length +2);
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
        
        // The flag picks the action: 0xFF gives 22, 0xF0 gives 23, 0xF1 gives 24, 0xF2 gives 25,
        // and any other value keeps 3.
        byte    action = 3 ;
        if (flag == (byte)0xFF)
        {
            action = 22 ;
        }
        else if (flag == (byte)0xF0)
        {
            action = 23 ;            
        }
        else if (flag == (byte)0xF1)
        {
            action = 24 ;            
        }
        else if (flag == (byte)0xF2)
        {
            action = 25 ;            
        }
        
        form.addImage(width, height, imageID, null, script, flag, null, 0, 0, action, postData) ;
        form.layoutItems() ;
    }
    
    /**
     * Not static because the CallbackTask needs this reader as its listener, which routes the
     * timeout back to onTimer.
     */
    private void scheduleAutoTimer(DataInputStream dis, int size, FormCanvas form)
        throws IOException
    {
        String   script = dis.readUTF() ;
        short    timerInterval   = dis.readShort() ;
    
        // The payload is the script string plus the 2-byte interval.
        int unread = size - ((script.getBytes("UTF-8").length+2) + 2);
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    
		// Any earlier timer on this form is cancelled first, so a form has at most one pending
		// auto timer.
		cancelAutoTimer(form) ;
        
        
        form.timer = new Timer() ;
        // Appending "000" turns seconds into milliseconds; an interval of 5 becomes "5000", which
        // is 5000 ms.
        long delay = Long.parseLong(String.valueOf(timerInterval) + "000");                                
        // The context array's order (key, form, script) is what onTimer unpacks by index.
        form.timer.schedule(new CallbackTask(this, new Object[]{"autoTimer",form,script}), delay) ;
    }
    
    private static void pushSeparator(FormCanvas form)
        throws IOException
    {
		// Each item is an Object[] whose first element is a Byte type. A type-5 separator is added
		// only when the list is empty or the last item is not already one, so separators never
		// repeat back to back.
		if (form.items == null || form.items.size() == 0 || (((Byte) ((Object[]) form.items.lastElement())[0]).byteValue() != 5))
		{        
			form.addComponent("",null,0, (byte) 0, (byte) 5, null, 0,0,0, (byte) -1,null) ;
			form.layoutItems();
		}
    }
    
    private static void handleMessage(DataInputStream dis, int size, FormCanvas form)
        throws IOException
    {
        String   text = dis.readUTF() ;
        byte     type = dis.readByte() ;
        String   name = dis.readUTF() ;
        String   script = dis.readUTF() ;
        
        // The single fixed byte is the type; the three strings each add their 2-byte prefix.
        int unread = size - (1 + (text.getBytes("UTF-8").length+2) + (name.getBytes("UTF-8").length+2)
        		+ (script.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
        
		// Empty text returns only after the whole chunk is consumed, so the stream stays aligned.
		if (text.length() == 0)
			return ;
			
        // The type maps to a state: 0xFF or 0xF3 give 18, 0xF0 gives 19, 0xF1 gives 20, 0xF2 gives
        // 21, and any other value stays 2.
        int state = 2;
        
        if (type == (byte)0xFF || type == (byte)0xF3)
        {
            state = 18 ;
        }
        else if (type == (byte)0xF0)
        {
            state = 19 ;
        }
        else if (type == (byte)0xF1)
        {
            state = 20 ;
        }
        else if (type == (byte)0xF2)
        {
            state = 21 ;
        }
        
        form.addTextItem(text,name, 32960, type, (byte) state, null, 0,0,script) ;
        form.layoutItems() ;
    }
    
    /**
     * Reads two bytes and throws them away, then skips the rest of the payload.
     */
    private static void skipTwoBytes(DataInputStream dis, int size)
        throws IOException
    {
        dis.readByte() ;
        dis.readByte() ;
        
        int unread = size - 2;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void skipNamedPair(DataInputStream dis, int size)
        throws IOException
    {
        String a = dis.readUTF() ;
        String b = dis.readUTF() ;
        dis.readByte() ;
        dis.readByte() ;
        int id   = dis.readShort() ;
    
        // The fixed part is two bytes plus one short (1 + 1 + 2). The values are read only to
        // advance the stream.
        int unread = size - ((a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2) + (1 + 1 + 2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void handleLabel(DataInputStream dis, int size, FormCanvas form)
        throws IOException
    {
        String   text = dis.readUTF() ;
        int unread = size - (text.getBytes("UTF-8").length+2);
        if (unread > 0)
        {
            dis.skip(unread) ;
        }    
       
		// As with messages, an empty label is dropped after its bytes are consumed.
		if (text.length() == 0)
			return ;
			
        form.addComponent(text, null,0, (byte) 0, (byte) 1, null, 0,0,0, (byte) -1,null) ;
        form.layoutItems() ;
    }
    
    private static void loadImage(DataInputStream dis, int size, FormCanvas form)
        throws IOException
    {
        int      id = dis.readInt() ;              
        String   name = dis.readUTF() ;
        String   script = dis.readUTF() ;          
        int      dataSize = dis.readInt() ;
        // The declared image size is checked against the bytes left in the buffer, so a bad length
        // fails with an IOException before any array is allocated.
        if (dataSize < 0 || dataSize > dis.available())
        {
            throw new IOException("Invalid image data size: " + dataSize) ;
        }
                        
        byte[] imageData = new byte[dataSize] ;                
        // The 4 + 4 covers the id int and the dataSize int. The loop below then takes one off for
        // each image byte read.
        int unread = size - ((name.getBytes("UTF-8").length+2) + (script.getBytes("UTF-8").length+2) + 4 + 4);            
        for(int i = 0; i < dataSize; i++)
        {                                    
			imageData[i] = dis.readByte() ;
			unread--;
        }
        
        if (unread > 0)
        {
			dis.skip(unread);
        }
	        
        try
        {
	        // A decode failure is printed and swallowed, so one bad image does not stop the parse.
	        form.updateImage(id,Image.createImage(imageData,0, imageData.length)) ;
        }
        catch (Exception e)
        {
            e.printStackTrace() ;
        }
    }
    
    private static void skipString(DataInputStream dis, int size)
        throws IOException
    {
        String val = dis.readUTF() ;
        int unread = size - (val.getBytes("UTF-8").length+2);
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void handleOption(DataInputStream dis, int size,FormCanvas form)
        throws IOException
    {
        byte   version = dis.readByte() ;                                    
        String   label = dis.readUTF() ;
        String   dis_name = dis.readUTF() ;
        byte  mask  = dis.readByte() ;
        byte  mode  = dis.readByte() ;
        int  maxlen  = dis.readInt() ;
            
        // The 7 fixed bytes are version, mask and mode (one each) plus the 4-byte maxlen.
        int unread = size - ((7) + (label.getBytes("UTF-8").length+2) + (dis_name.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    
        // Mask values 35 and 42 make a password field; any other mask gives a plain text box.
        if (mask == 35 || mask == 42)
        {
			form.addTextBox("", label, dis_name,maxlen, TextField.PASSWORD, 100, version, 15399423,0,0);         
		}
		else
		{            
			form.addTextBox("", label, dis_name,maxlen,0, 100, version, 15399423,0,0);         
		}
            
        form.layoutItems() ;
    }
    
    private static void handleChoices(DataInputStream dis, int size,FormCanvas form)
        throws IOException
    {
        byte   mode = dis.readByte() ;
        String   dis_name = dis.readUTF() ;
        String   label = dis.readUTF() ;                                
        byte   inSize  = dis.readByte() ;
        byte    mask  = dis.readByte() ;                    
    
        byte  choiceCount  = dis.readByte() ;
        // choiceCount is a signed byte, so a count above 127 reads as negative and the array
        // allocation throws.
        String[] name = new String[choiceCount] ;
        String[] postData = new String[choiceCount] ;

         
        // The 4 fixed bytes are mode, inSize, mask and choiceCount. Each name/postData pair is
        // subtracted in the loop below.
        int unread = size - ((4) + ((dis_name.getBytes("UTF-8").length+2)+(label.getBytes("UTF-8").length+2)));
    
        for ( int i = 0 ; i < choiceCount ; i++)
        {
            name[i]  = dis.readUTF() ;
            postData[i] = dis.readUTF() ;
            unread -= (name[i].getBytes("UTF-8").length+2)+(postData[i].getBytes("UTF-8").length+2);
        }
        
        if (unread > 0)
        {
			dis.skip(unread);
        }
        
        // A choice with no options is left out: its List would have nothing to select or show.
        if (choiceCount == 0)
        {
            return;
        }
        
        // An empty label falls back to the first choice's post data.
        if (label.length() == 0)
        {
			label = postData[0];
        }
        
        form.addChoice("", dis_name, label,name,null, postData, mode, 15399423,0,0);         
        form.layoutItems() ;    
    }
    
    /**
     * Reads a record of three bytes and four strings only to advance past it; nothing is added to
     * the form.
     */
    private static void skipRecord(DataInputStream dis, int size)
        throws IOException
    {
        byte   version = dis.readByte() ;                                    
        String   label = dis.readUTF() ;
        String   dis_name = dis.readUTF() ;
        byte  mask  = dis.readByte() ;
        byte  mode  = dis.readByte() ;
        String   message = dis.readUTF() ;                                
        String   option = dis.readUTF() ;           
                
        int unread = size - ((3) + (label.getBytes("UTF-8").length+2) + (dis_name.getBytes("UTF-8").length+2) 
                    + (message.getBytes("UTF-8").length+2) + (option.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void handleCommand(DataInputStream dis, int size,FormCanvas form)
        throws IOException
    {
        byte      id = dis.readByte() ;
        String    label = dis.readUTF() ;
        String    url = dis.readUTF() ;
        
        // The one fixed byte is the command id.
        int unread = size - (1 + (label.getBytes("UTF-8").length+2) + (url.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }    
    
        form.addEntry(id,label,url,0,0,0) ;
        form.layoutItems();
    }
    
    /**
     * Like the other skip methods, this reads an id byte and three strings just to keep the stream
     * aligned.
     */
    private static void skipTriple(DataInputStream dis, int size)
        throws IOException
    {
        byte id = dis.readByte() ;
        String  a = dis.readUTF() ;
        String  b = dis.readUTF() ;
        String  c = dis.readUTF() ;                                
                    
        int unread = size - (1 + (a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2) 
                    + (c.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void skipTripleAlt(DataInputStream dis, int size)
        throws IOException
    {
        byte  id = dis.readByte() ;
        String  a = dis.readUTF() ;
        String  b = dis.readUTF() ;
        String  c = dis.readUTF() ;                                
                    
        int unread = size - (1 + (a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2) 
                    + (c.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void skipTripleB(DataInputStream dis, int size)
        throws IOException
    {
        byte  id = dis.readByte() ;
        String  a = dis.readUTF() ;
        String  b = dis.readUTF() ;
        String  c = dis.readUTF() ;
                    
        int unread = size - ((1) + (a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2) 
                    + (c.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void skipPairB(DataInputStream dis, int size)
        throws IOException
    {
        byte  id = dis.readByte() ;
        String  a = dis.readUTF() ;
        String  b = dis.readUTF() ;
                    
        int unread = size - ((1) + (a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }        
    
    private static void skipTripleC(DataInputStream dis, int size)
        throws IOException
    {
        byte  id = dis.readByte() ;
        String  a = dis.readUTF() ;
        String  b = dis.readUTF() ;
        String  c = dis.readUTF() ;
                    
        int unread = size - ((1) + (a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2) 
                    + (c.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void handleLink(DataInputStream dis, int size,FormCanvas form)
        throws IOException
    {
        byte      id = dis.readByte() ;
        String    label = dis.readUTF() ;
        String    url = dis.readUTF() ;
        byte      command = dis.readByte() ;
        
        // The 2 fixed bytes are the id and command. If nothing remains after that, the chunk is
        // the short form and the link gets null type, title and post, with state -1.
        int unread = size - (2 + (label.getBytes("UTF-8").length+2) + (url.getBytes("UTF-8").length+2));
        if (unread == 0)
        {
            form.addLink(label,id,url,0,0,0,command,null,null,(byte) -1, null) ;
            form.layoutItems() ;
            return ;
        }
        
        // A longer chunk carries extra fields: type, title, a state byte and post data, read in
        // this order.
        String  type = dis.readUTF() ;        
        String  title = dis.readUTF() ;
        byte    state   = dis.readByte() ;
        String  post = dis.readUTF() ;        
        
        // Subtracts the extended part: the state byte plus the three prefixed strings.
        unread -= (1 + (type.getBytes("UTF-8").length+2) + (title.getBytes("UTF-8").length+2) 
                    + (post.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
        
        form.addLink(label,id,url,0,0,0,command,type,title,state,post) ;
        form.layoutItems() ;
    }
    
    private static void handleToggle(DataInputStream dis, int size,FormCanvas form)
        throws IOException
    {
        byte      id = dis.readByte() ;
        String    dis_name = dis.readUTF() ;
        
        String postData = dis.readUTF() ;
        // The length is measured before the "on" substitution, so the skip math uses the bytes
        // actually read, not the default.
        int postDataLength = postData.getBytes("UTF-8").length ;
        if (postData == null || postData.length() == 0)
        {
			postData = "on" ;
        }
        
        byte     state = dis.readByte() ;
                
        // The 2 fixed bytes are the id and state; a state other than zero makes the box start
        // checked.
        int unread = size - (2 + (dis_name.getBytes("UTF-8").length+2) + (postDataLength+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    
        form.addCheckBox("",state != 0,0,0,0, null, dis_name, postData, id);         
        form.layoutItems() ;    
    }
    
    private static void skipThreeInts(DataInputStream dis, int size)
        throws IOException
    {
        dis.readByte() ;
        int idx1  = dis.readInt() ;
        int idx2  = dis.readInt() ;
        int idx3  = dis.readInt() ;
        dis.readByte() ;
        dis.readByte() ;
        dis.readByte() ;
    
        // The 16 bytes are one byte, three ints (12) and three more bytes.
        int unread = size - 16;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                        
    }
    
    private static void skipTwoBytesB(DataInputStream dis, int size)
        throws IOException
    {
        dis.readByte() ;
        dis.readByte() ;
        int unread = size - 2;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                        
    }
    
    private static void skipTwoInts(DataInputStream dis, int size)
        throws IOException
    {
        dis.readInt() ;
        dis.readInt() ;
        // Two ints make 8 bytes.
        int unread = size - 8;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                
    }
    
    private static void skipThreeBytes(DataInputStream dis, int size)
        throws IOException
    {
        dis.readByte() ;
        dis.readByte() ;
        dis.readByte() ;
        // Three single bytes make 3 bytes.
        int unread = size - 3;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                
    }
    
    private static void skipTwoShorts(DataInputStream dis, int size)
        throws IOException
    {
        dis.readShort() ;
        dis.readShort() ;
        // Two shorts make 4 bytes.
        int unread = size - 4;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                
    }
    
    private static void skipShort(DataInputStream dis, int size)
        throws IOException
    {
        dis.readShort() ;
        // A single short makes 2 bytes.
        int unread = size - 2;
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                
    }
    
    private static void skipStringPair(DataInputStream dis, int size)
        throws IOException
    {
        dis.readByte() ;
        dis.readByte() ;
        String a = dis.readUTF() ;
        String b = dis.readUTF() ;
        // The leading 2 is the two single bytes read first.
        int unread = size - (2 + (a.getBytes("UTF-8").length+2) + (b.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }
    }
    
    private static void skipMixedRecord(DataInputStream dis, int size)
        throws IOException
    {
        String a = dis.readUTF() ;        
        dis.readByte() ;
        dis.readByte() ;
        int idx1  = dis.readInt() ;
        dis.readByte() ;

        String b = dis.readUTF() ;
        String c = dis.readUTF() ;
        String d = dis.readUTF() ;
    
        // After the first string, the fixed fields are two bytes, one int and one byte (2 + 4 +
        // 1), followed by three more strings.
        int unread = size - ((a.getBytes("UTF-8").length+2) + 2 + 4 + 1 + (b.getBytes("UTF-8").length+2) + (c.getBytes("UTF-8").length+2) + (d.getBytes("UTF-8").length+2));
        if (unread > 0)
        {
            dis.skip(unread) ;
        }                        
    }

    /**
     * Runs on the Timer thread when a scheduled task fires. Only the "autoTimer" key is handled:
     * it loads the stored script through the engine, passing the form's label.
     */
    public final void onTimer(Object obj)
    {
        Object[] context = (Object[])obj;
        String key = (String)context[0];
        FormCanvas f = (FormCanvas)context[1];    
        String m = (String)context[2];    
        
        if ( key.equals("autoTimer"))
        {
            engine.loadUrl(m,null,(byte) 0,f.label);
        }
    }
    
    /**
     * Setting the field to null after cancel makes a second call do nothing, and lets
     * scheduleAutoTimer replace the timer cleanly.
     */
    public static void cancelAutoTimer(FormCanvas form)
    {    
        if (form.timer != null)
        {
            form.timer.cancel() ;
            form.timer = null ;
        } 
    }
    
    /**
     * Replaces whatever the form held with the standard aborted text. It then runs the same menu
     * hide and rebuild as the end of parseStream when this form is current.
     */
    public static void abort(FormCanvas form)
    {    
        form.hide() ;
        form.clearItems(); 
        form.addComponent(Strings.abortedText,null,0, (byte) 0, (byte) 1, null, 0,0,0, (byte) -1,null);           
        form.layoutItems();
        form.modified = false ;
        
        if (form.label.equals(MainScreen.formNameFor(MainScreen.peekState())))
        {
			MenuPanel mp = null ;
			try
			{        
				if ((mp = (MenuPanel) MainScreen.findWidget("window")) != null)
					mp.setMenuShown(false) ;
				engine.buildScreen((int) form.kind, form) ; 
			}
			catch(Exception e)
			{
				 e.printStackTrace() ;
			}
        }        
    }
    
    /**
     * Same as abort, but shows the caller's message in place of the standard aborted text.
     */
    public static void abortWithMessage(FormCanvas form, String message)
    {    
        form.hide() ;
        form.clearItems(); 
        form.addComponent(message,null,0, (byte) 0, (byte) 1, null, 0,0,0, (byte) -1,null);           
        form.layoutItems();
        form.modified = false ;
       
        if (form.label.equals(MainScreen.formNameFor(MainScreen.peekState())))
        {
			MenuPanel mp = null ;
			try
			{        
				if ((mp = (MenuPanel) MainScreen.findWidget("window")) != null)
					mp.setMenuShown(false) ;
				engine.buildScreen((int) form.kind, form) ; 
			}
			catch(Exception e)
			{
				 e.printStackTrace() ;
			}
        }        
    }
}
