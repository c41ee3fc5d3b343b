package se.jaldenex.dynamic;

/**
 * Registered on a group by the "enabled" attribute. Called when a member of the group has been
 * modified.
 */
public interface DynamicGroupModificationListener {
	public void modificationOccurred(DynamicComponent component, Object subComponent);
}
