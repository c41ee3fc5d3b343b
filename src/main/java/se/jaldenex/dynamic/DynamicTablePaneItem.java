/*
 * Pairs one cell's content component with its constraints; the constraints exist from
 * construction, while the component is set later and may stay null. free releases the component
 * and drops both references, after which the item cannot be used.
 */
package se.jaldenex.dynamic;

public class DynamicTablePaneItem {
	private DynamicComponent component;
	private DynamicTablePaneConstraints constraints;
	
	public DynamicTablePaneItem() {
		component = null;
		constraints = new DynamicTablePaneConstraints();
	}
	
	public void setDynamicComponent( DynamicComponent component ) {
		this.component = component;
	}
	
	public DynamicComponent getDynamicComponent() {
		return component;
	}
	
	public DynamicTablePaneConstraints getConstraints() {
		return constraints;
	}
	
	public void free() {
		if( component != null )
			component.free();
		component = null;
		constraints = null;
	}
}
