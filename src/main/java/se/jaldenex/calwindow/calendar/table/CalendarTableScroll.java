/*
 * Holds the settings of one scroll range: id, weight, bounds, position, extent and enabled flag.
 * It is built either from plain values or from a "scroll" XML node, and toXML writes it back out.
 * The XML constructor and update both end in adjustValues, so values read from XML are clamped,
 * while the plain constructor and setValue store values as given. indexOf and equals let callers
 * find a scroll in a collection by its id string.
 */
package se.jaldenex.calwindow.calendar.table;

import java.util.Collection;

import se.jaldenex.xml.XMLNode;

public class CalendarTableScroll {

	private String id;
	private int weight;
	private int min;
	private int max;
	private int value;
	private int size;
	private boolean enabled;
	
	public CalendarTableScroll(final String id, final int weight,
			final int min, final int max, final int value, final int size,
			final boolean enabled) {
		this.id = id;
		this.weight = weight;
		this.min = min;
		this.max = max;
		this.value = value;
		this.size = size;
		this.enabled = enabled;
	}

	public CalendarTableScroll(final XMLNode xml) {
		this.id = xml.getAttribute("id");
		this.weight = xml.getIntAttribute("weight", 1);
		this.min = xml.getIntAttribute("min", 0);
		// When no max attribute is given, max falls back to min, so the range starts empty and
		// adjustValues then shrinks size to 0.
		this.max = xml.getIntAttribute("max", this.min);
		this.value = xml.getIntAttribute("value", 1);
		this.size = xml.getIntAttribute("size", 1);
		this.enabled = xml.getIntAttribute("enabled", 1) != 0;
		this.adjustValues();
	}
	
	public void free() {
		this.id = null;
	}

	public String getId() {
		return this.id;
	}
	
	public int getWeight() {
		return this.weight;
	}

	public int getMin() {
		return this.min;
	}

	public int getMax() {
		return this.max;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public void setValue(final int value) {
		this.value = value;
	}

	public int getSize() {
		return this.size;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * The clamps run in order so each check sees the earlier results: min at least 0, max at least
	 * min, value at least min, size between 1 and max - min, then value is pulled back so value +
	 * size fits. Example: min -5, max 10, value 8, size 5 gives min 0, then 8 + 5 > 10, so value
	 * becomes 5. When max equals min, size ends at 0.
	 */
	private void adjustValues() {
		if(this.min < 0)
			this.min = 0;
		if(this.max < this.min)
			this.max = this.min;
		if(this.value < this.min)
			this.value = this.min;
		if(this.size < 1)
			this.size = 1;
		if(this.size > this.max - this.min)
			this.size = this.max - this.min;
		if(this.value + this.size > this.max)
			this.value = this.max - this.size;
	}

	/**
	 * Returns true only when weight changes; new bounds, value, size or enabled state are applied
	 * without setting the flag. Missing attributes keep their current values, except enabled,
	 * which reverts to true when absent.
	 */
	public boolean update(final XMLNode xml) {
		boolean modified = false;
		final int weight = xml.getIntAttribute("weight", this.weight);
		if(weight != this.weight) {
			this.weight = weight;
			modified = true;
		}
		this.min = xml.getIntAttribute("min", this.min);
		this.max = xml.getIntAttribute("max", this.max);
		this.value = xml.getIntAttribute("value", this.value);
		this.size = xml.getIntAttribute("size", this.size);
		this.enabled = xml.getIntAttribute("enabled", 1) != 0;
		this.adjustValues();
		return modified;
	}
	
	/**
	 * Positions count null elements too, so the result matches the collection's own iteration
	 * order; -1 means no element has that id.
	 */
	public static int indexOf(final String id, final Collection<CalendarTableScroll> scrollbars) {
		int i = 0;
		for(final CalendarTableScroll scrollbar : scrollbars) {
			if(scrollbar != null && scrollbar.equals(id))
				return i;
			i++;
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches either another scroll or a bare id string; a scroll whose id is null equals
		// nothing.
		if(obj instanceof CalendarTableScroll && this.id != null)
			return this.id.equals(((CalendarTableScroll)obj).id);
		if(obj instanceof String && this.id != null)
			return this.id.equals((String)obj);
		return false;
	}

	public XMLNode toXML() {
		final XMLNode xml = new XMLNode("scroll");
		if(this.id != null)
			xml.addAttribute("id", this.id);
		xml.addAttribute("weight", this.weight);
		xml.addAttribute("min", this.min);
		xml.addAttribute("max", this.max);
		xml.addAttribute("value", this.value);
		xml.addAttribute("size", this.size);
		xml.addAttribute("enabled", (this.enabled ? 1 : 0));
		return xml;
	}
	
	public String toString() {
		return this.toXML().toString();
	}
	
}
