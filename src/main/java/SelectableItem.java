/**
 * Item that can be selected or unselected.
 */
public final class SelectableItem {

	/**
	 * Creates a item, and associates a command to handle it.
	 * 
	 * @param text Text item.
	 * @param listenerId Command id passed to the handler.
	 * @param listener Handler of the command.
	 */
	public SelectableItem(String text, int listenerId, ActionHandler listener) {
		
		this.listenerId = listenerId;
		this.listener = listener;
		
		setText(text);
		
	}
	
	private String text;
	private String tag;
	private int listenerId;
	private ActionHandler listener;
	
	public final void setText(String text) {
		
		if( text != null )
			text = text.trim();
		
		String tag = null;
		
		// A trailing "[...]" becomes the tag, trimmed and upper-cased: "Open [ok]" gives text
		// "Open" and tag "OK". The last '[' is used, so "a [b] [c]" keeps "a [b]" as text.
		if( text != null && text.endsWith("]") ) {
			
			int p = text.lastIndexOf('[');
			
			if( p != -1 ) {
				tag = text.substring(p + 1, text.length() - 1).trim().toUpperCase();
				text = text.substring(0, p).trim();
			}
			
		}
		
		synchronized(this) {
			this.text = text;
			this.tag = tag;
		}
		
	}
	
	private boolean selectable = true;

	public final synchronized String toString() { return text != null ? text : ""; }
	public final synchronized String getTag() { return tag != null ? tag : ""; }
	
	public final synchronized boolean isSelectable() { return selectable; }
	public final synchronized void setSelectable(boolean selectable) { this.selectable = selectable; }
	
	/**
	 * Fires the associated action.
	 */
	public final void fireAction() {
		
		// The handler always gets ref 0, with this item as the source.
		if( listener != null ) {	
			// Activate command
			listener.handleCommand(listenerId, 0, this);
		}
		
	}
	
}
