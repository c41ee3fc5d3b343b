package se.jaldenex.dynamic;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

//############################################################
//# Data att skicka till servern
//############################################################

public class DynamicSubmit {
    private final List<DynamicGroup> groups;

    /**
     * Konstruktor med tomt underlag.
     */
    public DynamicSubmit() {
        this.groups = new LinkedList<DynamicGroup>();
    }

    /**
     * Konstruktor med enstaka grupp med underlag.
     */
    public DynamicSubmit(final DynamicGroup group) {
        this.groups = new LinkedList<DynamicGroup>();
        if (group != null) this.groups.add(group);
    }

    /**
     * Konstruktor med flera grupper med underlag.
     */
    public DynamicSubmit(final Collection<DynamicGroup> newGroups) {
        this.groups = new LinkedList<DynamicGroup>();
        // The groups are copied into a new list, so later changes to the given collection do not
        // affect this submit.
        if (newGroups != null) for (DynamicGroup group : newGroups) this.groups.add(group);
    }

    /**
     * Kopierande konstruktor med ny komponent.
     */
    public DynamicSubmit(final DynamicSubmit submit, final DynamicComponent component, final Object subComponent) {
        this.groups = new LinkedList<DynamicGroup>();
        // A null submit gives an empty copy; otherwise each group is wrapped together with the new
        // component and subcomponent.
        if (submit != null) for (DynamicGroup group : submit.groups) this.groups.add(new DynamicGroup(group, component, subComponent));
    }

    /**
     * Rensa data.
     */
    public void free() {
        for (DynamicGroup group : this.groups) group.free();
        // The groups are freed and removed, leaving the submit empty, so hasValues returns false
        // afterwards.
        this.groups.clear();
    }

    /**
     * Avgör om submit har data.
     */
    public boolean hasValues() {
        return this.groups.size() != 0;
    }

    /**
     * Avgör om komponenten ingår i submit-data.
     */
    public boolean isMember(final boolean show, final DynamicComponent component) {
        return isMember(show, component, null);
    }
    public boolean isMember(final boolean show, final DynamicComponent component, final Object subComponent) {
        // When show is true, every component counts as a member regardless of the groups.
        if (show) return true;
        for (DynamicGroup group : this.groups) if (group.isMember(component, subComponent)) return true;
        return false;
    }

    /**
     * Avgör om denna submit enbart innehåller en komponent.
     */
    public boolean isSubmitValue(final DynamicComponent component, final Object subComponent) {
        // This is true only with exactly one group; zero or several groups give false.
        return this.groups.size() == 1 && this.groups.get(0).isSubmitValue(component, subComponent);
    }

    /**
     * Konvertera till sträng.
     */
    @Override
    public String toString() {
        return "DynamicSubmit(" + this.groups + ")";
    }
}
