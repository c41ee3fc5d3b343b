/*
 * An immutable record of a user action on a dynamic component. It carries the source component, an
 * optional sub-element, the related submit, an event code and a modifier. The event codes are
 * consecutive ints from CLICK (0) to FETCH (17), and getEventName maps a code to its lowercase
 * name. The constructor is protected, so events are made within this package or by subclasses.
 */
package se.jaldenex.dynamic;

import se.jaldenex.window.TimeEditModifier;

public class DynamicEvent
{
    /**
     * Each code is the previous one plus one. These fields are not final, so they are not
     * compile-time constants and cannot serve as switch case labels, which is why getEventName
     * uses an if chain.
     */
    public static int CLICK = 0;
    public static int SELECT = CLICK + 1;
    public static int CHECK = SELECT + 1;
    public static int UNCHECK = CHECK + 1;
    public static int EXPAND = UNCHECK + 1;
    public static int COLLAPSE = EXPAND + 1;
    public static int EXPAND_ALL = COLLAPSE + 1;
    public static int COLLAPSE_ALL = EXPAND_ALL + 1;
    public static int SUBMIT = COLLAPSE_ALL + 1;
    public static int AUTO_SUBMIT = SUBMIT + 1;
    public static int LIST_UPDATE = AUTO_SUBMIT + 1;
    public static int LIST_FOOTER = LIST_UPDATE + 1;
    public static int ADD = LIST_FOOTER + 1;
    public static int REMOVE = ADD + 1;
    public static int DROP = REMOVE + 1;
    public static int UNSELECT = DROP + 1;
    public static int REORDER = UNSELECT + 1;
    public static int FETCH = REORDER + 1;
    
    private final DynamicComponent sourceComponent;
    /**
     * Typed as Object; what it holds depends on the kind of source component.
     */
    private final Object sourceSubComponent;
    private final DynamicSubmit submit;
    private final int event;
    private final TimeEditModifier modifier;
    
    protected DynamicEvent(final DynamicComponent source,
                           final Object sourceSub,
                           final DynamicSubmit submit,
                           final int event,
                           final TimeEditModifier modifier)
    {
        this.sourceComponent = source;
        this.sourceSubComponent = sourceSub;
        this.submit = submit;
        this.event = event;
        this.modifier = modifier;
    }
    
    public DynamicComponent getSource()
    {
        return this.sourceComponent;
    }
    
    public Object getSourceSub()
    {
        return this.sourceSubComponent;
    }
    
    public DynamicSubmit getSubmit()
    {
        return this.submit;
    }
    
    public int getEvent()
    {
        return this.event;
    }
    
    public TimeEditModifier getModifier()
    {
        return this.modifier;
    }
    
    /**
     * Compares the code against each constant in turn; CLICK and any unmatched value, such as 99,
     * fall through to "click".
     */
    public String getEventName()
    {
        if (event == EXPAND)
        {
            return "expand";
        }
        else if (event == SELECT)
        {
            return "select";
        }
        else if (event == CHECK)
        {
            return "check";
        }
        else if (event == UNCHECK)
        {
            return "uncheck";
        }
        else if (event == COLLAPSE)
        {
            return "collapse";
        }
        else if (event == COLLAPSE_ALL)
        {
            return "collapse_all";
        }
        else if (event == EXPAND)
        {
            return "expand";
        }
        else if (event == EXPAND_ALL)
        {
            return "expand_all";
        }
        else if (event == SUBMIT)
        {
            return "submit";
        }
        else if (event == AUTO_SUBMIT)
        {
            return "auto_submit";
        }
        else if (event == LIST_UPDATE)
        {
            return "list_update";
        }
        else if (event == LIST_FOOTER)
        {
            return "list_footer";
        }
        else if (event == ADD)
        {
            return "add";
        }
        else if (event == REMOVE)
        {
            return "remove";
        }
        else if (event == DROP)
        {
            return "drop";
        }
        else if (event == UNSELECT)
        {
            return "unselect";
        }
        else if (event == REORDER)
        {
            return "reorder";
        }
        else if (event == FETCH)
        {
            return "fetch";
        }
        
        // Reached for CLICK, which has no branch of its own, and for every unknown code.
        return "click";
    }
}
