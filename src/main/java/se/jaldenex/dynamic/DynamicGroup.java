package se.jaldenex.dynamic;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Named set of members, each a component with its sub-component, plus the listeners told when a
 * member is modified. Components are compared by identity and sub-components with equals, so an
 * Integer index matches any Integer of the same value.
 */
public class DynamicGroup {
	private final String id;
	private final ArrayList<DynamicComponent> components;
	private final ArrayList<Object> subComponents;
	private final ArrayList<DynamicGroupModificationListener> listeners;

	/**
	 * Empty group.
	 */
	public DynamicGroup(String id) {
		this.id = id;
		this.components = new ArrayList<DynamicComponent>();
		this.subComponents = new ArrayList<Object>();
		this.listeners = new ArrayList<DynamicGroupModificationListener>();
	}

	/**
	 * Group with one member.
	 */
	public DynamicGroup(String id, DynamicComponent component, Object subComponent) {
		this(id);
		add(component, subComponent);
	}

	/**
	 * Copy of the id and members of group, with one more member added. The listeners are not
	 * copied.
	 */
	public DynamicGroup(DynamicGroup group, DynamicComponent component, Object subComponent) {
		this(group.id);
		this.components.addAll(group.components);
		this.subComponents.addAll(group.subComponents);
		add(component, subComponent);
	}

	public boolean equalsId(String id) {
		return this.id.equals(id);
	}

	public void add(DynamicComponent component, Object subComponent) {
		this.components.add(component);
		this.subComponents.add(subComponent);
	}

	public boolean isMember(DynamicComponent component, Object subComponent) {
		for (int i = 0; i < this.components.size(); i++) {
			if (this.components.get(i) == component && Objects.equals(this.subComponents.get(i), subComponent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the given pair is the single member of this group.
	 */
	public boolean isSubmitValue(DynamicComponent component, Object subComponent) {
		return this.components.size() == 1 && isMember(component, subComponent);
	}

	public void addModificationListener(DynamicGroupModificationListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Returns true if the listener was registered.
	 */
	public boolean removeModificationListener(DynamicGroupModificationListener listener) {
		return this.listeners.remove(listener);
	}

	public void modificationOccurred(DynamicComponent component, Object subComponent) {
		for (DynamicGroupModificationListener listener : this.listeners) {
			listener.modificationOccurred(component, subComponent);
		}
	}

	/**
	 * Empties the group. It can be called more than once, since the root and the submits holding
	 * the same group both free it.
	 */
	public void free() {
		this.components.clear();
		this.subComponents.clear();
		this.listeners.clear();
	}

	public String toString() {
		return "DynamicGroup(" + this.id + ")";
	}
}
