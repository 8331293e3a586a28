package app.messaging;

import core.ContactTree;
import core.MessengerController;
import core.MessengerStore;
import core.Presence;
import core.RequestDispatcher;
import core.Strings;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import ui.Contact;
import ui.FormCanvas;
import ui.ItemListPanel;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;
import ui.Widget;

/**
 * Main screen controller: builds the coupon, bookmark and state screens
 * and dispatches their events.
 */
public final class MainScreen extends MainCanvas implements Runnable, CommandListener {

    public static MenuPanel screen;

    public static MessengerController session;

    public static MessengerStore settings;

    public static Image channelIcon;

    public static Vector items2;

    public static Hashtable entryMap = new Hashtable();

    public static RequestDispatcher app;

    public static String statusText = "";
    private Contact activeChat;
    public static String lastMessage;
    MessageReader canvasView;
    private Object contactAddress;
    private String displayName;
    private String pendingLabel;
    private byte commandCode;
    private Object pendingData;
    private long lastTime;
    private Widget[] buildCouponList() throws Exception
    {
          // The shared screen panel is taken over by this canvas and opened before anything is
          // placed on it.
          screen.setOwner(this);
        screen.setOpen(true);
        String formId = formNameFor((byte) 77);
        Object[] orow = (Object[]) entryMap.get(formId);
        statusText = ((String) orow[1]);
        ItemListPanel list = null;
        Contact of_group = null;
        of_group = settings.gridData.findByKey(statusText);
        // A group with no stored entry counts as status "1"; lastMessage also picks the header
        // icon in buildCouponVcard.
        if (of_group != null)
            lastMessage = of_group.statusCode;
        else
            lastMessage = "1";
        if ("1".equals(lastMessage))
            screen.setHeaderIcon(Strings.couponTitle, 3);
        else
            screen.setHeaderIcon(Strings.couponTitle, 13);
	screen.scrollActive = true;
        ContactTree coupons = settings.getCouponList();
          // Expiry flags are refreshed against today's date each time the list is built, before
          // the panel reads the items.
          markExpired(coupons);
        short[] hitRects = screen.getHitRects();
        list = new ItemListPanel(coupons,
            this, "couponXList", hitRects[0], hitRects[1], hitRects[2], hitRects[3]);
        // Built after the list panel exists, so the scroll range below uses the panel's visible
        // row count.
        buildScreen(72, null);
        screen.setScrollRange(coupons.headCount, list.visibleRows);
        screen.setScrollPos(coupons.scrollIndex);
        list.setCanvas(this);
        return (new Widget[] {screen, list});
    }
   private Widget[] buildCouponVcard() throws Exception
    {
        screen.scrollActive = true;
        screen.setOpen(true);
       short[] hitRects = screen.getHitRects();
        FormCanvas form = new FormCanvas(this, "couponVcard", hitRects[0], hitRects[1], hitRects[2], hitRects[3]);
        form.setOwner(this);
        // Here contactAddress must hold a Contact, as passed by navigate with screen 73 from the
        // coupon list.
        Contact contact = (Contact) contactAddress;
        StringBuffer string = new StringBuffer();
       string.append(contact.note2+"\n");
       string.append(Strings.expiryPrefix + formatDate(contact.tooltip));
       if (contact.favorite)
       {
           string.append("("+Strings.expiredNote+")");
       }
        form.addComponent(string.toString(),null,0,(byte)0,(byte)1,null,0,0,0,(byte) -1,null);
        form.addComponent(null,null,0,(byte)0,(byte)5,null,0,0,0,(byte) -1,null);
             // The buffer is cleared and reused for the second text block.
             string.delete(0,string.length());
             if (contact.icon != null)
             {
                 form.addImage(contact.icon.getWidth(),contact.icon.getHeight(),0,contact.icon,null,(byte)0,null,0,0,(byte)3,null);
                  form.addComponent(null,null,0,(byte)0,(byte)5,null,0,0,0,(byte) -1,null);
             }  
       string.append(Strings.couponNumberPrefix + contact.badge + "\n");
       string.append(Strings.detailsHeading + "\n");
       string.append(contact.alarm);
       // The link line shows only for a coupon without an image but with a reminder, the same case
       // in which onCouponListEvent queues the contact with app.
       if (contact.icon == null && contact.reminder != null)
          string.append("\n"+Strings.linkPrefix+contact.reminder);
       form.addComponent(string.toString(),null,0,(byte)0,(byte)1,null,0,0,0,(byte) -1,null);
       if ("1".equals(lastMessage))
            screen.setHeaderIcon(Strings.couponTitle, 3);
        else
            screen.setHeaderIcon(Strings.couponTitle, 13);
        form.layoutItems();
        buildScreen(73,contact);
        screen.setScrollRange(form.height, form.viewHeight);
	return (new Widget[] { screen, form });	
        
    }
    private void onBookListEvent(int key, Object obj) throws Exception
    {
	ItemListPanel list = (ItemListPanel) findWidget("bookXList");
	if (key == 10)
	{
	    String label = (String) obj;
	    if (label.equals(Strings.back))
	    {
		// In the bookmark screens contactAddress holds a FormCanvas, not a Contact.
		navigate((byte) 3, ((FormCanvas) contactAddress).kind, null);
	    }
            else if (label.equals(Strings.delete))
            {
                  if (list.focusedItem != null)
                    {
                        screen.showMessage(Strings.delete, Strings.confirmDeleteBookmark, Strings.ok, Strings.cancel, -1, null);
                    }
            }
             else if (label.equals(Strings.open))
            {
                if (list.focusedItem != null)
                {
                    try
                    {
                        Contact contact = (Contact) list.getItem(list.getFocusIndex());
                        navigate((byte) 2, ((FormCanvas) contactAddress).kind, contactAddress);
                        createTextBox(contact.expiry, null, (byte) 0, formNameFor(((FormCanvas) contactAddress).kind));
                    }
                    catch (Exception _ex)
                    {
                    }
                }
            }   
		
	    
	}
	else if (key == 13)
	{
	    Object result2[] = (Object[]) obj;
	    if (((Boolean) ((Object[]) (result2))[1]).booleanValue() && ((Object[]) (result2))[0].equals(Strings.delete) && list.focusedItem != null)
	    {
		try
		{
		    // The contact is read before removal, since removing shifts the items at and after the
		    // focus index.
		    Contact cont = (Contact) list.getItem(list.getFocusIndex());
		   ((FormCanvas) contactAddress).getAnimator().removeGroupAt(list.getFocusIndex());
		   list.refreshItems();
		   handleCommand2((byte) 15, null);
		   // Storage is cleared by the contact's expiry value, which holds the bookmark key set
		   // from the form caption.
		   settings.deleteItem(cont.expiry,((FormCanvas) contactAddress));
		   
		}
		catch (Exception exp1)
		{
		}
	    }
	}
         else if (key == 9)
	{
	    // Key 9 opens the item menu for the focused entry.
	    screen.setListItems(new String[] { Strings.open,Strings.delete }, list.focusedItem);
	    screen.setListShown(true);
	}
         else if (key == 15)
	 {
             Contact cont = (Contact)list.focusedItem;
             if (cont == null){
                 // With nothing focused the panel gets one placeholder row with an empty label.
                 Object[][] items = new Object[][]{{null,""}};
                 screen.setItems(items);
             }
         }
	else
	{
	    handleDisplayEvent(key, obj);
	}
    }
    private void onSaveBookEvent(int key, Object obj) throws Exception
    {
        if (key == 10)
        {
            String label = (String) obj;
            if (label.equals(Strings.ok))
            {
                 Contact cont = null;
                cont = new Contact();
	    	FormCanvas form = (FormCanvas)findWidget("savebook");
		String content = null;
		 content = form.getItemText(0);
                 if (content != null && content.length() != 0)
                 {
                     try
                    {
                         cont.type = 3;
                         cont.schedule = content;
                         cont.expiry = ((FormCanvas) contactAddress).caption;
                         
                         // A bookmark is keyed by the form's caption; an existing key asks before
                         // replacing and leaves the save to the confirmed dialog under key 13.
                         if ((((FormCanvas) contactAddress).itemMap).containsKey(cont.expiry))
                          {
                                 screen.showMessage(Strings.replaceBookmark, Strings.bookmarkExists, Strings.ok, Strings.cancel, -1, null);
                                 return;
	                   }
                          else if (((FormCanvas) contactAddress).getAnimator().items.size() >= 10)
                          {
                            // At most ten bookmarks: the oldest one makes room
                            Contact tempcont =  (Contact)((FormCanvas) contactAddress).getAnimator().items.firstElement();
                               ((FormCanvas) contactAddress).getAnimator().removeItem(tempcont);
                             // The evicted bookmark is removed from storage too, so memory and
                             // store keep the same ten entries.
                             settings.deleteItem(tempcont.expiry,(FormCanvas) contactAddress);
                          }
                        settings.saveItem(cont, (FormCanvas) contactAddress);
                        ((FormCanvas) contactAddress).getAnimator().add(cont);
                    }
                    catch (Exception _ex)
                    {
                        _ex.printStackTrace();  
                    }
                     navigate((byte) 2, (byte) 70, contactAddress);
                 }
                 else
                 {
                     // An empty name saves nothing; the notice closes after 3000 ms.
                     screen.showMessage(null, Strings.emptyName, null, null, 3000, null);
                 }
                
            }
            else
	    {
                 navigate((byte) 1, (byte) 0, null);
            }
        }
        else if (key == 13)
        {
            Object result2[] = (Object[]) obj;
	    // Element 0 of a dialog result is its title and element 1 whether it was confirmed; only
	    // the replace prompt is handled here.
	    if (((Boolean) ((Object[]) (result2))[1]).booleanValue() && ((Object[]) (result2))[0].equals(Strings.replaceBookmark))
            {
                Contact cont = null;
                cont = new Contact();
                FormCanvas form = (FormCanvas)findWidget("savebook");
                String content = null;
		 content = form.getItemText(0);
                 if (content != null && content.length() != 0)
                 {  
                      try
                       {
                         cont.type = 3;
                         cont.schedule = content;
                         cont.expiry = ((FormCanvas) contactAddress).caption;
                         settings.saveItem(cont, (FormCanvas) contactAddress);
                          (((FormCanvas) contactAddress).getAnimator()).removeMatching(cont.expiry); 
                         (((FormCanvas) contactAddress).getAnimator()).add(cont);
                       }
                       catch (Exception _ex)
                       {
                         _ex.printStackTrace();  
                        }
                    navigate((byte) 2, (byte) 70, contactAddress);
                 }
               
            }
        }
    }    
    private void onCouponListEvent(int key, Object obj)
	throws Exception
    {
	ItemListPanel list = (ItemListPanel) findWidget("couponXList");
	if (key == 10)
	{
	    String label = (String) obj;
	    if (label.equals(Strings.exitCoupons))
	    {
	       navigate((byte) 3, (byte) 59, null);
			
                        }
		else if (label.equals(Strings.delete))
		{
		    if (list.focusedItem != null)
                    {
			screen.showMessage(Strings.delete, Strings.confirmDeleteCoupon, Strings.ok, Strings.cancel, -1, null);	
                    }
	    	}
               else if (label.equals(Strings.viewCoupon))
               {
                    if (list.focusedItem != null)
                    {
                        try
                        {
                            Contact contact = (Contact) list.getItem(list.getFocusIndex());
                            navigate((byte) 0, (byte) 73, contact);
                            if (contact.icon == null && contact.reminder != null)
                                app.enqueueContact(contact);
                            
                        }
                        catch (Exception _ex)
                        {
                        }
                     }
                }
                else if (label.equals(Strings.syncCoupons))
		{
                    // Sync and delete both need a logged-in user and a non-empty puid; otherwise a
                    // notice shows for 3000 ms and nothing is sent.
                    if (settings.currentUser == null || settings.currentUser.equals("") || settings.puid == null || settings.puid.equals(""))
                    {
                        screen.showMessage(null,Strings.loginRequired, null,null,3000, null); 
                    }
                    else
                    {
                   
                        navigate((byte) 0, (byte) 76, null);
		        // With a stored update time only changes since then are requested; otherwise the
		        // whole list is.
		        if (settings.updateTime != null)
		            session.sendSyncCouponsSince(settings.updateTime);
	                else
			    session.sendSyncCoupons();
			
		        }
		}
		else if (label.equals(Strings.getCoupons))
		{
                    navigate((byte) 3, (byte) 77, null);
                      String formId = formNameFor((byte) 77);
                      FormCanvas form = findForm(formId);
                       // The text box is filled with the last group name only the first time the
                       // form is opened, while label2 is still null.
                       if (form.label2 == null)
                       {
                           form.label2 = MessengerStore.lastGroupName;
                           createTextBox(MessengerStore.lastGroupName, null, (byte) 0, formId);
                       }
			
                }   	
		else if (label.equals(Strings.home))
		{
                    // forceSend decides which home screen is opened.
                    if (settings.forceSend)
                        navigate((byte) 3, (byte) 12, null);
                    else
			navigate((byte) 3, (byte) 2, null);
			
		
		}
	}
	else if (key == 13)
	{
	    Object result3[] = (Object[]) obj;
	    if (((Boolean) ((Object[]) (result3))[1]).booleanValue())
	    {
		if (((Object[]) (result3))[0].equals(Strings.delete))
		{
		     if (list.focusedItem != null)
		     {
		        try
			{
			    Contact contact = (Contact) list.getItem(list.getFocusIndex());
                            if (settings.currentUser == null || settings.currentUser.equals("") || settings.puid == null || settings.puid.equals(""))
                            {
                                screen.showMessage(null,Strings.loginRequired, null,null,3000, null); 
                            }
                            else
                            {
                                navigate((byte) 0, (byte) 76, null);
                                // Only the delete request is sent here; the local list is left
                                // unchanged.
                                session.sendDeleteCoupon(contact.badge);
                            }
		        }
			catch (Exception exp2)
			{
			}
		     }
                }
		else if (((Object[]) (result3))[0].equals(Strings.getCouponsPrompt))
		{
                     navigate((byte) 3, (byte) 77, null);
                            String formId = formNameFor((byte) 77);
                            FormCanvas form = findForm(formId);
                       if (form.label2 == null)
                       {
                           form.label2 = MessengerStore.lastGroupName;
                           createTextBox(MessengerStore.lastGroupName, null, (byte) 0, formId);
                       }
			
		}
	    }
	}
	 else if (key == 9)
	{
	    screen.setListItems(new String[] { Strings.viewCoupon,Strings.delete }, list.focusedItem);
	    screen.setListShown(true);
	}
        
	else if (key == 15)
	{
	   
	}
	else
	{
	    handleDisplayEvent(key, obj);
	}
    }
   private void onSimpleEvent(int key, Object obj) throws Exception
    {
	if (key == 10)
	{
	    String label = (String) obj;
	    if (label.equals(Strings.back))
	    {
		navigate((byte) 1, (byte) 0, null);
	    }
	}
	else
	{
	    handleDisplayEvent(key, obj);
	}
    }
    /** True when the yyyyMMdd date before the "T" lies before today. */
    public static boolean isExpired(String expiry)
    {
        // Expects the date as yyyyMMdd directly before a "T"; a string with no "T" makes indexOf
        // return -1 and substring throw.
        expiry = expiry.substring(0,expiry.indexOf("T"));
        String[] temp = {expiry.substring(0,4),expiry.substring(4,6),expiry.substring(6)};
        int[] current = new int[3];
        Calendar rightNow = Calendar.getInstance();
        current[0] = rightNow.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to match the one-based month in the
        // string.
        current[1] = rightNow.get(Calendar.MONTH) + 1;
        current[2] = rightNow.get(Calendar.DATE);
        int result = compareDates(temp, current, 0);
        // A date equal to today or later compares as 0 or 1, so a coupon still counts as valid on
        // its expiry day.
        if (result >= 0)
            return false;
        return true;
    }
    // Compares year, month and day in turn, starting at pos
    private static int compareDates(String[] expiry, int[] current, int pos)
    {
        int temp1 = Integer.parseInt(expiry[pos]);
        int temp2 = current[pos];
        if (temp1 > temp2)
            return 1;
        else if (temp1 < temp2)
            return -1;
        pos++;
        if (pos >= expiry.length)
            return 0;
        return compareDates(expiry, current, pos);
    }
    public static String formatDate(String date)
    {
        // Needs at least eight characters, read as four year digits, two month digits and two day
        // digits.
        return date.substring(0,4)+"年"+date.substring(4,6)+"月"+date.substring(6,8)+"日";
    }
    private static void markExpired(ContactTree list)
    {
        if (list.size() > 0)
        {
            Contact contact;
            for (int i = 0; i < list.size(); i++)
            {
                contact = list.getAt(i);
                // Only type 3 entries carry an expiry date; the result lands in favorite, which
                // buildCouponVcard reads to add the expired note.
                if (contact != null && contact.type == 3)
                    contact.favorite = isExpired(contact.tooltip);
            }
        }
    }
    private Widget[] buildModifyState() throws Exception
    {
	beginScreen(Strings.modifyStateTitle, Strings.ok, Strings.back, true);
	short[] hitRects = screen.getHitRects();
	FormCanvas form = new FormCanvas(this, "modifymystate",
	    hitRects[0], hitRects[1], hitRects[2], hitRects[3]);
        for (int i = 0; i < Presence.labels.length; i++)
        {
            form.addCheckBox(Presence.labels[i],settings.pollMode == i,0,0,0,null,null,null,(byte)-1);
            form.addComponent(null,null,0,(byte)0,(byte)5,null,0,0,0,(byte) -1,null);
        }
	form.setOwner(this);
	form.layoutItems();
	screen.setScrollRange(form.height, form.viewHeight);
	screen.setScrollPos(form.viewY - form.y);
	return (new Widget[] { screen, form });
    }
    private void onModifyStateEvent(int key, Object obj) throws Exception
    {
        if (key == 10)
        {
            String label = (String) obj;
            if (label.equals(Strings.ok))
            {
		FormCanvas form = (FormCanvas) findWidget("modifymystate");
                if (form == null)
                    return;
                byte index = settings.pollMode;
                int i;
                for (i = 0; i < Presence.labels.length; i++)
		{
		    // Checkboxes sit at even indices because a spacer component follows each one in
		    // buildModifyState.
		    if (form.isChecked(2 * i))
                    {
                        // Picking the state already in use returns without sending anything.
                        if (i == index)
                        {
                            navigate((byte) 1, (byte) 0, null);
                            return;
                        }
			break;
		    }
                }
                session.sendText(Presence.codes[i]);
                navigate((byte) 1, (byte) 0, null);
                screen.showMessage(null,Strings.stateChanged,null,null,3000,null);
            }
            else if (label.equals(Strings.back))
            {
                navigate((byte) 1, (byte) 0, null);
                
            }
        } 
        else if (key == 25)
        {
            // Keeps exactly one state checked
            FormCanvas form = (FormCanvas) findWidget("modifymystate");
            Object result[] = (Object[]) obj;
	    // Element 14 holds the new checked flag and element 11 the item label; checking one state
	    // clears the others, and unchecking one checks it again, so exactly one stays selected.
	    if (((Boolean) ((Object[]) (result))[14]).booleanValue())
            {
                String groupLabel = (String) result[11];
                for (int j = 0; j < Presence.labels.length; j++)
	        {
                    if (groupLabel.equals(Presence.labels[j]))
                    {    
                        for (int n = 0; n < Presence.labels.length; n++)
                        {
                            if (n != j)
                                form.setItemChecked(2 * n,false);    
                        }    
                    }
                }
            }
            else
            {
                String itemKey = (String) result[11];
                for (int n = 0; n < Presence.labels.length; n++)
                {
                    if (itemKey.equals(Presence.labels[n]))
                    {
                        for (int j = 0; j < Presence.labels.length; j++)
	                {
                            if (j == n)
                            {
                                form.setItemChecked(2 * j,true);
                                
                            }
                        }
                        
                    }
                }
            }
         }
       else
       {
	    handleProfileEvent(key, obj);
       }

    }
}
