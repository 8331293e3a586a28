/*
 * Holds ChatMessage rows in a ScrollList sized to the screen height and drops its oldest row
 * before an add once a limit is reached. addChatEntry checks Pica.messageCache against 80 rows and
 * addMailEntry checks Pica.sessionPage against 30. Both also trim when free memory after a gc is
 * at most 1024 bytes. The returned flag lets ChatTextBox remove the matching message and
 * LayoutDefaults rows from its view.
 */
package pica;

public final class EntryCache extends ScrollList {

    public EntryCache(String caption) {
        super(Pica.screenHeight);
        clearItems();
    }

    
    /**
     * Returns true only when a row was removed. Exceptions are swallowed, so a failed add still
     * reports a trim done before it.
     */
    public final boolean addChatEntry(ChatMessage message) {
        boolean trimmed = false;
        
        try {
            System.gc();
            long freeMem = Runtime.getRuntime().freeMemory();
            
            // Remove oldest entry if cache is at capacity or memory is low
            if (Pica.messageCache.getItemCount() >= 80 || freeMem <= 1024L) {
                // The oldest row is read from Pica.messageCache but removed from this list, so
                // both are expected to be the same list.
                ChatMessage oldest = (ChatMessage) Pica.messageCache.getItem(0);
                if (oldest != null) {
                    removeItem(oldest);
                    trimmed = true;
                }
            }
            
            synchronized (this) {
                addItem(message);
            }
        } catch (Exception e) {
            // Ignore failures
        }
        
        return trimmed;
    }

    
    public final boolean addMailEntry(ChatMessage message) {
        boolean trimmed = false;
        
        try {
            System.gc();
            long freeMem = Runtime.getRuntime().freeMemory();
            
            // Remove oldest entry if cache is at capacity or memory is low
            if (Pica.sessionPage.getItemCount() >= 30 || freeMem <= 1024L) {
                ChatMessage oldest = (ChatMessage) Pica.sessionPage.getItem(0);
                if (oldest != null) {
                    removeItem(oldest);
                    trimmed = true;
                }
            }
            
            synchronized (this) {
                addItem(message);
            }
        } catch (Exception e) {
            // Ignore failures
        }
        
        return trimmed;
    }

    
    public final ChatMessage getEntry(int index) {
        return (ChatMessage) getItem(index);
    }
}
