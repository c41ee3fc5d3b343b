package se.jaldenex.dynamic;

import java.awt.Image;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.ImageIcon;

/**
 * Small cache keyed by ImageIcon. After more than 10 puts, the oldest insertion is evicted; get
 * does not refresh an entry's position.
 */
public class DynamicElementImageCache{

	private static final int         CACHE_SIZE = 10;
	private final LinkedList<ImageIcon>  icons;
	private final HashMap<ImageIcon, Image> images;

	public DynamicElementImageCache(){
		super();
		this.icons = new LinkedList<ImageIcon>();
		// Sized for 11 because the map briefly holds one extra entry before eviction.
		this.images = new HashMap<ImageIcon, Image>(DynamicElementImageCache.CACHE_SIZE + 1);
	}

	public void put(final ImageIcon icon, final Image image){
		// A repeated icon takes another list slot. Evicting its older slot keeps its map entry
		// while a newer slot remains.
		this.icons.addFirst(icon);
		this.images.put(icon, image);
		if (this.icons.size() > DynamicElementImageCache.CACHE_SIZE){
			final ImageIcon remove = this.icons.removeLast();
			if (!this.icons.contains(remove)){
				this.images.remove(remove);
			}
		}
	}

	public Image get(final ImageIcon icon){
		return this.images.get(icon);
	}
}
